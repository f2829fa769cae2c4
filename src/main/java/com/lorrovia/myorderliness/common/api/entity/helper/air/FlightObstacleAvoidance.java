/*
 * Plans a short-range waypoint for a flying vehicle heading to a goal. It checks a straight
 * look-ahead segment and the path of the current momentum for obstacles. When either is blocked,
 * it scores climb and turn candidates, and failing those plain vertical rises. The chosen detour
 * is kept across calls until it is reached, becomes blocked or is no longer needed. Every path
 * test goes through clear, which samples freeAt boxes along the segment. The detour, the last
 * goal, the probe time and the cached Route are shared state, and reset drops all of them.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.air;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 飞机与直升机共用的可飞行环境感知。
 * <p>
 * 速度与运动方向都会扩大探测域；候选方案统一通过翻越和大范围侧绕完成，
 * 再由同一布尔碰撞体检函数验证。
 */
public final class FlightObstacleAvoidance {
    /**
     * Detour is the current sidestep waypoint, or null when flying straight. PreviousGoal and
     * nextProbe decide whether the cached Route can be reused.
     */
    private final VehicleEntity vehicle;
    private Vec3 detour, previousGoal;
    private long nextProbe;
    private Route cached;

    /**
     * Gives the point to fly toward and a speed factor from 0 to 1. Avoiding is true while
     * following a detour, and blocked is true when no escape was found.
     */
    public record Route(Vec3 waypoint, double speedScale, boolean avoiding, boolean blocked) {
    }

    public FlightObstacleAvoidance(VehicleEntity vehicle) {
        this.vehicle = vehicle;
    }

    public void reset() {
        detour = null;
        previousGoal = null;
        nextProbe = 0L;
        cached = null;
    }

