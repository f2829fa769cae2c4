/*
 * Lets a soldier climb a sturdy wall when its objective cannot be reached by walking. canUse is
 * throttled per soldier by nextScan and per level by a shared budget of two scans per game tick,
 * and it only runs the wall search after a ground path to the objective has failed. findPlan picks
 * a contact point at a wall, a landing on top and an approach path. start walks the approach, and
 * tick then moves through phase 0 (reach the contact), 1 (rise), 2 (step onto the landing) and 3
 * (done). travel supplies the climbing motion for phases 1 and 2, and active tells outside code
 * that a plan is held.
 */
package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Wall climbing for objectives the soldier cannot reach on the ground: approach a sturdy wall,
    rise along it, then step onto the landing. Candidate positions are checked against the soldier's box. */
public final class SoldierClimbGoal extends Goal {
    /**
     * Highest rise in blocks that findPlan will test along one wall.
     */
    private static final int MAX_RISE = 64;
    // limits climb scans per level and tick
    private static final Map<Level, Budget> BUDGETS = new WeakHashMap<>();

    /**
     * contact is the foot centre pushed 0.17 toward the wall, landing is the block centre on top
     * of the wall column, face points from soldier to wall, and a lower score is better.
     */
    private record Plan(Vec3 contact, Vec3 landing, Direction face, double score) {}
    /**
     * scans counts searches made in game tick tick; it is reset when a new tick is seen.
     */
    private static final class Budget { long tick = Long.MIN_VALUE; int scans; }

    private final AbstractSoldier soldier;
    private Plan plan;
    private Path approach;
    private Vec3 objective;
    private Vec3 progress;
    /**
     * nextScan is the earliest tick canUse may search again; progressAt is when the progress
     * anchor was last reset; started bounds the whole climb; phaseAt marks the current phase's
     * start; lastRiseAt marks the last rise of more than 0.15.
     */
    private long nextScan, progressAt, started, phaseAt, lastRiseAt;
    private double lastHeight;
    private int phase; // 0 approach, 1 rise, 2 clear, 3 finished

