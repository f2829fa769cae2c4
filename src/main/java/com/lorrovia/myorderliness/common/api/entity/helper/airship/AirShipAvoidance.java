/*
 * Airship path planning and terrain chunk loading. On each call, route first asks for chunks
 * around the ship, ahead of it and around any detour. It then either reuses the last answer or
 * probes the straight segment ahead. When that segment is blocked, it picks the cheapest clear
 * climb or turn point and holds it as a detour. Path checks sweep the fixed-wing hull box along
 * the segment, and refuse to pass through chunks that are not ready.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.airship;

import com.lorrovia.myorderliness.common.api.entity.helper.plane.FixedWingProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.LoadedFlightBlocks;
import com.atsuishio.superbwarfare.config.server.VehicleConfig;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Comparator;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class AirShipAvoidance {
    private final VehicleEntity ship;
    private Vec3 detour, lastGoal;
    private long nextProbe, nextLoad;
    /**
     * Region tickets keep terrain loaded for 80 ticks. They are ordered by the chunk's packed
     * long.
     */
    private static final TicketType<ChunkPos> TERRAIN = TicketType.create(
            "myorderliness_airship_terrain", Comparator.comparingLong(ChunkPos::toLong), 80);

    AirShipAvoidance(VehicleEntity ship) {
        this.ship = ship;
    }

    void reset() {
        detour = null;
        nextProbe = 0L;
    }

    Vec3 route(Vec3 goal) {
        long now = ship.level().getGameTime();
        prefetch(goal, now);
        // Within 10 ticks, and while the goal has moved less than 2 blocks, the previous decision
        // is reused without any collision checks.
        if (now < nextProbe && lastGoal != null && lastGoal.distanceToSqr(goal) < 4)
            return detour == null ? goal : detour;
        nextProbe = now + 10;
        lastGoal = goal;
        Vec3 pos = ship.position();
        // Look-ahead is 30 to 90 blocks. At 0.5 blocks per tick it is 0.5 * 70 + 25 = 60.
        double look = Mth.clamp(ship.getDeltaMovement().horizontalDistance() * 70 + 25, 30, 90);
        Vec3 direction = goal.subtract(pos).normalize();
        Vec3 ahead = pos.add(direction.scale(Math.min(look, pos.distanceTo(goal))));
        // 已接近绕行点或前方已畅通时放弃绕行
        if (detour != null && (pos.distanceToSqr(detour) < 64 || clear(pos, ahead))) detour = null;
        // A detour is kept only while its own path stays clear. A straight path ahead skips the
        // detour search entirely.
        if (detour != null && clear(pos, detour)) return detour;
        if (clear(pos, ahead)) return goal;
        Vec3 best = null;
        double score = Double.POSITIVE_INFINITY;
        Vec3 horizontal = new Vec3(direction.x, 0, direction.z).normalize();
        if (horizontal.lengthSqr() < 0.01) horizontal = ship.getViewVector(1).multiply(1, 0, 1).normalize();
        // Each option is {climb, yaw degrees}. Straight climbs sit half a look-ahead away, and
        // turning options sit a full look-ahead away.
        for (double[] option : new double[][]{{24, 0}, {40, 0}, {12, -55}, {12, 55}, {0, -80}, {0, 80}, {64, 0}}) {
            Vec3 candidate = pos.add(horizontal.yRot((float) Math.toRadians(option[1])).scale(option[1] == 0 ? look * .5 : look))
                    .add(0, option[0], 0);
            if (!clear(pos, candidate)) continue;
            // Cost adds 0.15 per block of climb and 0.08 per degree of turn. For example, {12, 55}
            // adds 1.8 + 4.4 = 6.2 to the distance.
            double cost = candidate.distanceTo(goal) + option[0] * .15 + Math.abs(option[1]) * .08;
            if (cost < score) {
                score = cost;
                best = candidate;
            }
        }
        // If no option is clear, the ship's own position becomes the detour, so it holds in place
        // until a later probe finds a way.
        detour = best == null ? pos : best;
        return detour;
    }

    /**
     * Runs at most every 20 ticks, on the server only, and only when vehicle chunk loading is
     * enabled in config and for this vehicle.
     */
    private void prefetch(Vec3 goal, long now) {
        if (now >= nextLoad && ship.level() instanceof ServerLevel level
                && VehicleConfig.VEHICLE_CHUNK_LOADING.get() && ship.computed().getKeepChunkLoaded()) {
            nextLoad = now + 20;
            Vec3 position = ship.position();
            Vec3 direction = goal.subtract(position).multiply(1, 0, 1).normalize();
            double horizon = Mth.clamp(ship.getDeltaMovement().horizontalDistance() * 70 + 25, 30, 90);
            HashSet<ChunkPos> requested = new HashSet<>();
            // The ship's point uses radius 6, which is 13 by 13 chunks, and the others use radius
            // 3. Without a detour, the third entry is the same position object, so it also gets
            // radius 6. The set makes repeated chunks request a ticket only once.
            for (Vec3 point : new Vec3[]{position, position.add(direction.scale(horizon)), detour == null ? position : detour}) {
                ChunkPos center = new ChunkPos(BlockPos.containing(point));
                int radius = point == position ? 6 : 3;
                for (int x = center.x - radius; x <= center.x + radius; x++)
                    for (int z = center.z - radius; z <= center.z + radius; z++) {
                        ChunkPos chunk = new ChunkPos(x, z);
                        if (requested.add(chunk))
                            level.getChunkSource().addRegionTicket(TERRAIN, chunk, 0, chunk);
                    }
            }
        }
    }

    private boolean clear(Vec3 from, Vec3 to) {
        // 以 FixedWingProfile 的机体包络逐段检测，环境未载入处保守拒绝。
        AABB hull = FixedWingProfile.hull(ship).deflate(.02);
        var blocks = new LoadedFlightBlocks(ship.level());
        // Sweeps in steps of about 6 blocks, moving the slightly shrunk hull from the ship's
        // position to each sample point.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 6));
        for (int i = 1; i <= steps; i++) {
            AABB box = hull.move(from.lerp(to, i / (double) steps).subtract(ship.position()));
            if (box.minY < ship.level().getMinBuildHeight()
                    || box.maxY >= ship.level().getMaxBuildHeight()
                    || !ship.level().getWorldBorder().isWithinBounds(box)) return false;
            // Every chunk under a swept box must be ready, otherwise the path is refused.
            for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
                for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                    if (LoadedFlightBlocks.readyChunk(ship.level(), x, z) == null) return false;
            if (blocks.collides(ship, box)) return false;
        }
        return true;
    }
}
