/*
 * Runs the robot's melee chase and handles being stuck by rerouting, stepping to the side or
 * kicking through blocks toward a sheltered target. tick decides each turn. It resets state when
 * the target changes, plays out an active kick or sidestep, yields to the brain's own movement,
 * and otherwise runs the parent melee tick and measures stalling. After 8 stalled ticks it checks
 * obstacles at most every 20 ticks. A reachable path wins; a sheltered target behind breakable
 * blocks starts a kick; otherwise a free side lane is tried; failing that, the target is dropped
 * and rejected for 200 ticks. Kick state lives across ticks and is mirrored to the controller
 * through t800$kick.
 */
package com.lorrovia.myorderliness.t800.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;

public final class CombatRobitPursuitGoal extends MeleeAttackGoal {
    /**
     * KICK_TICKS is the whole kick length; IMPACT_TICK is the tick after the kick starts on which
     * the blocks break.
     */
    public static final int KICK_TICKS = 14, IMPACT_TICK = 6;
    private final T800BrainEntity robit;
    private List<BlockPos> breach = List.of();
    /**
     * Game time the current kick began, or -1 when no kick is running.
     */
    private long kick = -1L;
    private boolean impacted;
    private long nextRouteCheck;
    /**
     * stalled counts consecutive ticks with almost no horizontal movement; sideTicks counts down
     * the rest of a sidestep toward sideStep.
     */
    private int stalled, sideTicks;
    private Vec3 previous = Vec3.ZERO, sideStep;
    /**
     * The target this state belongs to; when tick sees a different target, it resets everything.
     */
    private UUID pursued;

    public CombatRobitPursuitGoal(T800BrainEntity robit) {
        super(robit, 1.0, true);
        this.robit = robit;
    }

    /**
     * One check serves start, continuation and every tick: the robot is online, not returning
     * under owner control, and its target is still a valid locked target.
     */
    private boolean valid() {
        return CombatRobitCombat.online(robit)
                && !CombatRobitController.access(robit).t800$ownerControl().returning()
                && CombatRobitCombat.validLockedTarget(robit, robit.getTarget());
    }

    @Override
    public boolean canUse() {
        if (!valid()) {
            return false;
        }
        // The parent's answer is ignored, so the goal starts even when vanilla pathing finds no
        // route.
        super.canUse();
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return valid();
    }

    @Override
    public void start() {
        super.start();
        previous = robit.position();
        sideTicks = stalled = 0;
        nextRouteCheck = 0L;
        kick = -1L;
        breach = List.of();
        pursued = robit.getTarget() == null ? null : robit.getTarget().getUUID();
    }

    @Override
    public void stop() {
        super.stop();
        kick = -1L;
        breach = List.of();
        sideTicks = 0;
        pursued = null;
    }

    /**
     * A block counts as breakable only if its chunk is loaded, its destroy speed is not negative
     * (unbreakable blocks) and the block allows this entity to destroy it.
     */
    public static boolean destructible(T800BrainEntity robit, BlockPos position) {
        if (!robit.level().hasChunkAt(position)) {
            return false;
        }
        BlockState state = robit.level().getBlockState(position);
        return state.getDestroySpeed(robit.level(), position) >= 0.0F
                && state.canEntityDestroy(robit.level(), position, robit);
    }

