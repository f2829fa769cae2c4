/*
 * Picks a steering point for a fixed-wing aircraft heading to a goal. If hull sweeps toward a
 * point ahead and toward the goal are both clear, the goal itself is returned. Otherwise eight yaw
 * and climb offsets are tried, and the best clear one is held as an escape point for a limited
 * time. Results are cached for 3 game ticks. clear is the sweep test used by all of these checks.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FixedWingAvoidance {
  private final VehicleEntity vehicle;
  private Vec3 escape;
  /**
   * until is the escape's expiry tick, nextProbe the tick when the cache expires, and started the
   * tick when the escape was created.
   */
  private long until, nextProbe, started;
  private Route cached;
  /**
   * Whether unloaded chunks count as passable in clear; changing it through route resets all
   * cached state.
   */
  private boolean streaming;

  public record Route(Vec3 point, boolean avoiding) {}

  public FixedWingAvoidance(VehicleEntity vehicle) { this.vehicle = vehicle; }

  public void reset() { escape = null; cached = null; nextProbe = 0; }
  public Route route(Vec3 goal) { return route(goal, false); }
  public Route route(Vec3 goal, boolean allowMissingChunks) {
    if (streaming != allowMissingChunks) reset();
    streaming = allowMissingChunks;
    long now = vehicle.level().getGameTime();
    if (cached != null && now < nextProbe) return cached;
    nextProbe = now + 3;

    Vec3 pos = vehicle.position();
    Vec3 vel = vehicle.getDeltaMovement();
    double speed = vel.horizontalDistance();
    Vec3 forward = (speed > .5 ? vel : vehicle.getViewVector(1)).multiply(1, 0, 1).normalize();
    // The look-ahead is 65 ticks of travel plus the full wingspan, clamped to 90–480; speed 2 with
    // half-span 5 gives 140.
    double horizon = Mth.clamp(speed * 65 + FixedWingProfile.halfSpan(vehicle) * 2, 90, 480);
    // The point ahead follows 45 ticks of vertical speed, clamped to between 35 down and 45 up.
    Vec3 ahead = pos.add(forward.scale(horizon)).add(0, Mth.clamp(vel.y * 45, -35, 45), 0);
    // The direct probe is capped at the look-ahead distance, so a far goal is only checked that
    // far.
    Vec3 direct = pos.add(goal.subtract(pos).normalize().scale(Math.min(horizon, pos.distanceTo(goal))));

    // 只在感知追逐中松弛：当前可直飞、且生成后已经过预测时间，立刻放弃绕路
    if (allowMissingChunks && escape != null && now - started >= 20
        && clear(pos, ahead, 1) && clear(pos, direct, 1)) escape = null;

    if (escape != null) {
      // An escape is dropped once it expires or once the aircraft is within max(16, 8×speed)
      // blocks of it, and also whenever its path becomes blocked.
      if (now >= until || pos.distanceToSqr(escape) < Math.pow(Math.max(16, speed * 8), 2)) escape = null;
      else if (clear(pos, escape, 1)) return cached = new Route(escape, true);
      else escape = null;
    }
    if (clear(pos, ahead, 1) && clear(pos, direct, 1)) return cached = new Route(goal, false);

    Vec3 best = null;
    double bestScore = Double.POSITIVE_INFINITY;
    // Each candidate is {yaw offset in degrees, climb in blocks} relative to the flat forward
    // direction.
    for (double[] a : new double[][]{{-40,0},{40,0},{0,36},{-60,16},{60,16},{0,64},{-85,24},{85,24}}) {
      Vec3 dir = forward.yRot((float) Math.toRadians(a[0]));
      Vec3 target = pos.add(dir.scale(horizon)).add(0, a[1], 0);
      if (!clear(pos, target, 1)) continue;
      // Lower scores win: nearness to the goal, plus 0.25 per degree turned, plus 0.5 per block
      // climbed. So {40,0} adds 10 and {0,36} adds 18.
      double score = target.distanceTo(goal)+Math.abs(a[0])*.25+a[1]*.5;
      if (score < bestScore) { best = target; bestScore = score; }
    }
    // If every candidate is blocked, the fallback is a 90-block climb straight ahead.
    if (best == null) best = pos.add(forward.scale(horizon)).add(0, 90, 0);
    escape = best;
    started = now;
    // The escape lasts 1.6 times the time needed to cover the look-ahead, clamped to 50–180 ticks;
    // 140 blocks at speed 2 gives 112.
    until = now + Mth.clamp((long) (horizon / Math.max(1, speed) * 1.6), 50, 180);
    return cached = new Route(best, true);
  }

  /// 判定路线可用性
  public boolean clear(Vec3 a, Vec3 b, double radius) {
    Level level = vehicle.level();
    AABB box = FixedWingProfile.hull(vehicle).inflate(radius);
    LoadedFlightBlocks blocks = new LoadedFlightBlocks(level);
    // The hull is sampled about every 4 blocks, starting after a, with the last sample exactly at
    // b.
    int steps = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 4));
    for (int i = 1; i <= steps; i++) {
      Vec3 p = a.lerp(b, i / (double) steps);
      // The hull box is shifted by the offset from the vehicle's current position to the sample
      // point.
      AABB m = box.move(p.subtract(vehicle.position()));
      if (m.minY < level.getMinBuildHeight() || m.maxY >= level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(m)) return false;
      boolean loaded = true;
      for (int cx = Mth.floor(m.minX) >> 4; cx <= Mth.floor(m.maxX) >> 4; cx++)
        for (int cz = Mth.floor(m.minZ) >> 4; cz <= Mth.floor(m.maxZ) >> 4; cz++) if (LoadedFlightBlocks.readyChunk(level, cx, cz) == null) loaded = false;
      // Any unloaded chunk under the box fails the sweep unless streaming is on.
      if (!loaded && !streaming) return false;
      if (blocks.collides(vehicle, m)) return false;
      // Other vehicles block the sweep through their non-collision OBBs, or through their bounding
      // box when it is enabled.
      for (VehicleEntity other : level.getEntitiesOfClass(VehicleEntity.class, m.inflate(64), e -> e != vehicle && e.isAlive() && !e.isWreck())) {
        for (OBB obb : other.getOBBs())
          if (obb.part != OBB.Part.COLLISION && OBB.isColliding(obb, m)) return false;
        if (other.enableAABB() && other.getBoundingBox().intersects(m)) return false;
      }
    }
    return true;
  }
}
