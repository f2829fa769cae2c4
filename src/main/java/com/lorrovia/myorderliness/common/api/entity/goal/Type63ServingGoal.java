/*
 * A mob goal that drives a rocket soldier through a phase machine while the soldier holds Type63
 * authorization. tick dispatches on the phase field. In IDLE it either takes a pending load
 * request or walks in a single-file chain behind the commander; every other phase runs through
 * tickLoading, and each branch sets the phase for the next tick. A loading run walks to a block,
 * places and opens a container block, and fills the nearest vehicle with rockets from the
 * soldier's inventory and hands. It then stands by to aim and fire, and when the vehicle runs dry
 * it restocks from nearby block containers or turns the vehicle into a container item.
 * Unrecoverable failures go to DONE, which revokes authorization so canContinueToUse ends the
 * goal, while timeouts and recoveries go back to IDLE with authorization kept.
 */
package com.lorrovia.myorderliness.common.api.entity.goal;

import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.entity.vehicle.Type63Entity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleVecUtils;
import com.atsuishio.superbwarfare.init.ModBlocks;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.atsuishio.superbwarfare.item.projectile.MediumRocketItem;
import com.atsuishio.superbwarfare.tools.TrajectoryCalculator;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Type63 火箭兵跟随与补弹 AI。
 *
 * 职责:
 * 1. 收到请求后前往指定位置放置并打开集装箱。
 * 2. 补弹(从背包找火箭)。
 * 3. 跟随指挥官(链式队列)。
 * 4. 发射(火控计算),弹尽后从附近容器补充火箭。
 */
public class Type63ServingGoal extends Goal {

    /**
     * Distance in blocks behind the follow target at which the soldier tries to stand.
     */
    private static final double FOLLOW_DIST = 2.0;
    /**
     * Squared tolerance of 1.8 blocks (1.8 * 1.8 = 3.24): a follower closer than this to its spot
     * stops and only looks at its target.
     */
    private static final double CHAIN_DIST_SQ = 3.24;
    /**
     * Ticks between chain-order recomputations in tickFollow.
     */
    private static final int RECALC_INTERVAL = 40;
    /**
     * Squared horizontal arrival radius of one block, used for the loading position and for the
     * standby spot.
     */
    private static final double ARRIVAL_DIST_SQ = 1.0;
    private static final double MOVE_SPEED = 1.8;
    /**
     * Counted only in STAND_BY and reset after each shot that leaves rockets, so this bounds the
     * idle time since entering standby or since the last shot.
     */
    private static final int STANDBY_TIMEOUT_TICKS = 1200;
    /**
     * Counts only ticks in which navigation reports done while the soldier is still two or more
     * blocks from the loading position.
     */
    private static final int MOVE_STUCK_TIMEOUT_TICKS = 60;
    /**
     * Half-width of the cube scanned for rocket containers; 48 gives 97 * 97 * 97 = 912,673 block
     * positions per scan.
     */
    private static final int CONTAINER_SEARCH_RADIUS = 48;

    /**
     * Owning entity; every inventory access, navigation call, request flag and commander lookup
     * goes through it.
     */
    private final RocketEntity soldier;

    /**
     * IDLE and DONE are the only phases that isLoading treats as not loading; all others are
     * handled inside tickLoading.
     */
    public enum LoadingPhase {
        IDLE, MOVE_TO_POSITION, PLACE_CONTAINER, OPEN_CONTAINER, WAIT_OPEN,
        FIND_ROCKETS, MOVE_TO_VEHICLE, LOAD_ROCKETS, STAND_BY, FIRING,
        SEARCH_CONTAINER, MOVE_TO_CONTAINER, EXTRACT_ROCKETS, DONE
    }

    /**
     * Survives stop and start, so an interrupted run resumes where it left off unless start resets
     * it.
     */
    private LoadingPhase phase = LoadingPhase.IDLE;
    /**
     * Block the soldier walks to before placing the container; set only by startLoading.
     */
    private BlockPos loadingTargetPos;
    /**
     * Where the container was placed. findTargetVehicle searches around it, and
     * recoverVehicleToContainer removes the block here.
     */
    private BlockPos placedContainerPos;
    /**
     * Nearest vehicle to the placed container; it is what gets loaded, and after restocking it is
     * preferred over standbyVehicle.
     */
    private VehicleEntity targetVehicle;
    /**
     * Countdown of ticks for the container-opening wait.
     */
    private int waitTimer;
    /**
     * Consecutive failed placement ticks; the tenth failure ends the run in DONE.
     */
    private int placeRetryTimer = 0;
    /**
     * Position in the follow chain, where 0 follows the commander directly; -1 together with a
     * null cachedFollowTarget means there is no target yet.
     */
    private int followIndex = -1;
    private int recalcTimer = 0;
    /**
     * Vehicle the soldier waits beside and fires; kept separate from targetVehicle so restocking
     * can return to whichever of the two is still alive.
     */
    @Nullable private VehicleEntity standbyVehicle;
    /**
     * Makes the ready message go out once per entry into STAND_BY from loading, not once per shot.
     */
    private boolean standbyMessageSent = false;
    @Nullable private LivingEntity cachedFollowTarget;
    /**
     * Reset each tick that navigation is still running, so only a stall of 60 consecutive stuck
     * ticks aborts.
     */
    private int moveToStuckTimer = 0;
    private int standbyTimeout = 0;
    /**
     * Rocket container chosen by SEARCH_CONTAINER and used by MOVE_TO_CONTAINER and
     * EXTRACT_ROCKETS.
     */
    @Nullable private BlockPos targetContainerPos;

