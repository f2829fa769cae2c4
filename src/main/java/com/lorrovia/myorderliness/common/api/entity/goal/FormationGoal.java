/*
 * Steers a soldier onto its assigned formation slot each tick, as an AI goal that holds the MOVE
 * and LOOK flags. It runs while the soldier is in formation with an anchor and has no attack
 * target. tick handles a pending errand first, then march assembly or following behind a march
 * leader, and then the normal slot approach, which snaps the soldier onto the slot when it is
 * close or has stopped gaining ground. Path requests go through issuePath: it searches within a
 * distance-scaled budget, retries once with a wider budget under a per-target throttle, records
 * reached routes in SquadPathMemory, and otherwise falls back to a remembered hop. The fields
 * lastIssued, navRefreshTick and the stuck reference point are shared by ensureNavigating,
 * issuePath and issueHop to throttle repathing.
 */
package com.lorrovia.myorderliness.common.api.entity.goal;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.utils.FormationUtils;
import com.lorrovia.myorderliness.utils.Modutils;
import com.lorrovia.myorderliness.utils.SquadPathMemory;

import java.util.EnumSet;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class FormationGoal extends Goal {
    private final AbstractSoldier soldier;
    private final double speedModifier;
    /**
     * Counts down only in tickErrand; zero or below means the next errand tick requests a path at
     * once.
     */
    private int rePathCooldown = 0;
    /**
     * Consecutive ticks within FORCE_DIST_SQ without getting closer; past MAX_NO_PROGRESS the
     * soldier is placed on the slot directly.
     */
    private int noProgressTicks = 0;
    /**
     * Squared distance from the previous tick; the MAX_VALUE sentinel makes the next tick count as
     * progress whenever navigation is active.
     */
    private double lastDistSq = Double.MAX_VALUE;

    /**
     * Squared horizontal distances to the slot centre: 0.25 is half a block, 4.0 is two blocks and
     * 9.0 is three blocks.
     */
    private static final double SNAP_DIST_SQ = 0.25;
    private static final double CLOSE_DIST_SQ = 4.0;
    private static final double FORCE_DIST_SQ = 9.0;
    private static final double REPATH_DIST_SQ = 9.0;
    private static final int REPATH_INTERVAL = 20;
    private static final int MAX_NO_PROGRESS = 35;
    /**
     * 0.0625 squared means moving less than a quarter block; 30 such ticks in a row count as
     * stuck.
     */
    private static final double STUCK_MOVE_SQ = 0.0625;
    private static final int STUCK_REPATH_TICKS = 30;

    /**
     * Block ranges used as follow-range search budgets; leaders may search up to 512 while others
     * are capped at 128, or 224 on a wide retry.
     */
    private static final double MAX_PATH_RANGE = 128.0;
    private static final double WIDE_PATH_RANGE = 224.0;
    private static final double LEADER_PATH_RANGE = 512.0;
    /**
     * The wide-retry throttle is 40 ticks during the first 600 ticks after start and 200 ticks
     * afterwards.
     */
    private static final int WIDE_RETRY_TICKS = 200;
    private static final int WIDE_RETRY_FAST_TICKS = 40;
    private static final int FAST_RETRY_WINDOW = 600;
    /**
     * A path whose end lies more than 3 blocks horizontally from the target is treated as not
     * reaching it.
     */
    private static final double PATH_END_STILL_FAR = 3.0;

    /**
     * 3.0 squared is about 1.73 blocks from the errand block centre.
     */
    private static final double ERRAND_ARRIVAL_SQ = 3.0;
    private static final double ERRAND_SPEED = 1.0;

    private static final int HOP_SWITCH_TICKS = 10;
    private static final int HOP_RETRY_TICKS = 10;

    /**
     * Followers path at 1.2 + 0.13 = 1.33, faster than the 1.2 that ensureNavigating uses for the
     * leader.
     */
    private static final double MARCH_ARRIVAL_SQ = 0.25;
    private static final int MARCH_REPATH_TICKS = 10;
    private static final double MARCH_SPEED = 1.2;
    private static final double MARCH_FOLLOWER_BONUS = 0.13;
    private static final int STRAIGHT_SCAN_MAX = 512;
    /**
     * 0.36 squared is 0.6 blocks from the soldier ahead; 25.0 squared is a 5-block gathering
     * radius around the leader.
     */
    private static final double MARCH_SETTLE_SQ = 0.36;
    private static final int MARCH_ASSEMBLE_TIMEOUT = 200;
    private static final double MARCH_GATHER_SQ = 25.0;
    private static final int DEBUG_PARTICLE_NODE_STEP = 1;
    /**
     * Caps how many path nodes debugDrawPath emits particles for.
     */
    private static final int DEBUG_PARTICLE_MAX = 400;

    /**
     * Target of the most recent path request; null makes ensureNavigating treat the next target as
     * changed.
     */
    private BlockPos lastIssued = null;
    private int navRefreshTick = 0;
    /**
     * NaN means no stuck reference point has been taken yet; stuckRefZ is only read when stuckRefX
     * is set.
     */
    private double stuckRefX = Double.NaN;
    private double stuckRefZ = 0;
    private int stuckTicks = 0;
    /**
     * The last target that got a wide search and when, so wide retries for the same target are
     * throttled.
     */
    private BlockPos wideTriedTarget = null;
    private int lastWideTick = 0;
    private int startTick = 0;
    /**
     * The slot currently held and its cached standing centre; both are always set together, so
     * settleCenter is non-null whenever settleSlot is.
     */
    private BlockPos settleSlot = null;
    private Vec3 settleCenter = null;

    public FormationGoal(AbstractSoldier soldier, double speedModifier) {
        this.soldier = soldier;
        this.speedModifier = speedModifier;
        // MOVE and LOOK keep other goals that need those flags from running alongside this one in
        // the goal selector.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // A soldier authorized to use a vehicle never runs this goal.
        if (this.soldier.isVehicleAuthorized()) {
            return false;
        }
        return this.soldier.isInFormation()
                && this.soldier.getFormationAnchor() != null
                && this.soldier.getTarget() == null;
    }

    @Override
    public boolean canContinueToUse() {
        // Re-checks the start conditions, so acquiring a target or leaving formation ends the
        // goal.
        return this.canUse();
    }

    @Override
    public void start() {
        this.rePathCooldown = 0;
        this.noProgressTicks = 0;
        this.lastDistSq = Double.MAX_VALUE;
        this.stuckRefX = Double.NaN;
        this.stuckTicks = 0;
        // startTick anchors the window in which wide retries use the faster interval.
        this.startTick = this.soldier.tickCount;
        resetNav();
    }

    @Override
    public void stop() {
        // Only navigation is stopped; the cached settle slot and wide-retry throttle survive into
        // the next start.
        this.soldier.getNavigation().stop();
    }

    @Override
    public void tick() {
        // An errand overrides the formation, leader and target checks below.
        BlockPos errand = this.soldier.getErrandPos();
        if (errand != null) {
            tickErrand(errand);
            return;
        }

        if (!this.soldier.isInFormation() || this.soldier.getFormationAnchor() == null) {
            this.stop();
            return;
        }
        if (this.soldier.getTarget() != null) {
            this.soldier.getNavigation().stop();
            return;
        }

        // A follower whose leader is dead, out of formation or arrived drops the march and falls
        // through to the normal slot approach in the same tick.
        AbstractSoldier leader = this.soldier.getMarchLeader();
        if (leader != null && leader != this.soldier) {
            if (!leader.isAlive() || !leader.isInFormation() || leader.isMarchLeaderArrived()) {
                // March is over: fall back to gathering around the leader's last position
                this.soldier.setMarchLeader(null);
                // A dead leader leaves no gather anchor; a living one leaves its current block.
                this.soldier.setGatherAnchor(leader.isAlive() ? leader.blockPosition() : null);
                this.soldier.setMarchArrivedSquare(true);
                this.lastDistSq = Double.MAX_VALUE;
                this.noProgressTicks = 0;
            } else if (!leader.isMarchStarted()) {
                tickMarchAssemble(leader);
                return;
            } else {
                tickMarchFollow(leader);
                return;
            }
        }

        // The leader holds still until every member has assembled or 200 ticks have passed since
        // its wait started.
        if (this.soldier.isMarchLeader() && !this.soldier.isMarchStarted()) {
            boolean ready = this.soldier.marchAllAssembled()
                    || (this.soldier.tickCount - this.soldier.getMarchWaitStartTick()) >= MARCH_ASSEMBLE_TIMEOUT;
            if (!ready) {
                this.soldier.getNavigation().stop();
                this.lastDistSq = Double.MAX_VALUE;
                this.noProgressTicks = 0;
                return;
            }
            this.soldier.setMarchStarted(true);
            if (Modutils.PATH_DEBUG) {
                Modutils.LOGGER.info("[path] march-start {} assembled={} t={}",
                        this.soldier.getName().getString(), this.soldier.marchAllAssembled(),
                        this.soldier.tickCount);
            }
        }

        BlockPos targetPos = this.soldier.getFormationNavSlot();
        if (targetPos == null) {
            return;
        }

        // Only horizontal distance counts. For example, a soldier at x 10.3, z 5.6 with slot (10,
        // 64, 5) gives dx -0.2 and dz 0.1, so distSq is 0.05, which is under 0.25 and snaps.
        double dx = this.soldier.getX() - (targetPos.getX() + 0.5);
        double dz = this.soldier.getZ() - (targetPos.getZ() + 0.5);
        double distSq = dx * dx + dz * dz;

        if (distSq <= SNAP_DIST_SQ) {
            this.soldier.getNavigation().stop();
            boolean newSlot = this.settleSlot == null || !this.settleSlot.equals(targetPos);
            // newSlot short-circuits before settleCenter is read; the centre is recomputed when
            // the slot changes or the soldier drifts more than 0.75 blocks vertically.
            if (newSlot || Math.abs(this.soldier.getY() - this.settleCenter.y) > 0.75) {
                if (newSlot && Modutils.PATH_DEBUG) {
                    Modutils.LOGGER.info("[path] arrive {} slot=({} {} {})",
                            this.soldier.getName().getString(), targetPos.getX(), targetPos.getY(), targetPos.getZ());
                }
                this.settleSlot = targetPos;
                this.settleCenter = standingCenter(targetPos);
            }
            float yRot = this.soldier.getFormationDirection().toYRot();
            // Re-placing the soldier every tick pins both its position and its facing on the slot.
            this.soldier.moveTo(this.settleCenter.x, this.settleCenter.y, this.settleCenter.z, yRot, 0.0F);
            if (this.soldier.isMarchLeader()) {
                this.soldier.markMarchLeaderArrived();
            }
            this.rePathCooldown = 0;
            this.noProgressTicks = 0;
            this.lastDistSq = Double.MAX_VALUE;
            // Clearing lastIssued makes the next departure from the slot path immediately as a
            // change.
            resetNav();
            return;
        }

        // Within two blocks, the body, head and view all turn to the formation direction ahead of
        // arrival.
        if (distSq <= CLOSE_DIST_SQ) {
            float yRot = this.soldier.getFormationDirection().toYRot();
            this.soldier.setYRot(yRot);
            this.soldier.yBodyRot = yRot;
            this.soldier.yHeadRot = yRot;
        }

        // Progress needs at least a 0.01 drop in squared distance while navigation is still
        // running.
        boolean makingProgress = distSq < this.lastDistSq - 0.01 && !this.soldier.getNavigation().isDone();
        if (makingProgress) {
            this.noProgressTicks = 0;
        } else if (distSq <= FORCE_DIST_SQ) {
            this.noProgressTicks++;
            if (this.noProgressTicks > MAX_NO_PROGRESS) {
                // Close but not getting any closer: place the soldier on the slot directly
                Vec3 center = standingCenter(targetPos);
                float yRot = this.soldier.getFormationDirection().toYRot();
                this.soldier.moveTo(center.x, center.y, center.z, yRot, 0.0F);
                if (this.soldier.isMarchLeader()) {
                    this.soldier.markMarchLeaderArrived();
                }
                this.soldier.getNavigation().stop();
                this.noProgressTicks = 0;
                this.rePathCooldown = 0;
                this.lastDistSq = Double.MAX_VALUE;
                resetNav();
                return;
            }
        } else {
            // Beyond three blocks the counter resets; stalls there are handled by the stuck check
            // in ensureNavigating.
            this.noProgressTicks = 0;
        }
        this.lastDistSq = distSq;

        // Within two blocks no new path is requested; the current path or the stall snap finishes
        // the approach.
        if (distSq > CLOSE_DIST_SQ) {
            // Skips repathing while the soldier walks an open straight line to the same target it
            // already asked for.
            if (straightLineClear(targetPos)
                    && this.lastIssued != null && this.lastIssued.equals(targetPos)
                    && !this.soldier.getNavigation().isDone()) {
                return;
            }
            ensureNavigating(targetPos);
        }
    }

    private void tickMarchAssemble(AbstractSoldier leader) {
        // A negative index is clamped to 0, and index 0 waits where it stands during assembly.
        int idx = Math.max(0, this.soldier.getFormationIndex());
        if (idx == 0) {
            return;
        }

        BlockPos slot = leader.blockPosition();
        double dx = this.soldier.getX() - (slot.getX() + 0.5);
        double dz = this.soldier.getZ() - (slot.getZ() + 0.5);
        if (dx * dx + dz * dz <= MARCH_GATHER_SQ) {
            this.soldier.getNavigation().stop();
            this.rePathCooldown = 0;
            return;
        }

        // Outside the gather radius, path requests are spaced at least 10 ticks apart, counted
        // from navRefreshTick.
        if (this.soldier.tickCount - this.navRefreshTick < HOP_RETRY_TICKS) {
            return;
        }
        issuePath(slot, MARCH_SPEED, "form");
    }

    private void tickMarchFollow(AbstractSoldier leader) {
        AbstractSoldier prev = this.soldier.getMarchPrev();
        // Each follower trails the soldier before it in the chain, or the leader when that soldier
        // is missing, itself or dead.
        AbstractSoldier ahead = (prev == null || prev == this.soldier || !prev.isAlive()) ? leader : prev;

        double px = this.soldier.getX() - ahead.getX();
        double pz = this.soldier.getZ() - ahead.getZ();
        if (px * px + pz * pz <= MARCH_SETTLE_SQ) {
            this.soldier.getNavigation().stop();
            this.rePathCooldown = 0;
            return;
        }

        // The slot is an offset from the block of the soldier ahead along the formation direction,
        // resolved to a standable block.
        BlockPos raw = FormationUtils.computeMarchOffset(ahead.blockPosition(),
                this.soldier.getFormationDirection(), 0, 1);
        BlockPos slot = FormationUtils.resolveStandable(this.soldier.level(), raw);

        double dx = this.soldier.getX() - (slot.getX() + 0.5);
        double dz = this.soldier.getZ() - (slot.getZ() + 0.5);
        if (dx * dx + dz * dz <= MARCH_ARRIVAL_SQ) {
            this.soldier.getNavigation().stop();
            this.rePathCooldown = 0;
            return;
        }

        // lastIssued within squared distance 1 of the slot tolerates the slot shifting by one
        // block as the soldier ahead moves.
        if (straightLineClear(slot)
                && this.lastIssued != null && this.lastIssued.distSqr(slot) <= 1.0
                && !this.soldier.getNavigation().isDone()) {
            return;
        }

        if (this.soldier.tickCount - this.navRefreshTick < MARCH_REPATH_TICKS) {
            return;
        }
        issuePath(slot, MARCH_SPEED + MARCH_FOLLOWER_BONUS, "follow");
    }

    private void tickErrand(BlockPos errand) {
        double dx = this.soldier.getX() - (errand.getX() + 0.5);
        double dz = this.soldier.getZ() - (errand.getZ() + 0.5);
        double distSq = dx * dx + dz * dz;

        // On arrival the cooldown is cleared, so leaving the radius again repaths on the next
        // tick.
        if (distSq <= ERRAND_ARRIVAL_SQ) {
            this.soldier.getNavigation().stop();
            this.soldier.getLookControl().setLookAt(errand.getX() + 0.5, this.soldier.getY() + 1.0,
                    errand.getZ() + 0.5, 30.0F, 30.0F);
            this.rePathCooldown = 0;
            return;
        }

        if (--this.rePathCooldown <= 0) {
            issuePath(errand, ERRAND_SPEED, "errand");
            // A new errand path is requested every 5 ticks when more than 3 blocks away, otherwise
            // every 20.
            this.rePathCooldown = distSq > REPATH_DIST_SQ ? 5 : 20;
        }
    }

    // True only if the target lies on the same X or Z line and every block in between is standable
    private boolean straightLineClear(BlockPos target) {
        // Starts from the soldier's floored cell and scans at its floored Y; the target cell
        // itself is never tested. For example, a soldier at (3.4, 64, 7.9) with target (3, 64, 10)
        // checks (3, 64, 8) and (3, 64, 9). When both are in the same cell both steps are 0 and
        // the first iteration returns true.
        int x0 = Mth.floor(this.soldier.getX());
        int z0 = Mth.floor(this.soldier.getZ());
        int x1 = target.getX();
        int z1 = target.getZ();
        if (x0 != x1 && z0 != z1) {
            return false;
        }
        int stepX = Integer.signum(x1 - x0);
        int stepZ = Integer.signum(z1 - z0);
        int y = Mth.floor(this.soldier.getY());
        int cx = x0;
        int cz = z0;
        for (int i = 0; i < STRAIGHT_SCAN_MAX; i++) {
            cx += stepX;
            cz += stepZ;
            if (cx == x1 && cz == z1) {
                return true;
            }
            if (!FormationUtils.standable(this.soldier.level(), new BlockPos(cx, y, cz))) {
                return false;
            }
        }
        // Targets more than 512 cells away are reported as not clear.
        return false;
    }

    private void ensureNavigating(BlockPos target) {
        // There are three cases: a changed target paths at once; finished navigation retries after
        // a throttle; running navigation is checked for being stuck.
        boolean changed = this.lastIssued == null || !this.lastIssued.equals(target);
        String reason;

        if (changed) {
            reason = "change";
        } else if (this.soldier.getNavigation().isDone()) {
            // The retry wait is 10 ticks when the squad remembers a route and 20 otherwise, and a
            // remembered hop is tried before a full path.
            int interval = SquadPathMemory.hasRoute(this.soldier) ? HOP_RETRY_TICKS : REPATH_INTERVAL;
            if (this.soldier.tickCount - this.navRefreshTick < interval) {
                return;
            }
            reason = "retry";
            if (SquadPathMemory.hasRoute(this.soldier) && issueHop(target, MARCH_SPEED, "hop-retry")) {
                return;
            }
        } else {
            // The first running tick only records the reference point.
            if (Double.isNaN(this.stuckRefX)) {
                this.stuckRefX = this.soldier.getX();
                this.stuckRefZ = this.soldier.getZ();
                return;
            }
            double dx = this.soldier.getX() - this.stuckRefX;
            double dz = this.soldier.getZ() - this.stuckRefZ;
            if (dx * dx + dz * dz >= STUCK_MOVE_SQ) {
                this.stuckRefX = this.soldier.getX();
                this.stuckRefZ = this.soldier.getZ();
                this.stuckTicks = 0;
                // While moving, once 10 ticks have passed since the last request and the current
                // path ends more than 3 blocks short, a remembered hop replaces it.
                if (this.soldier.tickCount - this.navRefreshTick >= HOP_SWITCH_TICKS
                        && pathStillFarFromTarget(this.soldier.getNavigation().getPath(), target)
                        && SquadPathMemory.hasRoute(this.soldier)
                        && issueHop(target, MARCH_SPEED, "switch")) {
                    return;
                }
                return;
            }
            // Only 30 consecutive ticks moving under a quarter block stop navigation and force a
            // fresh path.
            if (++this.stuckTicks < STUCK_REPATH_TICKS) {
                return;
            }
            this.soldier.getNavigation().stop();
            reason = "stuck";
        }

        issuePath(target, MARCH_SPEED, reason);
    }

    private void issuePath(BlockPos target, double speed, String reason) {
        boolean isErrand = "errand".equals(reason);
        boolean isLeader = this.soldier.isMarchLeader();
        double maxRange = isLeader ? LEADER_PATH_RANGE : MAX_PATH_RANGE;
        AttributeInstance range = this.soldier.getAttribute(Attributes.FOLLOW_RANGE);
        double base = range != null ? range.getBaseValue() : 0.0;
        double dx = this.soldier.getX() - (target.getX() + 0.5);
        double dz = this.soldier.getZ() - (target.getZ() + 0.5);
        double straightDist = Math.sqrt(dx * dx + dz * dz);
        // For example, a straight distance of 20 gives a budget of 56, and a distance of 70 gives
        // 156, capped to 128 unless the soldier is the leader.
        double budget = Math.min(maxRange, straightDist * 2.0 + 16.0);

        boolean ok = pathWithBudget(target, speed, budget, range, base);
        Path path = this.soldier.getNavigation().getPath();

        boolean wide = false;
        // A failed or short path gets one wide search, again only after the throttle interval for
        // a target already tried wide.
        if (!ok || pathStillFarFromTarget(path, target)) {
            // Retry with a larger search range, throttled per target
            wide = (this.wideTriedTarget == null || !this.wideTriedTarget.equals(target))
                    || (this.soldier.tickCount - this.lastWideTick >= wideRetryInterval());
            if (wide) {
                budget = isLeader ? LEADER_PATH_RANGE : WIDE_PATH_RANGE;
                ok = pathWithBudget(target, speed, budget, range, base);
                path = this.soldier.getNavigation().getPath();
                this.wideTriedTarget = target.immutable();
                this.lastWideTick = this.soldier.tickCount;
                reason = reason + "+wide";
            }
        }

        boolean reached = ok && path != null && !pathStillFarFromTarget(path, target);
        if (reached) {
            // Errand routes are recorded by target with the soldier's name and game time; other
            // routes are recorded for the soldier.
            if (isErrand) {
                SquadPathMemory.record(target, path, this.soldier.getName().getString(),
                        this.soldier.level().getGameTime());
            } else {
                SquadPathMemory.record(this.soldier, path);
            }
        } else {
            // Fall back to an intermediate point on a route remembered by the squad
            BlockPos hop = SquadPathMemory.findHop(isErrand ? target : this.soldier.getFormationAnchor(),
                    this.soldier, target);
            if (hop != null) {
                ok = pathWithBudget(hop, speed, budget, range, base);
                path = this.soldier.getNavigation().getPath();
                reason = reason + "+hop";
            }
        }

        if (Modutils.PATH_DEBUG) {
            String end = "-";
            if (path != null && path.getNodeCount() > 0) {
                BlockPos e = Objects.requireNonNull(path.getEndNode()).asBlockPos();
                end = "(" + e.getX() + " " + e.getY() + " " + e.getZ() + ")";
            }
            Modutils.LOGGER.info("[path] {} {} s=({} {} {}) t=({} {} {}) d={} rng={}->{} (cap~{}) ok={} nodes={} end={}",
                    reason, this.soldier.getName().getString(),
                    Mth.floor(this.soldier.getX()), Mth.floor(this.soldier.getY()), Mth.floor(this.soldier.getZ()),
                    target.getX(), target.getY(), target.getZ(),
                    String.format("%.1f", straightDist), (int) base, (int) budget, (int) (budget * 16.0),
                    ok, path == null ? -1 : path.getNodeCount(), end);
        }

        debugDrawPath(path, reason);

        // Bookkeeping runs even when no path was found, so ensureNavigating sees an unchanged
        // target and retries through its finished-navigation throttle.
        this.lastIssued = target.immutable();
        this.navRefreshTick = this.soldier.tickCount;
        this.stuckTicks = 0;
        this.stuckRefX = this.soldier.getX();
        this.stuckRefZ = this.soldier.getZ();
    }

    private boolean issueHop(BlockPos target, double speed, String reason) {
        // Uses the soldier-based hop lookup, and the budget stays capped at 128 even for leaders.
        BlockPos hop = SquadPathMemory.findHop(this.soldier, target);
        if (hop == null) {
            return false;
        }
        AttributeInstance range = this.soldier.getAttribute(Attributes.FOLLOW_RANGE);
        double base = range != null ? range.getBaseValue() : 0.0;
        double dx = this.soldier.getX() - (target.getX() + 0.5);
        double dz = this.soldier.getZ() - (target.getZ() + 0.5);
        double budget = Math.min(MAX_PATH_RANGE, Math.sqrt(dx * dx + dz * dz) * 2.0 + 16.0);
        pathWithBudget(hop, speed, budget, range, base);
        Path p = this.soldier.getNavigation().getPath();
        // Success is judged by navigation holding a path, not by the result of moveTo.
        if (p == null) {
            return false;
        }
        if (Modutils.PATH_DEBUG) {
            Modutils.LOGGER.info("[path] {} {} s=({} {} {}) t=({} {} {}) hop=({} {} {}) nodes={}",
                    reason, this.soldier.getName().getString(),
                    Mth.floor(this.soldier.getX()), Mth.floor(this.soldier.getY()), Mth.floor(this.soldier.getZ()),
                    target.getX(), target.getY(), target.getZ(),
                    hop.getX(), hop.getY(), hop.getZ(), p.getNodeCount());
        }
        debugDrawPath(p, reason);
        this.lastIssued = target.immutable();
        this.navRefreshTick = this.soldier.tickCount;
        this.stuckTicks = 0;
        this.stuckRefX = this.soldier.getX();
        this.stuckRefZ = this.soldier.getZ();
        return true;
    }

    // Temporarily raises the follow range and node limit so the pathfinder can search up to the budget
    private boolean pathWithBudget(BlockPos target, double speed, double budget,
                                   AttributeInstance range, double base) {
        // The node multiplier is budget/base capped at 64; for example, base 32 and budget 128
        // give 4. A base of 0 raises the range but leaves the multiplier unchanged.
        boolean boosted = range != null && budget > base;
        PathNavigation nav = this.soldier.getNavigation();
        boolean nodeBoosted = false;
        if (boosted) {
            range.setBaseValue(budget);
            if (base > 0) {
                double m = Math.min(64.0, budget / base);
                nav.setMaxVisitedNodesMultiplier((float) m);
                nodeBoosted = true;
            }
        }
        boolean ok;
        try {
            ok = nav.moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed);
        } finally {
            if (nodeBoosted) {
                nav.resetMaxVisitedNodesMultiplier();
            }
            if (boosted) {
                range.setBaseValue(base);
            }
        }
        return ok;
    }

    private void debugDrawPath(Path path, String reason) {
        if (!Modutils.PATH_DEBUG || path == null || path.getNodeCount() <= 0) {
            return;
        }
        // Particles can only be sent from the server level.
        if (!(this.soldier.level() instanceof ServerLevel sl)) {
            return;
        }

        boolean leader = this.soldier.isMarchLeader();
        SimpleParticleType nodeType = leader ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK;
        int count = path.getNodeCount();
        int endIdx = count - 1;
        int drawn = 0;

        for (int i = 0; i < count && drawn < DEBUG_PARTICLE_MAX; i++) {
            Node n = path.getNode(i);
            // Null nodes are skipped and do not count toward the particle cap.
            if (n == null) {
                continue;
            }
            BlockPos np = n.asBlockPos();
            double px = np.getX() + 0.5;
            double py = np.getY() + 0.35;
            double pz = np.getZ() + 0.5;
            // The end node gets a flame burst; the leader's nodes use END_ROD and the others use
            // ELECTRIC_SPARK.
            if (i == endIdx) {
                sl.sendParticles(ParticleTypes.FLAME, px, py + 0.2, pz, 6, 0.18, 0.18, 0.18, 0.01);
            } else {
                sl.sendParticles(nodeType, px, py, pz, 1, 0.06, 0.06, 0.06, 0.0);
            }
            drawn++;
        }

        BlockPos slot = this.soldier.getFormationNavSlot();
        // Only the leader also marks its formation slot, with portal particles.
        if (leader && slot != null) {
            sl.sendParticles(ParticleTypes.PORTAL, slot.getX() + 0.5, slot.getY() + 0.6, slot.getZ() + 0.5,
                    10, 0.25, 0.6, 0.25, 0.02);
        }
        Modutils.LOGGER.info("[path] draw {} {} nodes={} leader={} reason={}",
                this.soldier.getName().getString(), this.soldier.blockPosition().toShortString(),
                count, leader, reason);
    }

    private int wideRetryInterval() {
        // Wide retries use the 40-tick interval for the first 600 ticks after start and the
        // 200-tick interval afterwards.
        return (this.soldier.tickCount - this.startTick < FAST_RETRY_WINDOW)
                ? WIDE_RETRY_FAST_TICKS : WIDE_RETRY_TICKS;
    }

    private boolean pathStillFarFromTarget(Path path, BlockPos target) {
        // A missing path or end node counts as far, so callers treat it as not reaching the
        // target.
        if (path == null || path.getEndNode() == null) {
            return true;
        }
        BlockPos e = path.getEndNode().asBlockPos();
        // The +0.5 terms cancel. For example, end (10, 64, 10) and target (12, 64, 12) are 2.83
        // apart and count as reached, while end (9, 64, 10) is 3.61 apart and counts as far.
        double ex = e.getX() + 0.5 - (target.getX() + 0.5);
        double ez = e.getZ() + 0.5 - (target.getZ() + 0.5);
        return Math.sqrt(ex * ex + ez * ez) > PATH_END_STILL_FAR;
    }

    private void resetNav() {
        // With lastIssued cleared, the next ensureNavigating call paths immediately as a change.
        this.lastIssued = null;
    }

    // Finds a standable feet position near the slot, falling back to the surface height
    private Vec3 standingCenter(BlockPos pos) {
        Level level = this.soldier.level();
        int x = pos.getX();
        int z = pos.getZ();
        // Tries feet heights one above the slot, then at it, then one and two below, so a
        // standable spot above wins.
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos feet = new BlockPos(x, pos.getY() + dy, z);
            if (FormationUtils.standable(level, feet)) {
                return new Vec3(x + 0.5, feet.getY(), z + 0.5);
            }
        }
        // If none of the four heights is standable, the column's motion-blocking height ignoring
        // leaves is used.
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(x + 0.5, h, z + 0.5);
    }
}
