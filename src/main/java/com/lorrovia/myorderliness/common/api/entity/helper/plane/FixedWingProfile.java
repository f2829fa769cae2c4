/*
 * Derives flight figures for fixed-wing vehicles from data parameters and hitboxes. Speeds come
 * from lift, SpeedRate and Resistance, and turning from YawSpeed and the current speed. Hull, span
 * and gear height come from OBBs. FixedWingAvoidance uses hull and halfSpan to size its sweeps.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

import com.lorrovia.myorderliness.b2.B2BomberEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public final class FixedWingProfile {
  private FixedWingProfile() {}

  public static double parameter(VehicleEntity v, String k, double def) {
    return FlightVehicleProfile.parameter(v, k, def);
  }
  public static double minimumSpeed(VehicleEntity v) {
    // 数据空气动力学：升力倍率降低会直接抬高需要维持升力的最低平飞速度。
    return Mth.clamp(1.7 / FlightVehicleProfile.lift(v), .8, 3.4);
  }
  public static double cruiseSpeed(VehicleEntity v) {
    // SpeedRate 越高巡航越快，Resistance 越大巡航越慢；不低于最低速度的 1.45 倍。
    double liveLimit = 2.8 * Math.sqrt(parameter(v, "SpeedRate", 1) / parameter(v, "Resistance", 1));
    // With SpeedRate 1 and Resistance 1, liveLimit is 2.8, which beats 1.7×1.45 ≈ 2.47, so cruise
    // is 2.8.
    return Mth.clamp(Math.max(minimumSpeed(v) * 1.45, liveLimit), 1.5, 8.0);
  }
  public static double turnRate(VehicleEntity v, double speed) {
    double loadedRoll = parameter(v, "YawSpeed", 1);
    // Degrees per tick fall as speed rises above 2: with YawSpeed 1 at speed 4 the rate is
    // 2.8/1.36 ≈ 2.06.
    return Mth.clamp(loadedRoll * 2.8 / (1 + Math.max(0, speed - 2) * .18), .45, 3.5);
  }
  public static double turnRadius(VehicleEntity v) {
    double s = v.getDeltaMovement().horizontalDistance();
    // Radius is horizontal speed divided by the turn rate in radians per tick, but never below 30
    // blocks.
    return Math.max(30, s / Math.toRadians(turnRate(v, s)));
  }
  public static AABB hull(VehicleEntity v) {
    AABB box = null;
    for (OBB o : v.getOBBs()) {
      if (o.part == OBB.Part.COLLISION) continue;
      AABB b = OBB.getWorldAABB(o);
      // The hull is the union of the world boxes of all non-collision OBBs, falling back to the
      // entity bounding box.
      box = box == null ? b : box.minmax(b);
    }
    return box == null ? v.getBoundingBox() : box;
  }
  public static double halfSpan(VehicleEntity v) {
    if (v instanceof B2BomberEntity) return 25.256998125;
    double span = Math.max(v.getBbWidth() * .5, 2);
    for (OBB obb : v.getOBBs()) {
      if (obb.part == OBB.Part.COLLISION) continue;
      // Each OBB's x half-extent counts toward the span, capped at 40.
      span = Math.max(span, Math.min(obb.extents().x, 40));
    }
    return span;
  }
  public static double gearBottom(VehicleEntity v) {
    OBBInfo obb = v.getCollisionOBBInfo();
    // Gives the bottom of the collision OBB as its position y minus its size y, or 0 when there is
    // no collision OBB.
    return obb == null ? 0 : obb.getPosition().y - obb.getSize().y;
  }
}
