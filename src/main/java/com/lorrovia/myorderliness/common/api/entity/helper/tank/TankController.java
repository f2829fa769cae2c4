/*
 * Steers a ground vehicle entity toward a chosen block by writing its movement input flags and
 * engine power, with navigateTo setting the goal and tick expected once per game tick after that.
 * tick checks for arrival, then runs any pending reverse recovery, advances an incremental
 * TankPathfinder a bounded number of steps and adopts its full or partial route, and finally
 * follows that route toward a lookahead waypoint at a speed reduced by steering angle, distance
 * and the bend ahead. TankTerrain answers the corridor, surface and turning-room queries that gate
 * shortcuts, path validity and recovery, and its cache is cleared whenever the surroundings may
 * have changed. When progress stalls or plans keep failing, blocked headings around the vehicle
 * are stored in a bounded map passed to each new pathfinder, and a short reverse or forward
 * manoeuvre is started.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import com.atsuishio.superbwarfare.config.server.VehicleConfig;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.entity.vehicle.base.ArtilleryEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class TankController {
    /**
     * Reported state for callers; inside the class only hasArrived compares it, so it does not
     * steer the logic of tick.
     */
    public enum Phase {
        IDLE,
        PLANNING,
        DRIVING,
        BRAKING,
        RECOVERING,
        BLOCKED,
        ARRIVED
    }

    private final VehicleEntity vehicle;
    private final GroundVehicleProfile profile;
    private final TankTerrain terrain;

    /**
     * Requested goal; null means no navigation and tick only brakes. A Y of Integer.MIN_VALUE is
     * resolved against the terrain by destination.
     */
    private BlockPos target;
    private Phase phase = Phase.IDLE;
    /**
     * Current route. It is replaced as a whole rather than modified here, so index is reset or
     * re-derived whenever a new list is assigned.
     */
    private List<BlockPos> path = List.of();
    /**
     * Waypoint currently being approached; it stays within path bounds while path is non-empty.
     */
    private int index;
    /**
     * Remaining ticks of a recovery manoeuvre; while positive, tick drives toward recoveryYaw in
     * the direction given by recoveryReverse instead of following the path.
     */
    private int reverseTicks;
    /**
     * Grows by 20 per progress sample in which the vehicle neither moved nor rotated; two such
     * samples in a row trigger recovery.
     */
    private int stuckTicks;
    /**
     * Counts planning failures, failed adoptions and path rejections; tick attempts recovery once
     * it reaches 2, and again at 3 with a longer cooldown.
     */
    private int failedPlans;
    /**
     * Grows by 20 per sample without movement even while rotating, so six still samples trigger
     * recovery.
     */
    private int stationaryTicks;
    private boolean recoveryReverse = true;
    /**
     * Search in progress, advanced in slices; null when no search is running.
     */
    private TankPathfinder planner;
    /**
     * Game-time gates: nextPlan for starting a search, nextCheck for the 8-tick terrain
     * revalidation, nextPreview for adopting partial search results.
     */
    private long nextPlan;
    private long nextCheck;
    private long nextPreview;
    /**
     * Whether the adopted path came from a search that reached its goal; partial routes keep this
     * false so a replan is requested as the vehicle nears their end.
     */
    private boolean completePath;
    /**
     * Block columns keyed with ChunkPos.asLong on block x and z, each holding a Y and a bitmask of
     * blocked heading sectors; insertion order lets the oldest entry be evicted past 128.
     */
    private final LinkedHashMap<Long, TankPathfinder.Blockage> obstructions = new LinkedHashMap<>();
    private long lastRecovery;
    private float rejectedHeading;
    private int recoveryCount;
    /**
     * Position and yaw sampled every 20 ticks by watchProgress to measure movement between
     * samples.
     */
    private Vec3 progress;
    /**
     * Last yaw seen by drive or localProgress, used to estimate the turn rate for damping; brake
     * resets it.
     */
    private float previousYaw;
    private float progressYaw;
    private float recoveryYaw;

    /**
     * Fails with IllegalArgumentException for any entity that is not a VehicleEntity.
     */
    public TankController(Entity entity) {
        if (!(entity instanceof VehicleEntity vehicle)) throw new IllegalArgumentException("Expected VehicleEntity");
        this.vehicle = vehicle;
        this.profile = GroundVehicleProfile.of(vehicle);
        this.terrain = new TankTerrain(vehicle);
        this.progress = vehicle.position();
        this.previousYaw = vehicle.getYRot();
        this.progressYaw = vehicle.getYRot();
    }

    public void navigateTo(BlockPos target) {
        // Repeating the current target keeps the plan and counters; after arrival target is null,
        // so the same position starts a fresh navigation.
        if (Objects.equals(this.target, target)) return;
        this.target = target.immutable();
        this.path = List.of();
        this.index = 0;
        this.planner = null;
        this.nextPlan = 0;
        this.reverseTicks = 0;
        this.stuckTicks = 0;
        this.stationaryTicks = 0;
        this.failedPlans = 0;
        this.lastRecovery = 0;
        this.recoveryCount = 0;
        this.obstructions.clear();
        this.progress = vehicle.position();
        this.progressYaw = vehicle.getYRot();
        this.phase = Phase.PLANNING;
    }

    /**
     * Stages run in a fixed order and most end with an early return, so the inputs written by the
     * stage that ran last are the ones the vehicle keeps for this tick.
     */
    public void tick() {
        if (target == null) {
            brake();
            return;
        }
        // Losing drive or control keeps the target, so navigation resumes once control returns.
        if (!GroundVehicleProfile.canDrive(vehicle) || !GroundVehicleProfile.canControl(vehicle)) {
            brake();
            phase = Phase.BLOCKED;
            return;
        }
        ensureEngine();

        long now = vehicle.level().getGameTime();
        // A crushing hard stop is ignored during recovery; otherwise the path and search are
        // dropped and failedPlans is raised to at least 1, so one further failure triggers
        // recovery. Execution continues into this tick's planning.
        if (TankCrushing.consumeHardStop(vehicle) && reverseTicks == 0) {
            brake();
            terrain.clearCache();
            path = List.of();
            planner = null;
            index = 0;
            reverseTicks = 0;
            nextPlan = now;
            failedPlans = Math.max(failedPlans, 1);
            phase = Phase.BLOCKED;
        }
        BlockPos goal = destination();
        // Every 20 ticks, keeps the chunk 24 blocks ahead in the goal's horizontal direction
        // loaded.
        if (now % 20 == 0 && VehicleConfig.VEHICLE_CHUNK_LOADING.get() && vehicle.computed().getKeepChunkLoaded()) {
            Vec3 ahead = Vec3.atBottomCenterOf(goal).subtract(vehicle.position()).multiply(1, 0, 1).normalize();
            vehicle.keepChunkLoaded(vehicle.position().add(ahead.scale(24)));
        }
        // Arrival uses the raw target horizontally, while the vertical check compares the surface
        // under the vehicle with the resolved goal. Example: 3 blocks away with surface Y 64
        // against goal Y 65 gives 1 ≤ 1.25, so the vehicle brakes and reaches ARRIVED once below
        // 0.06 speed.
        double distance = vehicle.position().subtract(Vec3.atBottomCenterOf(target)).horizontalDistance();
        BlockPos goalSupport = terrain.surface(vehicle.getBlockX(), vehicle.getY() + profile.bottom(),
                vehicle.getBlockZ(), profile.step(), profile.fall() + 1);
        double verticalDistance = goalSupport == null ? Double.POSITIVE_INFINITY
                : Math.abs(goalSupport.getY() - goal.getY());
        if (distance <= 3.5 && verticalDistance <= 1.25) {
            brake();
            phase = Phase.BRAKING;
            if (vehicle.getDeltaMovement().horizontalDistance() < 0.06) {
                phase = Phase.ARRIVED;
                target = null;
                path = List.of();
                planner = null;
            }
            return;
        }
        // The clearance checked shrinks as the manoeuvre ends: with more than 10 ticks left it
        // needs 3 blocks reversing or 2 forward, then 1. If the way is blocked, the manoeuvre is
        // cut short and a replan is due at once.
        if (reverseTicks > 0) {
            reverseTicks--;
            phase = Phase.RECOVERING;
            terrain.clearCache();
            Vec3 backward = Vec3.directionFromRotation(0, vehicle.getYRot()).scale(recoveryReverse ? -1 : 1);
            if (terrain.recoveryCorridor(backward, reverseTicks > 10 ? recoveryReverse ? 3 : 2 : 1)) {
                drive(recoveryYaw, 0.15, recoveryReverse);
                if (reverseTicks == 0) {
                    path = List.of();
                    planner = null;
                    nextPlan = now;
                }
                return;
            }
            reverseTicks = 0;
            path = List.of();
            planner = null;
            nextPlan = now;
            return;
        }
        if (planner != null) {
            // Bounded work per tick; a finished search is adopted, and a failure is only counted
            // when there is no existing path to keep following.
            planner.advance(192);
            if (planner.isDone()) {
                List<BlockPos> planned = planner.path();
                completePath = planner.reachedGoal();
                planner = null;
                if (!adopt(planned) && path.isEmpty()) {
                    phase = Phase.BLOCKED;
                    nextPlan = now + 6;
                    failedPlans++;
                }
            } else if (now >= nextPreview && (path.isEmpty() || endpointDistance() < 14)) {
                nextPreview = now + 6;
                List<BlockPos> partial = planner.preview();
                if (partial.size() > 4 && vehicle.computed().getEngineType() != EngineType.WHEEL) {
                    adopt(partial.subList(0, partial.size() - 2));
                }
                completePath = false;
            }
        }
        if (path.isEmpty()) {
            // After three failures, at most once per 100 ticks, and only when no search is running
            // or the current one has expanded over 256 nodes: try a recovery, and if there is no
            // room, mark the last rejected heading as blocked and restart planning next tick.
            if (failedPlans >= 3 && now - lastRecovery > 100 && (planner == null || planner.expandedNodes() > 256)) {
                if (recover()) return;
                rememberBlocked(rejectedHeading);
                planner = null;
                failedPlans = 0;
                lastRecovery = now;
                nextPlan = now + 1;
            }
            if (failedPlans >= 2 && planner == null && recover()) return;
            if (planner == null && now >= nextPlan) {
                // A search that is already done right after plan() is adopted here.
                plan();
                if (planner != null && planner.isDone()) {
                    List<BlockPos> planned = planner.path();
                    completePath = planner.reachedGoal();
                    planner = null;
                    if (!adopt(planned)) {
                        nextPlan = now + 6;
                        failedPlans++;
                    }
                }
            }
            if (path.isEmpty()) {
                // While a search is still running, a tracked vehicle may keep creeping toward the
                // target instead of waiting.
                if (planner != null && localProgress(now)) return;
                brake();
                phase = planner == null ? Phase.BLOCKED : Phase.PLANNING;
                return;
            }
        }

        // Re-syncs index with the closest of the next 17 waypoints that is reachable in a straight
        // corridor; index only moves forward here. Example: index 5 examines 6 to 22.
        int best = index;
        double bestDistance =
                vehicle.position().distanceToSqr(Vec3.atBottomCenterOf(path.get(index)));
        for (int i = index + 1; i < Math.min(path.size(), index + 18); i++) {
            double candidate = vehicle.position().distanceToSqr(Vec3.atBottomCenterOf(path.get(i)));
            if (candidate < bestDistance
                    && shortcut(Vec3.atBottomCenterOf(path.get(i)))) {
                bestDistance = candidate;
                best = i;
            }
        }
        index = best;
        // Skips waypoints already within 2.5 blocks when the next one is directly reachable.
        while (index < path.size() - 1
                && vehicle.position().subtract(Vec3.atBottomCenterOf(path.get(index))).horizontalDistance() < 2.5
                && shortcut(Vec3.atBottomCenterOf(path.get(index + 1)))) {
            index++;
        }
        // Every 8 ticks the current segment is revalidated and, with no search running, up to
        // about 24 blocks ahead are scanned; at the first blocked segment the path is cut to five
        // nodes before it but not behind index. Example: index 3, blocked at i = 12 gives safe =
        // 7, keeping nodes 0 to 7, and a new search begins.
        if (now >= nextCheck) {
            nextCheck = now + 8;
            terrain.clearCache();
            Vec3 ahead = Vec3.atBottomCenterOf(path.get(index));
            if (!pathCorridor(index)) {
                rejectPath(now);
                return;
            }
            if (planner == null) {
                Vec3 cursor = Vec3.atBottomCenterOf(path.get(index));
                double scanned = 0;
                for (int i = index + 1; i < path.size() && scanned < 24; i++) {
                    Vec3 point = Vec3.atBottomCenterOf(path.get(i));
                    scanned += point.subtract(cursor).horizontalDistance();
                    if (!terrain.corridor(cursor, point)) {
                        int safe = Math.max(index, i - 5);
                        path = List.copyOf(path.subList(0, safe + 1));
                        completePath = false;
                        plan();
                        break;
                    }
                    cursor = point;
                }
            }
        }
        // Checked every tick as well, so a blocked segment is caught between the 8-tick scans.
        if (!pathCorridor(index)) {
            rejectPath(now);
            return;
        }

        int guide = index;
        // Lookahead is the largest of 6, 1.5 times the half length, and 16 ticks of current speed,
        // with 10 as the wheeled minimum. Example: half length 5 and speed 0.6 give max(6, 7.5,
        // 9.6) = 9.6; guide is the farthest of the next 13 waypoints inside it, stopping at the
        // first one not reachable.
        double maxLookahead = Math.max(Math.max(6, profile.halfLength() * 1.5),
                vehicle.getDeltaMovement().horizontalDistance() * 16);
        if (vehicle.computed().getEngineType() == EngineType.WHEEL) {
            maxLookahead = Math.max(10, maxLookahead);
        }
        for (int i = index + 1; i < Math.min(path.size(), index + 14); i++) {
            Vec3 candidate = Vec3.atBottomCenterOf(path.get(i));
            if (candidate.subtract(vehicle.position()).horizontalDistance() > maxLookahead
                    || !shortcut(candidate)) {
                break;
            }
            guide = i;
        }
        Vec3 aim = Vec3.atBottomCenterOf(path.get(guide));
        // Reaching the last waypoint without passing the arrival check means the route ended short
        // of the target, so it is dropped and planning resumes.
        if (index == path.size() - 1 && vehicle.position().subtract(aim).horizontalDistance() < 2.8) {
            path = List.of();
            nextPlan = now;
            if (planner == null) plan();
            brake();
            return;
        }
        // True when the route ends more than 4 blocks from the target.
        boolean globalPreview = Vec3.atBottomCenterOf(path.getLast())
                .subtract(Vec3.atBottomCenterOf(target)).horizontalDistance() > 4;
        // Within 18 blocks of a partial route's end, or of one ending away from the target, a new
        // search starts, at most every 12 ticks.
        if (planner == null && now >= nextPlan && endpointDistance() < 18
                && (!completePath || globalPreview)) {
            nextPlan = now + 12;
            plan();
        }
        Vec3 require = aim.subtract(vehicle.position());
        // Yaw uses the atan2(-x, z) convention in which 0 faces +Z: a vector of (0, 0, 1) gives 0
        // and (-1, 0, 0) gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-require.x, require.z));
        // When the vehicle lies on the current segment's line but the direct line to the aim is
        // blocked, it follows the segment's heading instead.
        Double transitionHeading = alignedHeading(index);
        if (transitionHeading != null && !terrain.corridor(vehicle.position(), aim)) {
            yaw = transitionHeading.floatValue();
        }
        double steering = Math.abs(Mth.wrapDegrees(yaw - vehicle.getYRot()));
        // A wheeled vehicle needing more than 8 degrees of turn without clear space ahead (at
        // least 2.5 blocks, or 5 ticks of travel) brakes and tries a manoeuvre toward the desired
        // yaw.
        if (vehicle.computed().getEngineType() == EngineType.WHEEL
                && steering > 8
                && !terrain.recoveryCorridor(
                        Vec3.directionFromRotation(0, vehicle.getYRot()),
                        Math.max(2.5, vehicle.getDeltaMovement().horizontalDistance() * 5))) {
            brake();
            recover(yaw);
            return;
        }
        // Example: profile speed 0.5, steering 30 and distance 8 give 0.5 × 0.7 × 0.5 = 0.175; the
        // floors 0.18 and 0.16 keep the vehicle moving in sharp turns and close to the target.
        double speed = profile.speed() * Mth.clamp(1 - steering / 100, 0.18, 1)
                * Mth.clamp(distance / 16, 0.16, 1);
        // Slows for the bend between the aim and the node four past the guide: a 60-degree
        // difference multiplies speed by 0.5, never below 0.3.
        if (guide + 4 < path.size()) {
            Vec3 exact = Vec3.atBottomCenterOf(path.get(guide + 4)).subtract(aim);
            double upcoming = Math.abs(Mth.wrapDegrees(
                    (float) Math.toDegrees(Math.atan2(-exact.x, exact.z)) - yaw));
            speed *= Mth.clamp(1 - upcoming / 120, 0.3, 1);
        }
        phase = Phase.DRIVING;
        drive(yaw, speed, false);
        watchProgress(yaw, now);
    }

    /**
     * Only samples when game time is a multiple of 20, so the counters step by 20. Moving at least
     * 0.35 blocks, or rotating at least 4 degrees while still, clears stuckTicks and failedPlans.
     */
    private void watchProgress(float desiredYaw, long now) {
        if (now % 20 != 0) return;
        double moved = vehicle.position().subtract(progress).horizontalDistance();
        progress = vehicle.position();
        float rotated = Math.abs(Mth.wrapDegrees(vehicle.getYRot() - progressYaw));
        progressYaw = vehicle.getYRot();
        stationaryTicks = moved < 0.35 ? stationaryTicks + 20 : 0;
        if (moved < 0.35 && rotated < 4) {
            stuckTicks += 20;
        } else {
            stuckTicks = 0;
            failedPlans = 0;
        }
        if (stuckTicks < 40 && stationaryTicks < 120) return;
        stuckTicks = 0;
        stationaryTicks = 0;
        // Records the desired heading as blocked before trying to back out; if no manoeuvre fits,
        // the path is dropped for an immediate replan.
        rememberBlocked(desiredYaw);
        if (!recover()) {
            path = List.of();
            planner = null;
            index = 0;
            nextPlan = now;
            failedPlans = 0;
        }
    }

    /**
     * For tracked vehicles on the ground, aims straight at the raw target while a search runs.
     * Beyond 25 degrees off it pivots with zero power and the brake input set, needing a stance
     * and turning room; otherwise it creeps forward at most 0.24 with the heading nudged by up to
     * 8 degrees.
     */
    private boolean localProgress(long now) {
        if (vehicle.computed().getEngineType() != EngineType.TRACK || !vehicle.onGround()) return false;
        Vec3 aim = Vec3.atBottomCenterOf(target).subtract(vehicle.position());
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
        float error = Mth.wrapDegrees(yaw - vehicle.getYRot());
        if (now >= nextCheck) {
            terrain.clearCache();
            nextCheck = now + 8;
        }
        if (Math.abs(error) > 25) {
            BlockPos current = terrain.stance(vehicle.getBlockX(), vehicle.getY(), vehicle.getBlockZ(),
                    profile.step(), profile.radius() + 1, vehicle.getYRot());
            if (current == null || !terrain.turningRoom(current, vehicle.getYRot(), yaw)) return false;
            float changed = Mth.wrapDegrees(vehicle.getYRot() - previousYaw);
            previousYaw = vehicle.getYRot();
            // Damped turn direction: error 30 with 5 degrees turned since last tick gives 30 − 20
            // = 10, so it turns right; a 2-degree deadband avoids flicker.
            float direction = error - changed * 4;
            vehicle.setPower(0);
            inputs(false, false, direction < -2, direction > 2, true);
            if (TankCrushing.turningContact(vehicle, Mth.clamp(error, -8, 8)) > 0) terrain.clearCache();
            phase = Phase.DRIVING;
            return true;
        }
        Vec3 forward = Vec3.directionFromRotation(0, vehicle.getYRot());
        if (!terrain.recoveryCorridor(forward, 3)) return false;
        phase = Phase.DRIVING;
        drive(vehicle.getYRot() + Mth.clamp(error, -8, 8), Math.min(0.24, profile.speed()), false);
        watchProgress(yaw, now);
        return true;
    }

    private BlockPos destination() {
        // A Y of Integer.MIN_VALUE means the target height is taken from the terrain.
        if (target.getY() != Integer.MIN_VALUE) return target;
        // Falls back from a terrain surface search near the vehicle's height, to the heightmap
        // when the chunk is loaded, then to the vehicle's own Y.
        BlockPos wide = terrain.surface(target.getX(), vehicle.getY(), target.getZ(), 16, 32);
        if (wide != null) return wide;
        int y = vehicle.level().hasChunk(target.getX() >> 4, target.getZ() >> 4)
                ? vehicle.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getX(), target.getZ())
                : (int) vehicle.getY();
        return new BlockPos(target.getX(), y, target.getZ());
    }

    private void plan() {
        BlockPos goal = destination();
        Vec3 direct = Vec3.atBottomCenterOf(goal).subtract(vehicle.position()).multiply(1, 0, 1);
        // Goals over 110 blocks away or in unloaded chunks are replaced by an intermediate surface
        // point along the direct line, trying 100, 64, 32 and 16 blocks (capped at the real
        // distance). Example: a goal 300 away with the 100-block point unloaded tries 64 next.
        if (direct.horizontalDistance() > 110 || !vehicle.level().hasChunk(goal.getX() >> 4, goal.getZ() >> 4)) {
            BlockPos local = null;
            for (double range : new double[]{100, 64, 32, 16}) {
                Vec3 point = vehicle.position().add(direct.normalize().scale(Math.min(range, direct.horizontalDistance())));
                if (!vehicle.level().hasChunk(Mth.floor(point.x) >> 4, Mth.floor(point.z) >> 4)) continue;
                local = terrain.surface(Mth.floor(point.x), vehicle.getY(), Mth.floor(point.z), 16, 32);
                if (local != null) break;
            }
            if (local == null) {
                // With no usable point, no search is started and planning retries in 8 ticks.
                nextPlan = vehicle.level().getGameTime() + 8;
                return;
            }
            goal = local;
        }
        // Each search receives the obstructions map so headings recorded by rememberBlocked affect
        // routing.
        planner = new TankPathfinder(vehicle, obstructions);
        planner.begin(vehicle.blockPosition(), goal, vehicle.getYRot());
        phase = Phase.PLANNING;
    }

    /**
     * Zero for an empty path.
     */
    private double endpointDistance() {
        return path.isEmpty() ? 0 : vehicle.position().subtract(Vec3.atBottomCenterOf(path.getLast())).horizontalDistance();
    }

    /**
     * Rejects routes under 2 nodes, partial routes ending within 4 blocks of the vehicle, and
     * wheeled partial routes ending without turning room. Joins at the closest node that is within
     * 1 block or directly reachable and starts following from the node after it; if none
     * qualifies, best stays 0 and the corridor check decides.
     */
    private boolean adopt(List<BlockPos> planned) {
        if (planned.size() < 2) return false;
        if (!completePath && vehicle.position().subtract(Vec3.atBottomCenterOf(planned.getLast()))
                .horizontalDistance() < 4) return false;
        if (!completePath && vehicle.computed().getEngineType() == EngineType.WHEEL
                && !terrain.turningRoom(planned.getLast())) return false;
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < planned.size(); i++) {
            double distance = vehicle.position()
                    .distanceToSqr(Vec3.atBottomCenterOf(planned.get(i)));
            if (distance < bestDistance
                    && (vehicle.position().subtract(Vec3.atBottomCenterOf(planned.get(i)))
                            .horizontalDistance() < 1
                            || shortcut(Vec3.atBottomCenterOf(planned.get(i))))) {
                best = i;
                bestDistance = distance;
            }
        }
        if (best >= planned.size() - 1) return false;
        Vec3 reference = Vec3.atBottomCenterOf(planned.get(best));
        if (vehicle.position().subtract(reference).horizontalDistance() > 2
                && !terrain.corridor(vehicle.position(), reference)) return false;
        path = planned;
        index = Math.min(best + 1, planned.size() - 1);
        return true;
    }

    /**
     * Straight corridor check; a tracked vehicle must also have turning room where it stands for
     * any point at least 1 block away and more than 55 degrees off its heading.
     */
    private boolean shortcut(Vec3 point) {
        if (!terrain.corridor(vehicle.position(), point)) return false;
        if (vehicle.computed().getEngineType() != EngineType.TRACK) return true;
        Vec3 direction = point.subtract(vehicle.position());
        double yaw = Math.toDegrees(Math.atan2(-direction.x, direction.z));
        if (direction.horizontalDistance() < 1
                || Math.abs(Mth.wrapDegrees((float) yaw - vehicle.getYRot())) <= 55) return true;
        BlockPos current = terrain.roadSurface(vehicle.getBlockX(), vehicle.getY(),
                vehicle.getBlockZ(), profile.step(), profile.radius() + 1);
        return current != null && terrain.turningRoom(current, vehicle.getYRot(), yaw);
    }

    /**
     * Stores the heading toward the failed waypoint for later rememberBlocked calls and delays
     * previews by 20 ticks; a running search is left alone.
     */
    private void rejectPath(long now) {
        if (index < path.size()) {
            Vec3 vector = Vec3.atBottomCenterOf(path.get(index)).subtract(vehicle.position());
            rejectedHeading = (float) Math.toDegrees(Math.atan2(-vector.x, vector.z));
        }
        path = List.of();
        index = 0;
        completePath = false;
        nextPlan = now;
        nextPreview = now + 20;
        failedPlans++;
        brake();
    }

    /**
     * Returns the heading of the segment ending at transition when the vehicle lies within 0.5
     * blocks sideways of that segment's line. Example: a segment along +Z has normal (1, 0, 0), so
     * a vehicle 0.3 blocks east qualifies and gets heading 0.
     */
    private Double alignedHeading(int transition) {
        if (transition <= 0 || transition >= path.size()) return null;
        Vec3 point = Vec3.atBottomCenterOf(path.get(transition - 1));
        Vec3 direction = Vec3.atBottomCenterOf(path.get(transition)).subtract(point)
                .multiply(1, 0, 1).normalize();
        if (Math.abs(vehicle.position().subtract(point)
                .dot(new Vec3(direction.z, 0, -direction.x))) > 0.5) return null;
        return Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /**
     * A segment passes if the straight corridor is clear, or, when the vehicle is aligned with it,
     * if the corridor along the segment's heading is clear.
     */
    private boolean pathCorridor(int transition) {
        Vec3 point = Vec3.atBottomCenterOf(path.get(transition));
        Double heading = alignedHeading(transition);
        return terrain.corridor(vehicle.position(), point)
                || heading != null
                        && terrain.corridor(vehicle.position(), point, heading);
    }

    /**
     * Tracked vehicles with a target aim 28 degrees to the target's side, alternating sides on
     * each call through recoveryCount's parity. Example: target 40 degrees right gives +28 on the
     * first call and −28 on the second; within 5 degrees the first side is positive.
     */
    private boolean recover() {
        float yaw = vehicle.getYRot();
        if (profile != null && vehicle.computed().getEngineType() == EngineType.TRACK
                && target != null) {
            Vec3 direction = Vec3.atBottomCenterOf(target).subtract(vehicle.position());
            float relative = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)) - yaw);
            float side = Math.abs(relative) > 5 ? Math.signum(relative) : 1;
            if ((recoveryCount++ & 1) != 0) side = -side;
            yaw += side * 28;
        }
        return recover(yaw);
    }

    /**
     * Prefers reversing 3 blocks (26 ticks), then forward 2 (18), then reverse or forward 1 (10
     * each). Success clears the path and search so tick replans afterwards; failure leaves the
     * plan state untouched apart from the cleared cache.
     */
    private boolean recover(float yaw) {
        terrain.clearCache();
        Vec3 forward = Vec3.directionFromRotation(0, vehicle.getYRot());
        if (terrain.recoveryCorridor(forward.scale(-1), 3)) {
            recoveryReverse = true;
            reverseTicks = 26;
        } else if (terrain.recoveryCorridor(forward, 2)) {
            recoveryReverse = false;
            reverseTicks = 18;
        } else if (terrain.recoveryCorridor(forward.scale(-1), 1)) {
            recoveryReverse = true;
            reverseTicks = 10;
        } else if (terrain.recoveryCorridor(forward, 1)) {
            recoveryReverse = false;
            reverseTicks = 10;
        } else return false;
        recoveryYaw = yaw;
        path = List.of();
        planner = null;
        failedPlans = 0;
        lastRecovery = vehicle.level().getGameTime();
        phase = Phase.RECOVERING;
        return true;
    }

    /**
     * Maps a heading to one of eight 45-degree sectors, e.g. −90 rounds to −2 and floorMod gives
     * 6, and ORs that bit into the 3×3 columns around the vehicle. Updating an existing key keeps
     * its insertion position, so eviction removes the earliest inserted column.
     */
    private void rememberBlocked(float heading) {
        int sector = Math.floorMod(Math.round(heading / 45), 8);
        for (int x = vehicle.getBlockX() - 1; x <= vehicle.getBlockX() + 1; x++) {
            for (int z = vehicle.getBlockZ() - 1; z <= vehicle.getBlockZ() + 1; z++) {
                long key = ChunkPos.asLong(x, z);
                TankPathfinder.Blockage old = obstructions.get(key);
                obstructions.put(key, new TankPathfinder.Blockage(vehicle.getBlockY(),
                        (old == null ? 0 : old.headings()) | (1 << sector)));
            }
        }
        while (obstructions.size() > 128) obstructions.remove(obstructions.keySet().iterator().next());
    }

    /**
     * Steering compares a predicted angle, the error minus four ticks of turn rate, against a
     * 2-degree deadband, and reverse swaps left and right. Tracked vehicles more than 55 degrees
     * off while going forward point-turn with zero power and no forward input.
     */
    private void drive(float desiredYaw, double speed, boolean reverse) {
        if ((Object) vehicle instanceof ArtilleryEntity artillery) artillery.setLockTurret(true);
        float angle = Mth.wrapDegrees(desiredYaw - vehicle.getYRot());
        float measuredRate = Mth.wrapDegrees(vehicle.getYRot() - previousYaw);
        previousYaw = vehicle.getYRot();
        float rate = measuredRate;
        float predictedAngle = angle - rate * 4;
        boolean track = vehicle.computed().getEngineType() == EngineType.TRACK;
        boolean pointTurn = track && !reverse && Math.abs(angle) > 55;
        boolean left = predictedAngle < -2;
        boolean right = predictedAngle > 2;
        if (reverse) {
            boolean swap = left;
            left = right;
            right = swap;
        }
        double maxSpeed = Math.abs(GroundVehicleProfile.parameter(vehicle,
                reverse ? "MaxBackwardSpeedRate" : "MaxForwardSpeedRate", 0.6));
        // Power is speed over max(0.08, 0.7 × max rate), capped at 1 forward and 0.5 reverse, and
        // eased by 0.08 per call. Example: a rate of 0.6 gives a limit of 0.42, so speed 0.21 asks
        // for power 0.5.
        double limit = Math.max(0.08, maxSpeed * 0.7);
        float power = pointTurn ? 0 : (float) Mth.clamp(speed / limit, 0, reverse ? 0.5 : 1.0);
        power = reverse ? -power : power;
        vehicle.setPower(Mth.approach(vehicle.getPower(), power, 0.08F));
        int contact = left || right ? TankCrushing.turningContact(vehicle, Mth.clamp(angle, -8, 8)) : 0;
        if (!pointTurn && speed > 0.01) contact += TankCrushing.contact(vehicle, reverse);
        // Any crushing contact may have changed blocks, so cached terrain is discarded.
        if (contact > 0) terrain.clearCache();
        inputs(!reverse && !pointTurn, reverse, left, right, false);
    }

    /**
     * Turns toward a direction only while idle and controllable; with speed 0 the target power is
     * 0, so only the steering and forward flags act.
     */
    public void face(Vec3 direction) {
        if (target != null || !GroundVehicleProfile.canControl(vehicle)
                || !GroundVehicleProfile.canDrive(vehicle)) return;
        ensureEngine();
        drive((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)), 0, false);
    }

    /**
     * Writes the vehicle's synced input flags; UP_INPUT_DOWN serves as the brake flag here and
     * sprint is cleared on every call.
     */
    private void inputs(boolean forward, boolean back, boolean left, boolean right, boolean brake) {
        vehicle.getEntityData().set(VehicleEntity.FORWARD_INPUT_DOWN, forward);
        vehicle.getEntityData().set(VehicleEntity.BACK_INPUT_DOWN, back);
        vehicle.getEntityData().set(VehicleEntity.LEFT_INPUT_DOWN, left);
        vehicle.getEntityData().set(VehicleEntity.RIGHT_INPUT_DOWN, right);
        vehicle.getEntityData().set(VehicleEntity.UP_INPUT_DOWN, brake);
        vehicle.getEntityData().set(VehicleEntity.SPRINT_INPUT_DOWN, false);
    }

    private void brake() {
        inputs(false, false, false, false, true);
        vehicle.setPower(0);
        // Resetting previousYaw keeps rotation during braking out of the next turn-rate estimate.
        previousYaw = vehicle.getYRot();
    }

    private void ensureEngine() {
        vehicle.setEngineStart(true);
        vehicle.setEngineStartOver(true);
    }

    /**
     * Clears the goal and route without resetting counters; navigateTo resets those when a new
     * goal is set.
     */
    public void stop() {
        target = null;
        path = List.of();
        planner = null;
        phase = Phase.IDLE;
        brake();
    }

    public boolean hasArrived() {
        return phase == Phase.ARRIVED;
    }

    public boolean hasTarget() {
        return target != null;
    }

    public BlockPos target() {
        return target;
    }

    public Phase phase() {
        return phase;
    }

    /**
     * Returns the live list held by the controller.
     */
    public List<BlockPos> path() {
        return path;
    }

    public void setDebug(boolean debug) {
        /* no-op */
    }
}