    public Type63ServingGoal(RocketEntity soldier) {
        this.soldier = soldier;
        // Claiming MOVE and LOOK keeps the goal selector from running other goals that need the
        // same controls at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Authorization alone starts the goal, whether the soldier will follow or load.
        return soldier.isType63Authorized();
    }

    @Override
    public boolean canContinueToUse() {
        // DONE makes the goal stop even while authorization is still held; transitionToDone also
        // clears authorization.
        return soldier.isType63Authorized() && this.phase != LoadingPhase.DONE;
    }

    @Override
    public void start() {
        // A finished run restarts from scratch, and an interrupted run resumes its phase unless
        // the vehicle it was attending has died. A run whose standbyVehicle is still null always
        // resumes.
        if (this.phase == LoadingPhase.DONE) {
            clearCachedState();
            this.phase = LoadingPhase.IDLE;
        } else if (this.phase != LoadingPhase.IDLE) {
            if (standbyVehicle != null && !standbyVehicle.isAlive()) {
                clearCachedState();
                this.phase = LoadingPhase.IDLE;
            }
        }
    }

    @Override
    public void stop() {
        // Only halts movement; phase and targets are kept so start can resume them.
        soldier.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Load requests are taken only in IDLE, so a request made during a run waits until the run
        // returns to IDLE. While the soldier awaits a position it neither loads nor follows.
        if (this.phase == LoadingPhase.IDLE) {
            BlockPos pending = soldier.consumeLoadRequest();
            if (pending != null) {
                startLoading(pending);
            } else if (!soldier.isAwaitingPosition()) {
                tickFollow();
            }
        } else {
            tickLoading();
        }
    }

    // ========== 跟随移动 ==========

    private void tickFollow() {
        // Runs the chain recalculation on the first call as well, because recalcTimer starts at 0
        // and the pre-decrement makes it negative.
        if (--recalcTimer <= 0) {
            recalcTimer = RECALC_INTERVAL;
            recalcChainPosition();
        }
        if (followIndex < 0 || cachedFollowTarget == null) return;
        // A dead target forces an immediate recalculation, so the soldier moves up to the next one
        // in the chain within the same tick.
        if (!cachedFollowTarget.isAlive()) {
            recalcTimer = 0;
            recalcChainPosition();
            if (followIndex < 0 || cachedFollowTarget == null || !cachedFollowTarget.isAlive()) return;
        }

        // In Minecraft yaw the facing direction is (-sin, cos), so this is the point FOLLOW_DIST
        // blocks behind the target, against its facing. At yaw 0 it is (x, z - 2).
        double yaw = Math.toRadians(cachedFollowTarget.getYRot());
        double behindX = cachedFollowTarget.getX() + Math.sin(yaw) * FOLLOW_DIST;
        double behindZ = cachedFollowTarget.getZ() - Math.cos(yaw) * FOLLOW_DIST;
        double distSq = soldier.distanceToSqr(behindX, cachedFollowTarget.getY(), behindZ);

        // Beyond 1.8 blocks from the spot behind the target the path is requested again each tick;
        // inside it the soldier stands and faces the target.
        if (distSq > CHAIN_DIST_SQ) {
            soldier.getNavigation().moveTo(behindX, cachedFollowTarget.getY(), behindZ, MOVE_SPEED);
        } else {
            soldier.getNavigation().stop();
            soldier.getLookControl().setLookAt(cachedFollowTarget, 30.0f, 30.0f);
        }
    }