    /**
     * Collects the blocks whose collision boxes overlap the robot's box pushed 0.85 blocks along
     * direction plus side. Shrinking the box and trimming 0.03 off its height keep the floor and
     * ceiling blocks out. Example: direction (1,0,0) with zero side probes just in front.
     */
    public static List<BlockPos> face(T800BrainEntity robit, Vec3 direction, Vec3 side) {
        AABB area = robit.getBoundingBox().move(direction.scale(0.85).add(side)).deflate(0.02);
        ArrayList<BlockPos> result = new ArrayList<>();
        for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(area.minX, area.minY + 0.03, area.minZ),
                BlockPos.containing(area.maxX, area.maxY - 0.03, area.maxZ))) {
            if (!robit.level().hasChunkAt(position)) {
                continue;
            }
            BlockState state = robit.level().getBlockState(position);
            VoxelShape shape = state.getCollisionShape(robit.level(), position);
            if (!shape.isEmpty() && shape.toAabbs().stream()
                    .anyMatch(box -> box.move(position).intersects(area))) {
                result.add(position.immutable());
            }
        }
        return result;
    }

    /**
     * The target is rejected until 200 ticks from now, horizontal motion stops and any kick is
     * cancelled.
     */
    private void abandon() {
        LivingEntity blocked = robit.getTarget();
        if (blocked != null) {
            CombatRobitController.access(robit).t800$rejectTarget(blocked,
                    robit.level().getGameTime() + 200L);
        }
        robit.setTarget(null);
        robit.getNavigation().stop();
        robit.setDeltaMovement(0.0, robit.getDeltaMovement().y, 0.0);
        breach = List.of();
        kick = -1L;
    }

    // A target counts as sheltered if it is covered from above or walled in on at least two sides.
    public static boolean sheltered(T800BrainEntity robit, LivingEntity target) {
        // Rays go 8 blocks up from the eyes and 4 blocks along each of ±x and ±z, so a roof alone,
        // or walls to the east and west, counts.
        Vec3 source = target.getEyePosition();
        if (blocked(robit, source, source.add(0.0, 8.0, 0.0))) {
            return true;
        }
        int hits = 0;
        for (Vec3 offset : new Vec3[]{new Vec3(4.0, 0.0, 0.0), new Vec3(-4.0, 0.0, 0.0),
                new Vec3(0.0, 0.0, 4.0), new Vec3(0.0, 0.0, -4.0)}) {
            if (blocked(robit, source, source.add(offset))) {
                hits++;
            }
        }
        return hits >= 2;
    }

    /**
     * Any block collider along the segment counts as blocked; fluids are ignored.
     */
    private static boolean blocked(T800BrainEntity robit, Vec3 source, Vec3 detectionTarget) {
        return robit.level().clip(new ClipContext(source, detectionTarget, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, robit)).getType() != HitResult.Type.MISS;
    }

    @Override
    public void tick() {
        if (!valid()) {
            return;
        }
        LivingEntity target = robit.getTarget();
        long now = robit.level().getGameTime();
        // On a new target, kick, sidestep and stall state are cleared and navigation stops, so
        // nothing from the old chase carries over.
        if (!target.getUUID().equals(pursued)) {
            pursued = target.getUUID();
            kick = -1L;
            breach = List.of();
            stalled = sideTicks = 0;
            nextRouteCheck = 0L;
            previous = robit.position();
            CombatRobitController.access(robit).t800$kick(-1L);
            robit.getNavigation().stop();
        }
        // During a kick the robot stands still. Blocks break once, at IMPACT_TICK, and the chase
        // resumes at KICK_TICKS.
        if (kick >= 0L) {
            robit.getNavigation().stop();
            robit.setDeltaMovement(0.0, robit.getDeltaMovement().y, 0.0);
            if (!impacted && now - kick >= IMPACT_TICK) {
                impacted = true;
                // Every breach block is checked again first, so that either all of them break or
                // none do.
                if (!EventHooks.canEntityGrief(robit.level(), robit)
                        || breach.stream().anyMatch(position -> !destructible(robit, position))) {
                    abandon();
                    return;
                }
                for (BlockPos position : breach) {
                    BlockState state = robit.level().getBlockState(position);
                    // Every block must pass the destroy-block event before any block is broken.
                    if (!EventHooks.onEntityDestroyBlock(robit, position, state)) {
                        abandon();
                        return;
                    }
                }
                // Base cost plus a per-block cost scaled by hardness.
                long energy = 1_000L;
                for (BlockPos position : breach) {
                    BlockState state = robit.level().getBlockState(position);
                    // Example: two blocks of hardness 1.5 cost 1000 + 750 + 750 = 2500; each
                    // block's share is capped at 3,000,000.
                    energy += (long) Math.min(3_000_000.0, Math.ceil(
                            Math.max(0.0F, state.getDestroySpeed(robit.level(), position)) * 500.0F));
                }
                // Energy is checked before extraction, so a failed check drains nothing.
                if (robit.getEnergyContainer().getEnergy() < energy) {
                    abandon();
                    return;
                }
                robit.getEnergyContainer().extract(energy, Action.EXECUTE, AutomationType.INTERNAL);
                for (BlockPos position : breach) {
                    // Passing true makes the broken blocks drop their items.
                    robit.level().destroyBlock(position, true, robit);
                }
            }
            if (now - kick >= KICK_TICKS) {
                kick = -1L;
                breach = List.of();
                stalled = 0;
                robit.getNavigation().moveTo(target, 1.0);
            }
            return;
        }
        // A sidestep runs its 12 ticks toward a fixed point before pursuit resumes.
        if (sideTicks > 0) {
            sideTicks--;
            robit.getNavigation().moveTo(sideStep.x, sideStep.y, sideStep.z, 1.0);
            return;
        }
        // While the brain drives movement itself, melee and stall tracking are skipped.
        if (CombatRobitController.access(robit).t800$brain().move()) {
            return;
        }
        super.tick();
        double moved = robit.position().subtract(previous).horizontalDistanceSqr();
        previous = robit.position();
        // Moving under 0.05 blocks horizontally (0.0025 squared) counts as a stalled tick.
        stalled = moved < 0.0025 ? stalled + 1 : 0;
        // Obstacle handling starts after 8 stalled ticks and then runs at most once per 20 ticks.
        if (stalled < 8 || now < nextRouteCheck) {
            return;
        }
        nextRouteCheck = now + 20L;
        Vec3 delta = target.position().subtract(robit.position());
        if (delta.horizontalDistanceSqr() < 0.01) {
            return;
        }
        // In water the direction keeps its vertical part, so blocks above or below can be probed;
        // on land it is flattened.
        Vec3 direction = robit.isInWater() ? delta.normalize()
                : new Vec3(delta.x, 0.0, delta.z).normalize();
        List<BlockPos> ahead = face(robit, direction, Vec3.ZERO);
        if (ahead.isEmpty()) {
            // With nothing directly ahead, an idle robot nudges 1.5 blocks forward, and it gives
            // up after more than 160 stalled ticks.
            if (stalled > 160) {
                abandon();
            } else if (robit.getNavigation().isDone()) {
                robit.getNavigation().moveTo(robit.getX() + direction.x * 1.5, robit.getY(),
                        robit.getZ() + direction.z * 1.5, 1.0);
            }
            return;
        }
        robit.getNavigation().stop();
        // A fresh path comes first; blocks are only broken when the target is unreachable.
        Path route = robit.getNavigation().createPath(target, 1);
        if (route != null && route.canReach()) {
            robit.getNavigation().moveTo(route, 1.0);
            return;
        }
        // An unreachable but exposed target is not dug toward; any partial route is still
        // followed.
        if (!sheltered(robit, target)) {
            if (route != null) {
                robit.getNavigation().moveTo(route, 1.0);
            }
            if (stalled > 160) {
                abandon();
            }
            return;
        }
        if (EventHooks.canEntityGrief(robit.level(), robit)
                && ahead.stream().allMatch(position -> destructible(robit, position))) {
            breach = ahead;
            kick = now;
            impacted = false;
            CombatRobitController.access(robit).t800$kick(now);
            // atan2(-x, z) turns the direction into yaw in degrees; for example, (0,0,1) gives 0.
            robit.setYRot((float) (Math.atan2(-direction.x, direction.z) * 180.0 / Math.PI));
            robit.yBodyRot = robit.getYRot();
            robit.yHeadRot = robit.getYRot();
            robit.getNavigation().stop();
            return;
        }
        // right is direction turned 90 degrees horizontally; lanes 1 and 2 blocks to each side are
        // tried in that order.
        Vec3 right = new Vec3(direction.z, 0.0, -direction.x);
        for (double sign : new double[]{1.0, -1.0, 2.0, -2.0}) {
            Vec3 side = right.scale(sign);
            AABB lane = robit.getBoundingBox().move(side);
            // A lane qualifies when the shifted box is free and the face ahead of it is empty or
            // entirely breakable.
            if (robit.level().noCollision(robit, lane)) {
                List<BlockPos> blocks = face(robit, direction, side);
                if (!blocks.isEmpty() && (!EventHooks.canEntityGrief(robit.level(), robit)
                        || !blocks.stream().allMatch(p -> destructible(robit, p)))) {
                    continue;
                }
                sideStep = robit.position().add(side);
                sideTicks = 12;
                robit.getNavigation().moveTo(sideStep.x, sideStep.y, sideStep.z, 1.0);
                return;
            }
        }
        // Neither a breach nor a free lane was found.
        abandon();
    }
}
