/*
 * Flies a helicopter to a patrol centre and then circles it, using HelicopterController for the
 * flight itself. startPatrol sets the centre and the first waypoint. Each tick hands the waypoint
 * to the flight controller when needed and then ticks it. On each arrival the phase becomes PATROL
 * and a new random point around the centre is issued. suspend makes the next tick re-issue the
 * current waypoint.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.helicopter;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * 直升机巡逻状态机：先飞向巡逻中心，再在中心附近盘旋。
 */
public class PatrolController {
  public enum Phase {
    TO_CENTER,  // 飞向巡逻中心
    PATROL      // 巡逻盘旋
  }

  private final VehicleEntity vehicle;
  private final HelicopterController flight;

  private BlockPos center;
  private Phase phase = Phase.TO_CENTER;
  private boolean active;
  private Vec3 waypoint;
  private boolean suspended;

  public PatrolController(Entity vehicle) {
    this((VehicleEntity) vehicle, new HelicopterController(vehicle));
  }
  public PatrolController(VehicleEntity vehicle, HelicopterController flight) {
    this.vehicle = vehicle;
    this.flight = flight;
  }

  public void startPatrol(BlockPos center) {
    this.center = center;
    this.phase = Phase.TO_CENTER;
    this.active = true;
    this.waypoint = Vec3.atCenterOf(center);
    // Set so that the first tick issues the centre waypoint even if the flight controller still
    // holds an older target.
    suspended = true;
  }

  public void stop() {
    active = false;
    center = null;
    waypoint = null;
  }

  public boolean isActive() { return active; }
  public Phase getPhase() { return phase; }
  public BlockPos getCenter() { return center; }
  public void suspend() { suspended = true; }

  public void tick() {
    if (!active || center == null) return;
    if (waypoint == null) waypoint = nextPoint();
    // The waypoint is re-issued only after a suspend or when the flight controller has lost its
    // target, which avoids restarting navigation every tick.
    if (suspended || flight.target() == null) {
      flight.navigateThrough(waypoint);
      suspended = false;
    }
    flight.tick();

    // The first arrival, at the centre, switches the phase to PATROL; later arrivals only choose
    // the next point.
    if (flight.hasArrived()) {
      phase = Phase.PATROL;
      waypoint = nextPoint();
      flight.navigateThrough(waypoint);
    }
  }

  private Vec3 nextPoint() {
    RandomSource random = vehicle.getRandom();
    Vec3 spawn = Vec3.atCenterOf(center);
    Vec3 toAircraft = vehicle.position().subtract(spawn).multiply(1.0, 0.0, 1.0);
    // Within 4 blocks horizontally of the centre (squared length 16), the bearing is unreliable,
    // so a random angle is used.
    double angle = toAircraft.lengthSqr() > 16.0
        ? Math.atan2(toAircraft.z, toAircraft.x)
        : random.nextDouble() * Math.PI * 2.0;
    // Even entity ids circle one way and odd ids the other, so two helicopters tend not to mirror
    // each other.
    double direction = (vehicle.getId() & 1) == 0 ? 1.0 : -1.0;
    // The bearing advances 0.55–1.05 radians, for example from 0 to 0.8 with a random of 0.5, so
    // waypoints step around the circle.
    angle += direction * (0.55 + random.nextDouble() * 0.5);
    double radius = 50.0 + random.nextDouble() * 30.0;
    double x = spawn.x + Math.cos(angle) * radius;
    double z = spawn.z + Math.sin(angle) * radius;
    double terrain = vehicle.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
        (int) Math.floor(x), (int) Math.floor(z));
    // Altitude is the centre height ±6, but never less than 12 above the motion-blocking surface
    // at that spot.
    double y = Math.max(spawn.y + random.nextDouble() * 12.0 - 6.0, terrain + 12.0);
    return new Vec3(x, y, z);
  }
}