    private void recalcChainPosition() {
        Level level = soldier.level();
        // On the client, or with no commander set, the soldier treats itself as the chain head.
        if (level == null || level.isClientSide || soldier.getCommanderUuid() == null) {
            followIndex = 0;
            cachedFollowTarget = soldier.getCommander(level);
            return;
        }
        // Finds living, authorized soldiers within 64 blocks that share this soldier's commander
        // UUID; this soldier normally matches its own filter and appears in the list.
        AABB box = soldier.getBoundingBox().inflate(64.0);
        List<RocketEntity> all = level.getEntitiesOfClass(RocketEntity.class, box,
                s -> s.isAlive() && s.isType63Authorized()
                        && soldier.getCommanderUuid().equals(s.getCommanderUuid()));
        // Sorting by UUID gives every soldier the same order. With soldiers A, B and C sorted in
        // that order, A follows the commander, B follows A and C follows B.
        all.sort(Comparator.comparing(Entity::getUUID));
        int idx = all.indexOf(soldier);
        // indexOf returns -1 when this soldier is not in the list; clamping to 0 then makes it
        // follow the commander directly.
        followIndex = Math.max(0, idx);
        if (followIndex == 0) {
            cachedFollowTarget = soldier.getCommander(level);
        } else {
            cachedFollowTarget = all.get(idx - 1);
        }
    }

    // ========== 补弹 / 发射阶段 ==========

