/*
 * Finds what blocks a straight shot from an aircraft to a target. A ray from a point above the
 * aircraft is clipped first against block colliders and then against nearby living, non-wrecked
 * vehicles, and the closest hit wins. find aims at the centre of the target's box. When nothing
 * blocks that shot, findForAttack looks for a vehicle part within 10 blocks above the target and
 * traces again to just over that roof. clip serves both searches and tests either a vehicle's
 * axis-aligned box or its non-collision OBBs.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.helicopter;

import com.atsuishio.superbwarfare.config.server.ExplosionConfig;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Line-of-sight query from an aircraft to a target, reporting the nearest blocking block or vehicle. */
public final class HelicopterCover {
  /**
   * Every search box is inflated by this many blocks on each side, so vehicles up to 64 blocks
   * outside the segment's own box are still clipped.
   */
  public static final double PART_SEARCH_MARGIN = 64.0;

  /**
   * Exactly one of entity or block is set. attackable is always true for vehicles; for blocks it
   * depends on the explosion config and the block's hardness.
   */
  public record Hit(VehicleEntity entity, BlockPos block, Vec3 point, boolean attackable) {}

  private HelicopterCover() {}

  public static Hit find(VehicleEntity aircraft, Entity target) {
    return trace(aircraft, target, target.getBoundingBox().getCenter());
  }

  public static Hit findForAttack(VehicleEntity aircraft, Entity target) {
    // Direct cover takes priority; the roof search below runs only when the straight trace finds
    // nothing.
    var direct = find(aircraft, target);
    if (direct != null) return direct;

    // No direct cover: look for a vehicle part above the target and trace to
    // just over its nearest roof surface.
    Vec3 center = target.getBoundingBox().getCenter();
    // The roof probe runs 10 blocks straight up from the target's centre.
    Vec3 extended = center.add(0.0, 10.0, 0.0);
    Vec3 roof = null;
    double roofDistance = Double.POSITIVE_INFINITY;
    for (VehicleEntity entity : aircraft.level().getEntitiesOfClass(VehicleEntity.class,
        new AABB(center, extended).inflate(PART_SEARCH_MARGIN),
        e -> e != aircraft && e != target && e.isAlive() && !e.isWreck())) {
      Vec3 hit = clip(entity, center, extended);
      // Keeps the part hit closest to the target's centre, which is the lowest surface above it.
      if (hit != null && center.distanceToSqr(hit) < roofDistance) {
        roof = hit;
        roofDistance = center.distanceToSqr(hit);
      }
    }
    if (roof == null) return null;
    // The aim is lifted 0.1 so the trace ends just over the roof surface rather than exactly on
    // it.
    return trace(aircraft, target, roof.add(0.0, 0.1, 0.0));
  }

  private static Hit trace(VehicleEntity aircraft, Entity target, Vec3 aim) {
    // The ray starts half the aircraft's height above its position, but at least 1 block up: a
    // 4-tall aircraft starts 2 up, a 1-tall one starts 1 up.
    Vec3 start = aircraft.position().add(0.0, Math.max(1.0, aircraft.getBbHeight() * 0.5), 0.0);
    var level = aircraft.level();
    var blockHit = level.clip(new ClipContext(start, aim, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, aircraft));
    Hit best = null;
    // Starting from the aim distance means only hits in front of the aim point can become best.
    double bestDistance = start.distanceToSqr(aim);
    if (blockHit.getType() != HitResult.Type.MISS) {
      BlockPos pos = blockHit.getBlockPos();
      boolean breakable = Boolean.TRUE.equals(ExplosionConfig.EXPLOSION_DESTROY.get());
      // A negative destroy speed marks an unbreakable block, so it counts as not attackable even
      // when explosions may destroy blocks.
      breakable &= level.getBlockState(pos).getDestroySpeed(level, pos) >= 0.0f;
      best = new Hit(null, pos.immutable(), blockHit.getLocation(), breakable);
      bestDistance = start.distanceToSqr(blockHit.getLocation());
    }

    for (var entity : level.getEntitiesOfClass(VehicleEntity.class,
        new AABB(start, aim).inflate(PART_SEARCH_MARGIN),
        e -> e != aircraft && e != target && e.isAlive() && !e.isWreck())) {
      Vec3 hit = clip(entity, start, aim);
      // A vehicle replaces the block hit only when it is strictly closer to the start.
      if (hit != null && start.distanceToSqr(hit) < bestDistance) {
        best = new Hit(entity, null, hit, true);
        bestDistance = start.distanceToSqr(hit);
      }
    }
    return best;
  }

  public static Vec3 clip(VehicleEntity vehicle, Vec3 start, Vec3 end) {
    if (vehicle.enableAABB())
      return vehicle.getBoundingBox().clip(start, end).orElse(null);
    Vector3d from = new Vector3d(start.x, start.y, start.z);
    Vector3d to = new Vector3d(end.x, end.y, end.z);
    Vec3 nearest = null;
    double nearestDistance = Double.POSITIVE_INFINITY;
    for (OBB obb : vehicle.getOBBs()) {
      // COLLISION-part boxes are skipped; only the other OBBs count as hittable surfaces.
      if (obb.part == OBB.Part.COLLISION) continue;
      Vector3d hit = obb.clip(from, to).orElse(null);
      if (hit == null) continue;
      Vec3 point = new Vec3(hit.x, hit.y, hit.z);
      double distance = point.distanceToSqr(start);
      // Distance is measured from start, so the entry point of the closest box is returned, or
      // null if no box is crossed.
      if (distance < nearestDistance) {
        nearest = point;
        nearestDistance = distance;
      }
    }
    return nearest;
  }
}