    /**
     * Probes at most once every 4 game ticks. In between, the cached Route is returned while the
     * goal has moved less than 4 blocks, since 16 is the squared distance.
     */
    public Route route(Vec3 goal) {
        long now = vehicle.level().getGameTime();
        if (cached != null && now < nextProbe && previousGoal != null && previousGoal.distanceToSqr(goal) < 16)
            return cached;
        nextProbe = now + 4;
        previousGoal = goal;

        Vec3 pos = vehicle.position();
        Vec3 velocity = vehicle.getDeltaMovement();
        boolean fixedWing = FlightVehicleProfile.isFixedWing(vehicle);
        // Look-ahead grows with horizontal speed. A fixed-wing at 1 block per tick looks 55 + 32 =
        // 87 blocks ahead, and a helicopter at the same speed looks 24 + 12 = 36. Direct is never
        // placed beyond the goal.
        double look = fixedWing
                ? Mth.clamp(velocity.horizontalDistance() * 55 + 32, 64, 192)
                : Mth.clamp(velocity.horizontalDistance() * 24 + 12, 18, 64);
        Vec3 direction = goal.subtract(pos).normalize();
        Vec3 direct = pos.add(direction.scale(Math.min(look, pos.distanceTo(goal))));
        // Slow movement, under 0.2 blocks per tick since 0.04 is the squared value, counts as
        // clear. Otherwise the next 16 ticks of current velocity must be free.
        boolean momentumClear = velocity.lengthSqr() < 0.04 || clear(pos, pos.add(velocity.scale(16)), 0.5);

        // A detour is dropped when it is within radius + 4 of the vehicle, when both the direct
        // segment and a 1.5 times longer one are clear, or when the path to it becomes blocked.
        if (detour != null) {
            if (pos.distanceToSqr(detour) < Math.pow(FlightVehicleProfile.radius(vehicle) + 4, 2))
                detour = null;
            else if (clear(pos, direct, 0.6)
                    && clear(pos, pos.add(direction.scale(Math.min(look * 1.5, pos.distanceTo(goal)))), 0.6))
                detour = null;
            else if (!clear(pos, detour, 0.4))
                detour = null;
        }
        // While a detour is followed, speed is cut to 0.65, or to 0.25 if momentum is heading into
        // something.
        if (detour != null)
            return cached = new Route(detour, momentumClear ? 0.65 : 0.25, true, false);
        if (clear(pos, direct, 0.6) && momentumClear)
            return cached = new Route(goal, 1, false, false);

        // The climb and turn candidates are built in the horizontal plane. When the goal is almost
        // straight above or below, the vehicle's facing is used instead.
        Vec3 horizontal = new Vec3(direction.x, 0, direction.z).normalize();
        if (horizontal.lengthSqr() < 0.01)
            horizontal = vehicle.getViewVector(1).multiply(1, 0, 1).normalize();
        double leg = fixedWing
                ? Mth.clamp(look * 0.8, 48, 128)
                : Mth.clamp(look * 0.7, 14, 34);
        Vec3 best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // Each option is {climb in blocks, yaw turn in degrees}. Candidates sit one leg away, so a
        // fixed-wing with look 87 uses a leg of 69.6.
        for (double[] option : new double[][]{
                {0, -40}, {0, 40}, {12, 0}, {0, -75}, {0, 75}, {28, 0}, {12, -40}, {12, 40}}) {
            Vec3 heading = horizontal.yRot((float) Math.toRadians(option[1]));
            Vec3 candidate = pos.add(heading.scale(leg)).add(0, option[0], 0);
            // A candidate is skipped if the vehicle would reach within 2 blocks of the build
            // ceiling, or if its path is blocked.
            if (candidate.y + vehicle.getBbHeight() + 2 >= vehicle.level().getMaxBuildHeight()
                    || !clear(pos, candidate, 0.65)) continue;
            Vec3 onward = candidate.add(goal.subtract(candidate).normalize().scale(Math.min(leg, candidate.distanceTo(goal))));
            // Cost is the distance to the goal, plus 0.055 per degree of turn and 0.22 per block
            // of climb. For example, {12, 40} adds 2.2 + 2.64 = 4.84.
            double score = candidate.distanceTo(goal) + Math.abs(option[1]) * 0.055 + option[0] * 0.22;
            // Candidates that lead into another obstacle one leg onward are penalised by 1.5 legs.
            // Those that point against current motion above 0.2 blocks per tick get an extra 10.
            if (!clear(candidate, onward, 0.5)) score += leg * 1.5;
            if (velocity.horizontalDistance() > 0.2 && velocity.normalize().dot(heading) < 0)
                score += 10;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // When every candidate fails, straight climbs of 8, 16 and 28 blocks are tried in that
        // order.
        if (best == null) {
            for (double rise : new double[]{8, 16, 28}) {
                Vec3 above = pos.add(0, rise, 0);
                if (clear(pos, above, 0.4)) {
                    best = above;
                    break;
                }
            }
        }
        if (best != null)
            return (cached = new Route(detour = best, momentumClear ? 0.55 : 0.2, true, false));
        // With no escape at all, the vehicle is told to hold its current position at zero speed,
        // with blocked set.
        return cached = new Route(pos, 0, true, true);
    }

    /**
     * Clamps the height to between 2 above the world floor and a ceiling that leaves room for the
     * hull plus 3 blocks. It then searches upward in 2-block steps, up to 64, for a free spot. If
     * none is found, the clamped point is returned.
     */
    public Vec3 safeDestination(Vec3 desired) {
        Vec3 p = new Vec3(desired.x, Mth.clamp(desired.y,
                vehicle.level().getMinBuildHeight() + 2,
                vehicle.level().getMaxBuildHeight() - vehicle.getBbHeight() - 3), desired.z);
        for (int rise = 0; rise <= 64; rise += 2) {
            Vec3 candidate = p.add(0, rise, 0);
            if (candidate.y + vehicle.getBbHeight() + 2 >= vehicle.level().getMaxBuildHeight()) break;
            if (freeAt(candidate, 0.4)) return candidate;
        }
        return p;
    }

    public boolean clear(Vec3 from, Vec3 to, double margin) {
        // Samples roughly every 2 blocks, excluding the start point and always including the end.
        // A 7-block segment gives ceil(3.5) = 4 samples.
        int samples = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 2));
        for (int i = 1; i <= samples; i++)
            if (!freeAt(from.lerp(to, i / (double) samples), margin)) return false;
        return true;
    }

    private boolean freeAt(Vec3 pos, double margin) {
        // The box extends radius + margin sideways. Vertically it runs from 0.25 + margin below to
        // max(2, hull height) + margin above the point.
        double radius = FlightVehicleProfile.radius(vehicle) + margin;
        AABB box = new AABB(pos.x - radius, pos.y - 0.25 - margin, pos.z - radius,
                pos.x + radius, pos.y + Math.max(2, vehicle.getBbHeight()) + margin, pos.z + radius);
        Level level = vehicle.level();
        // Boxes touching the build limits fail outright.
        if (box.maxY >= level.getMaxBuildHeight() || box.minY < level.getMinBuildHeight()) return false;
        // 禁止穿越未加载区域
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                if (!level.hasChunk(x, z)) return false;
        // The spot is free only inside the world border, with no block collisions, and with no
        // other living, non-wreck vehicle in the box.
        return level.getWorldBorder().isWithinBounds(box)
                && level.getBlockCollisions(vehicle, box).iterator().hasNext() == false
                && level.getEntitiesOfClass(VehicleEntity.class, box,
                e -> e != vehicle && e.isAlive() && !e.isWreck()).isEmpty();
    }
}