    private void tickLoading() {
        switch (this.phase) {
            // Arrival uses horizontal distance to the block centre, so the height difference is
            // ignored. For example, dx = 1.5 and dz = 0 gives 2.25: that is not yet within 1.0,
            // but it counts as arrived once navigation finishes, since it is under 4.0.
            case MOVE_TO_POSITION -> {
                if (loadingTargetPos == null) { transitionToDone(); return; }
                double dx = soldier.getX() - (loadingTargetPos.getX() + 0.5);
                double dz = soldier.getZ() - (loadingTargetPos.getZ() + 0.5);
                double horizontalDistSq = dx * dx + dz * dz;
                if (horizontalDistSq < ARRIVAL_DIST_SQ) {
                    soldier.getNavigation().stop();
                    this.phase = LoadingPhase.PLACE_CONTAINER;
                    moveToStuckTimer = 0;
                    return;
                }
                soldier.getNavigation().moveTo(loadingTargetPos.getX() + 0.5, loadingTargetPos.getY(), loadingTargetPos.getZ() + 0.5, MOVE_SPEED);
                if (soldier.getNavigation().isDone()) {
                    // Navigation ending within two blocks counts as arrival. Otherwise the stuck
                    // counter grows, and after 60 such ticks the commander gets a no-path message
                    // and the run ends in DONE.
                    if (horizontalDistSq < 4.0) { this.phase = LoadingPhase.PLACE_CONTAINER; moveToStuckTimer = 0; }
                    else { moveToStuckTimer++; if (moveToStuckTimer > MOVE_STUCK_TIMEOUT_TICKS) { soldier.getNavigation().stop(); Player cmd = soldier.getCommander(soldier.level()); if (cmd != null) cmd.displayClientMessage(Component.translatable("message.myorderliness.loading.nopath"), true); transitionToDone(); } }
                } else { moveToStuckTimer = 0; }
            }
            case PLACE_CONTAINER -> {
                soldier.getNavigation().stop();
                // findContainerSlot may move a held container into the inventory. If it returns
                // -1, a container still in the main hand is placed from there directly.
                int containerSlot = findContainerSlot();
                ItemStack containerStack;
                boolean fromMainHand = false;
                if (containerSlot >= 0) { containerStack = soldier.getInventory().getItem(containerSlot); }
                else { Item containerItem = ModBlocks.CONTAINER.get().asItem(); if (!soldier.getMainHandItem().is(containerItem)) { placeRetryTimer++; if (placeRetryTimer < 10) return; transitionToDone(); return; } containerStack = soldier.getMainHandItem(); fromMainHand = true; }
                // Each failure path waits a tick and retries; only ten failed ticks in a row abort
                // the run.
                if (containerStack.isEmpty()) { placeRetryTimer++; if (placeRetryTimer < 10) return; transitionToDone(); return; }
                BlockPos placePos = findPlacementPosition();
                if (placePos == null) { placeRetryTimer++; if (placeRetryTimer < 10) return; transitionToDone(); return; }
                Level level = soldier.level();
                // Block changes happen only on the server. The stack's block-entity tag is copied
                // into the new block with no player given, and one item is consumed; the main hand
                // is cleared only when its stack is used up.
                if (!level.isClientSide) { level.setBlockAndUpdate(placePos, ModBlocks.CONTAINER.get().defaultBlockState()); BlockItem.updateCustomBlockEntityTag(level, null, placePos, containerStack); containerStack.shrink(1); if (containerStack.getCount() <= 0 && fromMainHand) soldier.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); }
                placedContainerPos = placePos; this.phase = LoadingPhase.OPEN_CONTAINER; placeRetryTimer = 0;
            }
            case OPEN_CONTAINER -> {
                if (placedContainerPos == null) { transitionToDone(); return; }
                // Opening is skipped if the block there is no longer a ContainerBlock; in either
                // case the run waits 25 ticks before looking for a vehicle.
                if (!soldier.level().isClientSide) { BlockState state = soldier.level().getBlockState(placedContainerPos); if (state.getBlock() instanceof ContainerBlock) soldier.level().setBlockAndUpdate(placedContainerPos, state.setValue(ContainerBlock.OPENED, true)); }
                waitTimer = 25; this.phase = LoadingPhase.WAIT_OPEN;
            }
            case WAIT_OPEN -> { waitTimer--; if (waitTimer <= 0) this.phase = LoadingPhase.FIND_ROCKETS; }
            case FIND_ROCKETS -> {
                // Rockets are searched for in inventory slots first, then the main hand, then the
                // off hand, the same order loadRocketsIntoVehicle uses.
                findTargetVehicle();
                if (targetVehicle == null) { transitionToDone(); return; }
                boolean hasRockets = false;
                for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) { if (soldier.getInventory().getItem(i).getItem() instanceof MediumRocketItem) { hasRockets = true; break; } }
                if (!hasRockets && soldier.getMainHandItem().getItem() instanceof MediumRocketItem) hasRockets = true;
                if (!hasRockets && soldier.getOffhandItem().getItem() instanceof MediumRocketItem) hasRockets = true;
                // Without carried rockets, a vehicle that is already loaded goes straight to
                // standby; otherwise the soldier goes looking for rocket containers.
                if (!hasRockets) { if (vehicleHasRockets(targetVehicle)) { standbyVehicle = targetVehicle; standbyMessageSent = false; standbyTimeout = 0; this.phase = LoadingPhase.STAND_BY; return; } this.phase = LoadingPhase.SEARCH_CONTAINER; return; }
                this.phase = LoadingPhase.MOVE_TO_VEHICLE;
            }
            case MOVE_TO_VEHICLE -> {
                if (targetVehicle == null || !targetVehicle.isAlive()) { transitionToDone(); return; }
                // The path is requested again each tick and has no stuck timeout; loading starts
                // within two blocks (4.0 squared).
                soldier.getNavigation().moveTo(targetVehicle, MOVE_SPEED);
                double distSq = soldier.distanceToSqr(targetVehicle);
                if (distSq < 4.0) this.phase = LoadingPhase.LOAD_ROCKETS;
            }
            case LOAD_ROCKETS -> {
                if (targetVehicle == null || !targetVehicle.isAlive()) { transitionToDone(); return; }
                // Standby follows even if no slot was filled, so a vehicle with no empty slots is
                // simply attended.
                loadRocketsIntoVehicle();
                standbyVehicle = targetVehicle; standbyMessageSent = false; standbyTimeout = 0; this.phase = LoadingPhase.STAND_BY;
            }
            case STAND_BY -> {
                if (standbyVehicle == null || !standbyVehicle.isAlive()) { transitionToDone(); return; }
                standbyTimeout++;
                // A standby timeout returns to IDLE rather than DONE, so the soldier keeps
                // authorization and resumes following.
                if (standbyTimeout > STANDBY_TIMEOUT_TICKS) { soldier.getNavigation().stop(); Player cmd = soldier.getCommander(soldier.level()); if (cmd != null) cmd.displayClientMessage(Component.translatable("message.myorderliness.standby.timeout"), true); transitionToIdle(); return; }
                double yaw = Math.toRadians(standbyVehicle.getYRot());
                // Standby spot lies 3 blocks to the side of the vehicle, perpendicular to its
                // facing; at yaw 0 it is (x - 3, z).
                double sideX = standbyVehicle.getX() - Math.cos(yaw) * 3.0;
                double sideZ = standbyVehicle.getZ() - Math.sin(yaw) * 3.0;
                double distSq = soldier.distanceToSqr(sideX, standbyVehicle.getY(), sideZ);
                if (distSq > ARRIVAL_DIST_SQ) soldier.getNavigation().moveTo(sideX, standbyVehicle.getY(), sideZ, MOVE_SPEED);
                else { soldier.getNavigation().stop(); soldier.getLookControl().setLookAt(standbyVehicle, 30.0f, 30.0f); }
                if (!standbyMessageSent) { standbyMessageSent = true; Player cmd = soldier.getCommander(soldier.level()); if (cmd != null) cmd.displayClientMessage(Component.translatable("message.myorderliness.standby.ready"), true); }
                // Auto-fire moves to FIRING on every standby tick, and FIRING returns to standby
                // after each shot, so a shot is attempted every second tick. A non-Type63 vehicle
                // is not aimed, and its FIRING fails into SEARCH_CONTAINER.
                if (soldier.isType63AutoFire() || soldier.consumeFireRequest()) {
                    if (standbyVehicle instanceof Type63Entity type63) aimAtTarget(type63);
                    this.phase = LoadingPhase.FIRING;
                }
            }
            case FIRING -> {
                if (standbyVehicle == null || !standbyVehicle.isAlive()) { transitionToDone(); return; }
                boolean fired = fireOneRocket();
                // A failed shot and the last rocket both lead to restocking; a shot that leaves
                // rockets restarts the standby timeout.
                if (fired) { boolean hasMore = hasRocketsRemaining(); if (!hasMore) { this.phase = LoadingPhase.SEARCH_CONTAINER; } else { standbyTimeout = 0; this.phase = LoadingPhase.STAND_BY; } }
                else { this.phase = LoadingPhase.SEARCH_CONTAINER; }
            }
            case SEARCH_CONTAINER -> {
                // If no container with rockets is found, the vehicle is packed into a container
                // item, the placed container block is removed and the soldier returns to IDLE.
                BlockPos pos = findContainerWithRockets();
                if (pos != null) { targetContainerPos = pos; soldier.getNavigation().stop(); this.phase = LoadingPhase.MOVE_TO_CONTAINER; return; }
                VehicleEntity veh = standbyVehicle != null ? standbyVehicle : targetVehicle;
                if (veh != null && veh.isAlive()) recoverVehicleToContainer(veh);
                transitionToIdle();
            }
            case MOVE_TO_CONTAINER -> {
                if (targetContainerPos == null) { this.phase = LoadingPhase.SEARCH_CONTAINER; return; }
                double dx = soldier.getX() - (targetContainerPos.getX() + 0.5);
                double dz = soldier.getZ() - (targetContainerPos.getZ() + 0.5);
                // Reaching within two blocks horizontally starts extraction; a path that ends
                // short sends the soldier back to search, which may pick the same container again.
                if (dx * dx + dz * dz < 4.0) { soldier.getNavigation().stop(); this.phase = LoadingPhase.EXTRACT_ROCKETS; return; }
                soldier.getNavigation().moveTo(targetContainerPos.getX() + 0.5, targetContainerPos.getY(), targetContainerPos.getZ() + 0.5, MOVE_SPEED);
                if (soldier.getNavigation().isDone()) this.phase = LoadingPhase.SEARCH_CONTAINER;
            }
            case EXTRACT_ROCKETS -> {
                if (targetContainerPos == null) { this.phase = LoadingPhase.SEARCH_CONTAINER; return; }
                Level world = soldier.level();
                BlockEntity be = world.getBlockEntity(targetContainerPos);
                if (!(be instanceof Container container)) { this.phase = LoadingPhase.SEARCH_CONTAINER; return; }
                boolean hasSpace = false;
                // At least one empty inventory slot is required before anything is taken; with
                // none the vehicle is packed up and the run ends in IDLE.
                for (int j = 0; j < soldier.getInventory().getContainerSize(); j++) { if (soldier.getInventory().getItem(j).isEmpty()) { hasSpace = true; break; } }
                if (!hasSpace) { VehicleEntity veh = standbyVehicle != null ? standbyVehicle : targetVehicle; if (veh != null && veh.isAlive()) recoverVehicleToContainer(veh); transitionToIdle(); return; }
                boolean extracted = false;
                for (int j = 0; j < soldier.getInventory().getContainerSize(); j++) {
                    ItemStack invStack = soldier.getInventory().getItem(j);
                    // Each empty slot takes one whole rocket stack from the container, and zeroing
                    // the source keeps the next empty slot from taking the same stack. A partial
                    // rocket stack is topped up from all container stacks: a stack of 10 with a
                    // maximum of 16 has space for 6, so container stacks of 4 and 5 give 4 and 2,
                    // leaving 3 behind.
                    if (invStack.isEmpty()) { for (int i = 0; i < container.getContainerSize(); i++) { ItemStack slotStack = container.getItem(i); if (slotStack.getItem() instanceof MediumRocketItem) { soldier.getInventory().setItem(j, slotStack.copy()); slotStack.setCount(0); extracted = true; break; } } }
                    else if (invStack.getItem() instanceof MediumRocketItem && invStack.getCount() < invStack.getMaxStackSize()) {
                        int space = invStack.getMaxStackSize() - invStack.getCount();
                        for (int i = 0; i < container.getContainerSize() && space > 0; i++) { ItemStack slotStack = container.getItem(i); if (slotStack.getItem() instanceof MediumRocketItem) { int transfer = Math.min(space, slotStack.getCount()); invStack.grow(transfer); slotStack.shrink(transfer); space -= transfer; extracted = true; } }
                    }
                }
                // Marks the container block entity as changed so the removed items are saved.
                if (extracted) container.setChanged();
                // The loaded vehicle is preferred over the standby one, and whichever is alive
                // becomes targetVehicle for the next load.
                VehicleEntity veh = targetVehicle != null && targetVehicle.isAlive() ? targetVehicle : (standbyVehicle != null && standbyVehicle.isAlive() ? standbyVehicle : null);
                if (veh != null) { targetVehicle = veh; if (soldier.distanceToSqr(veh) < 4.0) this.phase = LoadingPhase.LOAD_ROCKETS; else this.phase = LoadingPhase.MOVE_TO_VEHICLE; return; }
                transitionToIdle();
            }
            case DONE -> {
                // Repeats the teardown done by transitionToDone if a tick runs while the phase is
                // already DONE.
                soldier.setType63Authorized(false);
                soldier.getNavigation().stop();
                clearCachedState();
            }
            default -> {}
        }
    }

    // ========== 补弹 ==========

    private void loadRocketsIntoVehicle() {
        // Each empty vehicle slot gets one rocket, taken from the first rocket stack in the
        // inventory, else the main hand, else the off hand. Filling stops at the first slot with
        // no source left. For example, 3 empty slots and 2 inventory rockets fill two slots from
        // the inventory and the third from a hand if one holds rockets.
        if (targetVehicle == null) return;
        for (int slot = 0; slot < targetVehicle.getContainerSize(); slot++) {
            if (!targetVehicle.getItem(slot).isEmpty()) continue;
            // 在背包+手持中查找火箭
            ItemStack found = null;
            for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
                ItemStack stack = soldier.getInventory().getItem(i);
                if (stack.getItem() instanceof MediumRocketItem) { found = stack; break; }
            }
            if (found == null) {
                ItemStack mainHand = soldier.getMainHandItem();
                if (mainHand.getItem() instanceof MediumRocketItem) found = mainHand;
            }
            if (found == null) {
                ItemStack offHand = soldier.getOffhandItem();
                if (offHand.getItem() instanceof MediumRocketItem) found = offHand;
            }
            if (found == null) break;
            // The single-item copy is made before shrinking the source, so shrinking it cannot
            // affect what is loaded.
            ItemStack loadStack = found.copyWithCount(1);
            found.shrink(1);
            targetVehicle.setItem(slot, loadStack);
        }
    }

    private boolean fireOneRocket() {
        if (!(standbyVehicle instanceof Type63Entity type63)) return false;
        // Only slots that have both a container index and a barrel entry are tried, and slots with
        // a null barrel are skipped.
        int maxSlots = Math.min(type63.getContainerSize(), type63.getBarrelObbs().size());
        for (int slot = 0; slot < maxSlots; slot++) {
            if (type63.getBarrelObbs().get(slot) == null) continue;
            ItemStack stack = type63.getItem(slot);
            if (stack.isEmpty() || !(stack.getItem() instanceof MediumRocketItem)) continue;
            int countBefore = stack.getCount();
            Player commander = soldier.getCommander(soldier.level());
            // The commander, possibly null, is passed as the shooter.
            type63.shoot(commander, slot);
            ItemStack afterStack = type63.getItem(slot);
            // If shoot left the slot count unchanged, one rocket is removed here so the slot does
            // not keep its full count after firing.
            if (!afterStack.isEmpty() && afterStack.getCount() == countBefore) {
                afterStack.shrink(1);
                if (afterStack.getCount() <= 0) type63.setItem(slot, ItemStack.EMPTY);
            }
            // Returns after the first slot holding rockets, so exactly one shot is attempted per
            // call.
            return true;
        }
        return false;
    }

    // ========== 火控计算 ==========

    private void aimAtTarget(Type63Entity type63) {
        // Leaves the vehicle untouched when no firing target is set or the target is within 0.01
        // blocks horizontally.
        BlockPos targetPos = soldier.getFiringTargetPos();
        if (targetPos == null) return;

        double dx = targetPos.getX() - type63.getX();
        double dz = targetPos.getZ() - type63.getZ();
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDist < 0.01) return;

        // Converts the mathematical angle to Minecraft yaw. A target due +z gives atan2 = 90 and
        // yaw 0, and a target due +x gives yaw -90, whose facing (-sin, cos) is (1, 0).
        float absYaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;

        Vec3 start = type63.getShootPos(1.0f);
        // Aims at the point one block below the stored target position.
        Vec3 target = new Vec3(targetPos.getX(), targetPos.getY() - 1, targetPos.getZ());
        Vec3 launchVector = TrajectoryCalculator.calculateLaunchVector(
                start, target, type63.getProjectileVelocity("Main"),
                type63.getProjectileGravity("Main"), soldier.isFiringDepressed());

        float pitch;
        // With a ballistic solution the pitch comes from the launch vector. Otherwise it falls
        // back to the straight-line angle from the vehicle's eye height.
        if (launchVector != null) {
            pitch = (float) -VehicleVecUtils.getXRotFromVector(launchVector);
        } else {
            double dy = targetPos.getY() - type63.getEyeY();
            pitch = (float) -(Math.atan2(dy, horizontalDist) * (180.0 / Math.PI));
        }

        type63.setYRot(absYaw);
        // The whole vehicle is turned to the yaw, and the body and turret yaw values are zeroed so
        // the turret points straight ahead along it.
        type63.getEntityData().set(Type63Entity.BODY_YAW, 0.0f);
        type63.setTurretYRot(0.0f);
        type63.getEntityData().set(Type63Entity.TARGET_YAW, 0.0f);
        type63.setTurretXRot(pitch);
        type63.getEntityData().set(Type63Entity.TARGET_PITCH, pitch);
    }

    private boolean hasRocketsRemaining() {
        // Same check as vehicleHasRockets, applied to the standby vehicle; false when there is
        // none.
        if (standbyVehicle == null) return false;
        for (int i = 0; i < standbyVehicle.getContainerSize(); i++) {
            ItemStack stack = standbyVehicle.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof MediumRocketItem) return true;
        }
        return false;
    }

    // ========== 查找 ==========

    private void findTargetVehicle() {
        // Without a placed container, targetVehicle is left as it was. Otherwise it becomes the
        // nearest living vehicle within 10 blocks of the container, or null if there is none.
        if (placedContainerPos == null) return;
        AABB search = new AABB(placedContainerPos).inflate(10.0);
        List<VehicleEntity> vehicles = soldier.level().getEntitiesOfClass(VehicleEntity.class, search, Entity::isAlive);
        VehicleEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (VehicleEntity v : vehicles) {
            double d = v.distanceToSqr(placedContainerPos.getX(), placedContainerPos.getY(), placedContainerPos.getZ());
            if (d < nearestDistSq) { nearestDistSq = d; nearest = v; }
        }
        targetVehicle = nearest;
    }

    private boolean vehicleHasRockets(VehicleEntity vehicle) {
        for (int i = 0; i < vehicle.getContainerSize(); i++) {
            ItemStack stack = vehicle.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof MediumRocketItem) return true;
        }
        return false;
    }

    private int findContainerSlot() {
        // Returns the first inventory slot holding a container. A container held in the main hand,
        // then in the off hand, is moved into the first empty slot and that slot is returned.
        // Returns -1 when there is no container or no free slot.
        Item containerItem = ModBlocks.CONTAINER.get().asItem();
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            if (soldier.getInventory().getItem(i).is(containerItem)) return i;
        }
        if (soldier.getMainHandItem().is(containerItem)) {
            for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
                if (soldier.getInventory().getItem(i).isEmpty()) {
                    soldier.getInventory().setItem(i, soldier.getMainHandItem());
                    soldier.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    return i;
                }
            }
        }
        if (soldier.getOffhandItem().is(containerItem)) {
            for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
                if (soldier.getInventory().getItem(i).isEmpty()) {
                    soldier.getInventory().setItem(i, soldier.getOffhandItem());
                    soldier.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    return i;
                }
            }
        }
        return -1;
    }

    @Nullable
    private BlockPos findPlacementPosition() {
        // Tries air spots above a solid block in widening order: the 8 neighbours at foot level,
        // then the 16 blocks of the outer 5x5 ring, then the 8 neighbours one block up. As a last
        // resort it uses the block above the soldier's head if that block is replaceable.
        BlockPos soldierPos = soldier.blockPosition();
        Level level = soldier.level();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                cursor.set(soldierPos.getX() + dx, soldierPos.getY(), soldierPos.getZ() + dz);
                if (level.getBlockState(cursor).isAir() && level.getBlockState(cursor.below()).isSolid()) return cursor.immutable();
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue;
                cursor.set(soldierPos.getX() + dx, soldierPos.getY(), soldierPos.getZ() + dz);
                if (level.getBlockState(cursor).isAir() && level.getBlockState(cursor.below()).isSolid()) return cursor.immutable();
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                cursor.set(soldierPos.getX() + dx, soldierPos.getY() + 1, soldierPos.getZ() + dz);
                if (level.getBlockState(cursor).isAir() && level.getBlockState(cursor.below()).isSolid()) return cursor.immutable();
            }
        }
        if (level.getBlockState(soldierPos.above()).canBeReplaced()) return soldierPos.above();
        return null;
    }

    @Nullable
    private BlockPos findContainerWithRockets() {
        // Returns the closest block entity that is a Container and holds at least one rocket, by
        // squared distance from the soldier; on ties the first one scanned wins.
        Level level = soldier.level();
        if (level == null) return null;
        BlockPos center = soldier.blockPosition();
        int r = CONTAINER_SEARCH_RADIUS;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockEntity be = level.getBlockEntity(cursor);
                    if (!(be instanceof Container container)) continue;
                    for (int i = 0; i < container.getContainerSize(); i++) {
                        if (container.getItem(i).getItem() instanceof MediumRocketItem) {
                            double d = cursor.distSqr(center);
                            if (d < bestDistSq) { bestDistSq = d; best = cursor.immutable(); }
                            // One rocket slot is enough to qualify a container, so the rest of its
                            // slots are not checked.
                            break;
                        }
                    }
                }
            }
        }
        return best;
    }

    private void recoverVehicleToContainer(@Nullable VehicleEntity vehicle) {
        Level level = soldier.level();
        // Works only on the server and only when a container was placed by this run; otherwise the
        // vehicle is left in the world.
        if (level.isClientSide || placedContainerPos == null) return;
        ItemStack containerStack = null;
        // The vehicle becomes a container item before it is discarded. The placed container block
        // is removed even when there is no live vehicle.
        if (vehicle != null && vehicle.isAlive()) { containerStack = ContainerBlockItem.createInstance(vehicle); vehicle.discard(); }
        level.removeBlock(placedContainerPos, false);
        if (containerStack != null) {
            boolean added = false;
            for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
                // The item goes into the first empty inventory slot, or is dropped at the
                // soldier's feet if none is free.
                if (soldier.getInventory().getItem(i).isEmpty()) { soldier.getInventory().setItem(i, containerStack); added = true; break; }
            }
            if (!added) Containers.dropItemStack(level, soldier.getX(), soldier.getY(), soldier.getZ(), containerStack);
        }
    }

    // ========== 状态管理 ==========

    private void clearCachedState() {
        // Also clears the awaiting-position flag so following resumes. followIndex -1 and
        // recalcTimer 0 force a chain recalculation on the next follow tick.
        soldier.setAwaitingPosition(false);
        loadingTargetPos = null; targetVehicle = null; placedContainerPos = null;
        waitTimer = 0; placeRetryTimer = 0; moveToStuckTimer = 0; standbyTimeout = 0;
        standbyVehicle = null; standbyMessageSent = false; cachedFollowTarget = null;
        targetContainerPos = null; recalcTimer = 0; followIndex = -1;
    }

    /**
     * Keeps authorization, so the soldier falls back to following.
     */
    private void transitionToIdle() { soldier.getNavigation().stop(); clearCachedState(); this.phase = LoadingPhase.IDLE; }
    /**
     * Revokes authorization, so canContinueToUse fails and the goal stops.
     */
    private void transitionToDone() { soldier.setType63Authorized(false); soldier.getNavigation().stop(); clearCachedState(); this.phase = LoadingPhase.DONE; }

    // ========== 公共接口 ==========

    public void startLoading(BlockPos pos) { this.loadingTargetPos = pos; this.phase = LoadingPhase.MOVE_TO_POSITION; soldier.getNavigation().stop(); }
    /**
     * The value is overwritten at the next chain recalculation in tickFollow.
     */
    public void setFollowIndex(int index) { this.followIndex = index; }
    public boolean isLoading() { return this.phase != LoadingPhase.IDLE && this.phase != LoadingPhase.DONE; }
    public boolean isStandby() { return this.phase == LoadingPhase.STAND_BY; }
    public boolean isDone() { return this.phase == LoadingPhase.DONE; }

    /**
     * Aims the standby vehicle if it is a Type63; otherwise it aims the nearest living Type63
     * within 3 blocks of the soldier's bounding box. Returns false only when no such vehicle
     * exists.
     */
    public boolean aimVehicle() {
        Type63Entity type63;
        if (standbyVehicle instanceof Type63Entity tv) type63 = tv;
        else {
            List<Type63Entity> vehicles = soldier.level().getEntitiesOfClass(Type63Entity.class, soldier.getBoundingBox().inflate(3.0), Entity::isAlive);
            if (vehicles.isEmpty()) return false;
            vehicles.sort(Comparator.comparingDouble(v -> v.distanceToSqr(soldier)));
            type63 = vehicles.getFirst();
        }
        aimAtTarget(type63);
        return true;
    }
}