    public SoldierClimbGoal(AbstractSoldier soldier) {
        this.soldier = soldier;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * True from a successful canUse until stop clears the plan.
     */
    public boolean active() { return plan != null; }

    private boolean allowed() {
        return soldier.isAlive() && !soldier.isNoAi() && !soldier.isPassenger()
                && !soldier.isInWaterOrBubble() && !soldier.isInLava()
                && soldier.getSoldierType() != AbstractSoldier.SoldierType.RECRUIT;
    }

    /**
     * Commanded objectives in priority order: pending boarding, marching, errand, then formation
     * target.
     */
    private Vec3 explicitObjective() {
        if (soldier.rtsBoarding().pending()) return soldier.rtsBoarding().vehiclePosition();
        if (soldier.rtsMove().isMarching()) return soldier.rtsMove().destination();
        if (soldier.isOnErrand()) return Vec3.atBottomCenterOf(soldier.getErrandPos());
        BlockPos formation = soldier.getFormationTargetPosition();
        return formation != null ? Vec3.atBottomCenterOf(formation) : null;
    }

    /**
     * Falls back to the navigation target only while navigating or blocked sideways, then a live
     * engagement target, then a commander more than 2 blocks above.
     */
    private Vec3 objective() {
        Vec3 rts = explicitObjective();
        if (rts != null) return rts;
        PathNavigation nav = soldier.getNavigation();
        if (nav.getTargetPos() != null && (nav.isInProgress() || soldier.horizontalCollision))
            return Vec3.atBottomCenterOf(nav.getTargetPos());
        Entity target = soldier.getEngagementTarget();
        if (target != null && target.isAlive()) return target.position();
        Player commander = soldier.getCommander(soldier.level());
        if (commander != null && commander.getY() > soldier.getY() + 2) return commander.position();
        return null;
    }

    @Override public boolean canUse() {
        long now = soldier.level().getGameTime();
        if (!allowed() || !soldier.onGround() || now < nextScan) return false;
        // Spreads soldiers across ticks: id 13 gives 13 & 7 = 5, so the next check comes 15 ticks
        // later.
        nextScan = now + 10 + (soldier.getId() & 7);
        Vec3 goal = objective();
        if (goal == null) return false;
        // Already there: within 0.7 blocks horizontally (0.49 is 0.7 squared) and 1.5 vertically.
        if (goal.subtract(soldier.position()).horizontalDistanceSqr() < 0.49 && Math.abs(goal.y - soldier.getY()) < 1.5) return false;
        // The progress anchor moves whenever the soldier has gone more than 0.5 blocks sideways or
        // 1.5 above it, so stalled counts the ticks spent near one spot.
        if (progress == null || progress.subtract(soldier.position()).horizontalDistanceSqr() > 0.25
                || soldier.getY() > progress.y + 1.5) {
            progress = soldier.position(); progressAt = now;
        }
        boolean explicit = explicitObjective() != null;
        long stalled = now - progressAt;
        // Objectives that were not commanded need 30 stalled ticks before a climb is considered.
        if (!explicit && stalled < 30) return false;
        Path current = soldier.getNavigation().getPath();
        // A reaching path that ends within one block of the goal, or is still running with under
        // 30 stalled ticks, is left to the navigator.
        if (current != null && current.canReach()
                && (current.getTarget().distSqr(BlockPos.containing(goal)) <= 1
                    || (!current.isDone() && stalled < 30))) return false;
        if (stalled < 10 && current != null && !current.isDone()) return false;
        // Each call that gets past the checks above uses one of the level's two scans for this
        // tick; later callers wait for their own next scan.
        Budget budget = BUDGETS.computeIfAbsent(soldier.level(), ignored -> new Budget());
        if (budget.tick != now) { budget.tick = now; budget.scans = 0; }
        if (budget.scans >= 2) return false;
        budget.scans++;
        // A walkable route always wins: commanded soldiers are sent along it at speed 1.05 and the
        // stall timer restarts.
        Path ground = SoldierGroundPath.from(soldier, soldier.blockPosition(), BlockPos.containing(goal));
        if (ground != null && ground.canReach()) {
            if (explicit) soldier.getNavigation().moveTo(ground, 1.05);
            progress = soldier.position(); progressAt = now; return false;
        }
        objective = goal; plan = findPlan(goal);
        // After a full wall search, the next one waits 40 to 55 ticks.
        nextScan = now + 40 + (soldier.getId() & 15);
        return plan != null;
    }

    @Override public boolean canContinueToUse() {
        // A climb is abandoned after 1200 ticks, or during the approach if the commanded objective
        // has moved more than 2 blocks (4 squared).
        if (plan == null || !allowed() || soldier.level().getGameTime() - started > 1200) return false;
        Vec3 current = explicitObjective();
        if (phase == 0 && current != null && current.distanceToSqr(objective) > 4) return false;
        return phase < 3;
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void start() {
        phase = 0; long now = soldier.level().getGameTime();
        lastRiseAt = phaseAt = started = now; lastHeight = soldier.getY();
        soldier.getNavigation().stop(); soldier.setSprinting(false);
        // approach is set by findPlan and is null when the soldier already stands within 0.4 of
        // the contact.
        if (approach != null) soldier.getNavigation().moveTo(approach, 1.05);
    }

    @Override public void stop() {
        soldier.setWallClimbing(false); plan = null; approach = null; phase = 0; progress = null;
        soldier.getNavigation().stop();
        // Only downward vertical speed is kept, the fall distance is cleared, and a 20-tick
        // cooldown is set before the next scan.
        soldier.setDeltaMovement(0, Math.min(0, soldier.getDeltaMovement().y), 0);
        soldier.fallDistance = 0; nextScan = soldier.level().getGameTime() + 20;
    }

    @Override public void tick() {
        if (plan == null) return;
        long now = soldier.level().getGameTime();
        if (phase == 0) {
            soldier.setSprinting(false);
            soldier.getLookControl().setLookAt(plan.contact.x, plan.contact.y + 1.6, plan.contact.z);
            double d2 = soldier.position().subtract(plan.contact).horizontalDistanceSqr();
            // Climbing starts within 0.4 blocks horizontally (0.16 squared) and 0.65 vertically of
            // the contact, once a grippable wall is confirmed.
            if (d2 < 0.16 && Math.abs(soldier.getY() - plan.contact.y) < 0.65 && contactWall()) {
                phase = 1; lastRiseAt = now; phaseAt = now; lastHeight = soldier.getY();
                soldier.getNavigation().stop(); soldier.setWallClimbing(true);
            } else if (now - phaseAt > 100) {
                phase = 3; return;
            } else if (d2 < 2.25 && Math.abs(soldier.getY() - plan.contact.y) < 0.65
                    && soldier.getNavigation().isDone()) {
                soldier.getMoveControl().setWantedPosition(plan.contact.x, plan.contact.y, plan.contact.z, 0.4);
            } else if (now % 20 == 0) {
                soldier.getNavigation().moveTo(plan.contact.x, plan.contact.y, plan.contact.z, 1.05);
            }
        }
        if (phase > 0 && phase < 3) {
            float yaw = plan.face.toYRot();
            soldier.setYRot(yaw); soldier.yBodyRot = yaw; soldier.yHeadRot = yaw; soldier.setXRot(0);
            soldier.setSprinting(false);
            // Any rise of more than 0.15 refreshes lastRiseAt; 25 ticks without one, or losing the
            // wall, ends the climb.
            if (soldier.getY() > lastHeight + .15) { lastHeight = soldier.getY(); lastRiseAt = now; }
            // Reaching 0.025 above the landing height switches to stepping over onto the top.
            if (phase == 1 && soldier.getY() >= plan.landing.y + .025) { phase = 2; phaseAt = now; }
            if (phase == 1 && (now - lastRiseAt > 25 || !contactWall())) phase = 3;
            // Stepping ends within about 0.16 blocks of the landing (0.025 squared) or after 35
            // ticks.
            if (phase == 2 && (soldier.position().subtract(plan.landing).horizontalDistanceSqr() < .025
                    || now - phaseAt > 35)) phase = 3;
        }
    }

    /**
     * Sets the soldier's motion directly for one tick. While rising it heads for the contact,
     * capped at 0.07 sideways, climbs 0.125 and adds a 0.018 push into the wall to keep touching
     * it. Otherwise it heads for the landing, capped at 0.12, with vertical speed (landing.y +
     * 0.04 − y) clamped to −0.06..0.08; 0.3 below the landing gives 0.34, clamped to 0.08. Fall
     * distance is zeroed before and after the move so climbing never builds fall damage.
     */
    public void travel() {
        if (plan == null) return;
        Vec3 target = phase == 1 ? plan.contact : plan.landing;
        double dx = target.x - soldier.getX(), dz = target.z - soldier.getZ();
        double horizontal = Math.hypot(dx, dz), cap = phase == 1 ? .07 : .12;
        if (horizontal > cap) { dx = dx / horizontal * cap; dz = dz / horizontal * cap; }
        double vertical = phase == 1 ? .125 : Math.clamp((plan.landing.y + .04) - soldier.getY(), -.06, .08);
        if (phase == 1) { dx += plan.face.getStepX() * .018; dz += plan.face.getStepZ() * .018; }
        Vec3 motion = new Vec3(dx, vertical, dz);
        soldier.fallDistance = 0; soldier.setDeltaMovement(motion);
        soldier.move(MoverType.SELF, motion); soldier.fallDistance = 0;
    }

    /**
     * Being within 0.15 of the landing height counts as contact because the top has been reached;
     * below that, probes 0.48 ahead at heights 0.15, 0.85 and 1.5.
     */
    private boolean contactWall() {
        if (soldier.getY() >= plan.landing.y - .15) return true;
        for (double h : new double[]{.15, .85, 1.5}) {
            BlockPos wall = BlockPos.containing(soldier.getX() + plan.face.getStepX() * .48,
                soldier.getY() + h, soldier.getZ() + plan.face.getStepZ() * .48);
            if (grip(wall, plan.face)) return true;
        }
        return false;
    }

    /**
     * Casts rays in each horizontal direction at sideways offsets 0, ±1, ±3 and ±6, up to 12
     * blocks out, stopping where the body no longer fits or a chunk is unloaded. Only the first
     * grippable wall on each ray is tried, and its foot must be new and stand on a safe floor. The
     * wall is then climbed in one-block steps for as long as the body fits and the wall grips, and
     * the first height with a safe, free top becomes the landing; one-block rises are not
     * recorded. A score of 4 blocks to the contact, a 5-block climb and 10 blocks from landing to
     * goal gives 4 + 1.75 + 3 = 8.75.
     */
    private Plan findPlan(Vec3 goal) {
        ArrayList<Plan> plans = new ArrayList<>(); HashSet<BlockPos> visitedFoot = new HashSet<>();
        BlockPos feet = soldier.blockPosition();
        for (Direction face : Direction.Plane.HORIZONTAL) {
            for (int lateral : new int[]{0, -1, 1, -3, 3, -6, 6}) {
                Direction side = face.getClockWise();
                for (int d = 0; d <= 12; d++) {
                    BlockPos foot = feet.relative(face, d).relative(side, lateral);
                    if (!soldier.level().hasChunkAt(foot) || !freeBody(Vec3.atBottomCenterOf(foot))) break;
                    BlockPos wall = foot.relative(face);
                    if (!grip(wall, face)) continue;
                    if (!visitedFoot.add(foot) || !safeFloor(foot.below())) break;
                    Vec3 contact = Vec3.atBottomCenterOf(foot).add(face.getStepX() * .17, 0, face.getStepZ() * .17);
                    for (int climb = 1; climb <= MAX_RISE && foot.getY() + climb < soldier.level().getMaxBuildHeight() - 2
                            && freeBody(contact.add(0, climb, 0)); climb++) {
                        BlockPos landFoot = wall.above(climb); Vec3 landing = Vec3.atBottomCenterOf(landFoot);
                        if (safeFloor(landFoot.below()) && freeBody(landing)) {
                            if (climb >= 2) {
                                double score = soldier.position().distanceTo(contact) + climb * .35
                                    + landing.distanceTo(goal) * .3;
                                plans.add(new Plan(contact, landing, face, score));
                            }
                            break;
                        }
                        if (!grip(wall.above(climb), face)) break;
                    }
                    break;
                }
            }
        }
        plans.sort(Comparator.comparingDouble(Plan::score));
        Plan relief = null; Path reliefApproach = null;
        // Only the six best scores are tried. Each needs a reaching path to the contact unless the
        // soldier is already within 0.4 of it, and the first whose landing has a ground route to
        // the goal is taken.
        for (int i = 0; i < Math.min(6, plans.size()); i++) {
            Plan candidate = plans.get(i); Path wallApproach = null;
            if (soldier.position().subtract(candidate.contact).horizontalDistanceSqr() >= .16) {
                wallApproach = soldier.getNavigation().createPath(BlockPos.containing(candidate.contact), 0);
                if (wallApproach == null || !wallApproach.canReach()) continue;
            }
            Path continuation = SoldierGroundPath.from(soldier, BlockPos.containing(candidate.landing), BlockPos.containing(goal));
            if (continuation != null && continuation.canReach()) {
                approach = wallApproach; return candidate;
            }
            // Fallback: the first candidate whose landing is at least 0.5 closer to the goal than
            // the soldier is now.
            if (relief == null && candidate.landing.distanceTo(goal) < soldier.position().distanceTo(goal) - .5) {
                relief = candidate; reliefApproach = wallApproach;
            }
        }
        // approach is set as a side effect for start to use.
        approach = reliefApproach; return relief;
    }

    private boolean grip(BlockPos pos, Direction toward) {
        Level level = soldier.level();
        BlockState state = level.getBlockState(pos);
        // The wall face turned toward the soldier must be sturdy, with no fluid and no hazard.
        return !hazard(pos) && state.getFluidState().isEmpty() && state.isFaceSturdy(level, pos, toward.getOpposite());
    }

    private boolean safeFloor(BlockPos pos) {
        Level level = soldier.level();
        return !hazard(pos) && level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    private boolean freeBody(Vec3 feet) {
        EntityDimensions dimensions = soldier.getDimensions(Pose.STANDING);
        // The standing box is shrunk by 0.015 so blocks that only touch it do not count as
        // collisions; unloaded chunks and any hazard or fluid cell inside the box also fail.
        AABB box = dimensions.makeBoundingBox(feet).deflate(.015);
        Level level = soldier.level();
        if (!level.hasChunkAt(BlockPos.containing(feet))) return false;
        if (level.getBlockCollisions(soldier, box).iterator().hasNext()) return false;
        for (BlockPos part : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
            BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (hazard(part) || !level.getFluidState(part).isEmpty()) return false;
        }
        return true;
    }

    /**
     * These blocks are refused as grip, floor or body space.
     */
    private boolean hazard(BlockPos pos) {
        BlockState state = soldier.level().getBlockState(pos); Block block = state.getBlock();
        return block instanceof BaseFireBlock
            || state.is(Blocks.CACTUS)
            || state.is(Blocks.MAGMA_BLOCK)
            || state.is(Blocks.POWDER_SNOW)
            || state.is(Blocks.SWEET_BERRY_BUSH)
            || state.is(Blocks.WITHER_ROSE)
            || CampfireBlock.isLitCampfire(state);
    }
}
