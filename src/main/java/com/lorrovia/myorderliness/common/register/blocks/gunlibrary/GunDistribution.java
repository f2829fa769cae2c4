/*
 * Runs queued walk-and-serve jobs that either hand out guns from a gun library block to nearby
 * soldiers or collect the guns they hold back into it. request and requestStore check the block,
 * gather eligible soldiers and call startTask, which sorts them and stores one Task per library
 * position in TASKS. onServerTick then advances each task once per tick: it sends one soldier at a
 * time to a stand cell next to the block, serves that soldier on arrival or gives up on timeout,
 * and moves on. A task ends when the queue is exhausted, stock runs out or the block disappears,
 * and the requester is told through action-bar messages.
 */
package com.lorrovia.myorderliness.common.register.blocks.gunlibrary;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 部下自动配枪 / 收枪：范围内的部下按阵型索引排队，逐个走到枪械库旁的站位格；
 * 领枪时按玩家给出的枪型顺序依次发放，库存发尽即止；收枪时把部下主手的枪收回库存。
 *
 * <p>任务按枪械库方块的 GlobalPos 索引。同一枪械库重发请求时，先释放上一单当前 active 部下的 errand，
 * 再以新任务替换。任务不持久化。
 */
public final class GunDistribution {
    /**
     * Half-width of the search box: AABB(libPos).inflate(64) is a cube reaching 64 blocks past the
     * library block on every axis, not a sphere.
     */
    public static final double RADIUS = 64.0;
    /**
     * 4.0 squared means a soldier counts as arrived within 2 blocks horizontally of the stand
     * cell's center; height is ignored.
     */
    private static final double ARRIVE_SQ = 4.0; // 到达判定：水平距离平方（站格中心）
    private static final int STALE_LIMIT = 80;     // ~4s 无进展 → 视为卡死
    private static final int HARD_LIMIT = 600;     // ~30s 仍未到 → 兜底
    /**
     * After each stock change, players within this distance of the block center get a fresh
     * snapshot; the check compares squared distance against 1024.
     */
    private static final double SNAPSHOT_RANGE = 32.0;

    /**
     * One running task per library, keyed by dimension plus position, so a second request for the
     * same block replaces the first.
     */
    private static final Map<GlobalPos, Task> TASKS = new HashMap<>();

    private GunDistribution() {}

    /** 按给定枪型顺序，把库存中的枪依次发给范围内未持枪的部下；枪发尽即止。 */
    public static void request(@Nullable ServerPlayer player, BlockPos pos, @Nullable List<ResourceLocation> preferredGunOrder) {
        if (player == null || pos == null) {
            return;
        }

        GunLibraryBlockEntity be = GunLibraryOps.beAt(player, pos);
        if (be == null) {
            message(player, "message.myorderliness.gun_library.too_far");
            return;
        }

        // 配枪顺序：去重，仅保留已知且库存中存在的枪型。
        List<ResourceLocation> gunOrder = new ArrayList<>();
        // Deduplicates while keeping the player's order. For example, [A, B, A, C] with C out of
        // stock becomes [A, B].
        if (preferredGunOrder != null) {
            for (ResourceLocation id : preferredGunOrder) {
                if (id == null || gunOrder.contains(id)) {
                    continue;
                }
                if (GunLibraryData.itemById(id) != null && be.count(id) > 0) {
                    gunOrder.add(id);
                }
            }
        }
        if (gunOrder.isEmpty()) {
            message(player, "message.myorderliness.gun_library.give_nothing");
            return;
        }

        ServerLevel world = player.serverLevel();
        // 已持枪者在派送时跳过（见 dispatchNext）。
        List<AbstractSoldier> soldiers = collect(world, pos, false);
        if (soldiers.isEmpty()) {
            message(player, "message.myorderliness.gun_library.give_no_soldier");
            return;
        }

        startTask(world, pos, player, gunOrder, soldiers, false);
    }

    public static void requestStore(@Nullable ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return;
        }
        if (GunLibraryOps.beAt(player, pos) == null) {
            message(player, "message.myorderliness.gun_library.too_far");
            return;
        }

        ServerLevel world = player.serverLevel();
        // 收枪目标 = 已持枪者。
        List<AbstractSoldier> soldiers = collect(world, pos, true);
        if (soldiers.isEmpty()) {
            message(player, "message.myorderliness.gun_library.store_no_soldier");
            return;
        }

        startTask(world, pos, player, List.of(), soldiers, true);
    }

    /** 排序部下并登记任务；同一枪械库已有任务时先释放其 active 部下再替换。 */
    private static void startTask(ServerLevel world, BlockPos pos, ServerPlayer player, List<ResourceLocation> gunOrder,
                                  List<AbstractSoldier> soldiers, boolean store) {
        // 按阵型索引排序，依次服务。
        soldiers.sort(Comparator.comparingInt(GunDistribution::snakeKey));

        // Takes an immutable copy so the stored position and the map key cannot change if the
        // caller passed a mutable position.
        BlockPos libPos = pos.immutable();
        GlobalPos key = GlobalPos.of(world.dimension(), libPos);

        // 同一枪械库重发：丢弃上一单未完成的队列，但先释放其 active 部下的 errand。
        Task old = TASKS.get(key);
        // The old soldier's errand has to be cleared before replacement; otherwise that soldier
        // keeps walking to the stand cell with no task left to release it.
        releaseActive(world, old);

        // The stand cell is found once, when the task starts. The queue stores UUIDs, so each
        // soldier is looked up again on every tick.
        TASKS.put(key, new Task(world.dimension(), libPos, findStandPos(world, libPos),
                player.getUUID(), List.copyOf(gunOrder), soldiers.stream().map(Entity::getUUID).toList(), store));

        message(player, store ? "message.myorderliness.gun_library.store_start"
                              : "message.myorderliness.gun_library.give_start", soldiers.size());
    }

    /** 释放任务当前 active 部下的 errand。 */
    private static void releaseActive(ServerLevel world, @Nullable Task task) {
        if (task == null || task.active == null) {
            return;
        }
        AbstractSoldier s = soldierAt(world, task.active);
        if (s != null) {
            s.clearErrand();
        }
    }

    /** 节拍入口：推进所有进行中的任务。 */
    public static void onServerTick(MinecraftServer server) {
        if (TASKS.isEmpty()) {
            return;
        }
        Iterator<Task> it = TASKS.values().iterator();
        while (it.hasNext()) {
            Task task = it.next();
            // An unloaded dimension drops the task without releasing its active soldier or sending
            // feedback.
            ServerLevel world = server.getLevel(task.dimension);
            if (world == null || tickTask(world, task)) {
                it.remove();
            }
        }
    }

    /** 推进单个任务；返回 true 表示该任务已结束应移除。 */
    private static boolean tickTask(ServerLevel world, Task task) {
        GunLibraryBlockEntity be = world.getBlockEntity(task.pos) instanceof GunLibraryBlockEntity b ? b : null;
        if (be == null) {
            // 方块已被拆/替换：释放 active 部下并中止该任务。
            releaseActive(world, task);
            feedback(world, task, task.store ? "message.myorderliness.gun_library.store_abort"
                                             : "message.myorderliness.gun_library.give_abort");
            return true;
        }

        // 1) 当前 active 是否已到达 / 失去资格 / 卡死
        if (task.active != null) {
            AbstractSoldier s = soldierAt(world, task.active);
            // Losing the soldier, death or leaving the formation all count as losing eligibility;
            // the queue moves on without serving this soldier.
            if (s == null || !s.isAlive() || !s.isInFormation()) {
                // 跑丢 / 死亡 / 离队：释放 active，跳到下一个。
                if (s != null) {
                    s.clearErrand();
                }
                clearActive(task);
            } else {
                double distSq = horizontalDistSq(s, task.errPos);
                if (distSq <= ARRIVE_SQ) {
                    // 到达站位：执行该步，然后释放 active，派下一个。
                    serve(world, be, task, s);
                    s.clearErrand();
                    clearActive(task);
                } else if (++task.activeTicks > HARD_LIMIT || stalled(task, distSq)) {
                    // 超时或卡住：放弃该部下，避免整个队列被堵死。
                    s.clearErrand();
                    clearActive(task);
                } else if (!task.errPos.equals(s.getErrandPos())) {
                    s.startErrand(task.errPos);
                }
            }
        }

        // 2) 派下一个，直到派出 / 队尽 / 枪尽
        if (task.active == null) {
            // Runs in the same tick that the previous soldier was released, so the next one is
            // sent without a gap.
            Step step = dispatchNext(world, be, task);
            if (step != Step.DISPATCHED) {
                // OUT_OF_STOCK only comes from hand-out tasks. For store tasks, DONE picks between
                // the store and give finish messages.
                feedback(world, task, step == Step.OUT_OF_STOCK ? "message.myorderliness.gun_library.give_out"
                                                                : task.store ? "message.myorderliness.gun_library.store_done"
                                                                             : "message.myorderliness.gun_library.give_done");
                return true;
            }
        }
        return false;
    }

    private enum Step { DISPATCHED, DONE, OUT_OF_STOCK }

    /** 取下一个可服务部下并派其走向站位；无可派返回 DONE，领枪时库存发尽返回 OUT_OF_STOCK。 */
    private static Step dispatchNext(ServerLevel world, GunLibraryBlockEntity be, Task task) {
        // The gun found here only tests whether any stock is left. The gun actually handed out is
        // picked again by giveTo on arrival, from the stock at that moment.
        ResourceLocation gun;
        while (task.queueIndex < task.queue.size()) {
            // The cursor advances before the checks, so a skipped soldier is never looked at again
            // by this task.
            AbstractSoldier s = soldierAt(world, task.queue.get(task.queueIndex++));
            if (s == null || !s.isAlive() || !s.isInFormation()) {
                continue;
            }
            if (task.store) {
                // 收枪只针对已持枪者。
                if (!GunLibraryData.isGunStack(s.getMainHandItem())) {
                    continue;
                }
            } else {
                // 领枪：已持枪者跳过，不换枪。
                if (GunLibraryData.isGunStack(s.getMainHandItem())) {
                    continue;
                }
                gun = pickGun(be, task);
                if (gun == null) {
                    // Ends the whole task even if soldiers remain in the queue.
                    return Step.OUT_OF_STOCK;
                }
            }

            // Resets all progress tracking so the timeout and stall counters apply to this soldier
            // alone.
            task.active = s.getUUID();
            task.activeTicks = 0;
            task.bestDistSq = Double.MAX_VALUE;
            task.staleTicks = 0;
            s.startErrand(task.errPos);
            return Step.DISPATCHED;
        }
        return Step.DONE;
    }

    /** 部下到达后服务一步：领枪或收枪。 */
    private static void serve(ServerLevel world, GunLibraryBlockEntity be, Task task, AbstractSoldier s) {
        // storeFrom and giveTo check again whether the hand is eligible, because the soldier's
        // main hand may have changed while they walked.
        boolean changed = task.store ? storeFrom(s, be) : giveTo(s, be, task);
        if (!changed) {
            return; // 未发生变化：不标脏、不推送快照。
        }
        be.setChanged();
        pushSnapshot(world, task.pos);
    }

    /** 领枪：把当前要发的枪放入部下主手；原主手物品放回其背包，放不下则掉落在脚下。 */
    private static boolean giveTo(AbstractSoldier s, GunLibraryBlockEntity be, Task task) {
        if (GunLibraryData.isGunStack(s.getMainHandItem())) {
            return false; // 已持枪者不领。
        }
        ResourceLocation gun = pickGun(be, task);
        if (gun == null) {
            return false;
        }
        Item item = GunLibraryData.itemById(gun);
        // Fails without any change if the item no longer resolves or the stock dropped to zero in
        // the meantime; the soldier is then released empty-handed.
        if (item == null || !be.remove(gun, 1)) {
            return false;
        }
        // Copies the current main-hand stack before setItemSlot replaces it, so it can still be
        // stowed or dropped.
        ItemStack old = s.getMainHandItem().copy();
        s.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item, 1));
        if (!old.isEmpty() && !addToInventory(s.getInventory(), old)) {
            Containers.dropItemStack(s.level(), s.getX(), s.getY(), s.getZ(), old);
        }
        return true;
    }

    /** 收枪：把部下主手的枪收回库存并清空主手。 */
    private static boolean storeFrom(AbstractSoldier s, GunLibraryBlockEntity be) {
        ItemStack held = s.getMainHandItem();
        if (!GunLibraryData.isGunStack(held)) {
            return false;
        }
        ResourceLocation id = GunLibraryData.idOf(held.getItem());
        if (id == null) {
            return false;
        }
        // Clears the hand before crediting stock, one gun per soldier regardless of the held
        // stack's count.
        s.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        be.add(id, 1);
        return true;
    }

    /** 把物品放入 Container；返回是否全部放入。 */
    private static boolean addToInventory(Container container, ItemStack stack) {
        // The loop stops as soon as the whole stack has been placed.
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack slot = container.getItem(i);
            // An empty slot takes the entire remainder at once, ending the search.
            if (slot.isEmpty()) {
                container.setItem(i, stack.copy());
                stack.setCount(0);
                break;
            }
            // Tops up matching partial stacks first when they come earlier. For example, 10 items
            // against a slot at 60/64 moves 4 and carries 6 on.
            if (ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                int move = Math.min(slot.getMaxStackSize() - slot.getCount(), stack.getCount());
                slot.grow(move);
                stack.shrink(move);
            }
        }
        return stack.isEmpty();
    }

    // —— 共用：收集 / 站位 / 取枪 ——

    /** 范围内可服务部下：存活、在阵型中、非 RECRUIT；store 时仅限主手持枪者。 */
    private static List<AbstractSoldier> collect(ServerLevel world, BlockPos libPos, boolean store) {
        AABB box = new AABB(libPos).inflate(RADIUS);
        // Shown filters are: alive, in formation, not a RECRUIT, and for store tasks holding a
        // gun. dispatchNext rechecks the first two and the held item, but not the soldier type.
        return world.getEntitiesOfClass(AbstractSoldier.class, box, s -> s.isAlive()
                && s.isInFormation()
                && s.getSoldierType() != AbstractSoldier.SoldierType.RECRUIT
                && (!store || GunLibraryData.isGunStack(s.getMainHandItem())));
    }

    /** 方块周围首个可站格（先同层 8 邻，再上一层 8 邻）；找不到则返回方块本格。 */
    private static BlockPos findStandPos(ServerLevel world, BlockPos libPos) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Search order is the same layer first, then one layer up; within a layer dx runs from -1
        // to 1 and dz from -1 to 1, and the block's own column is skipped.
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    probe.set(libPos.getX() + dx, libPos.getY() + dy, libPos.getZ() + dz);
                    if (isStandable(world, probe)) {
                        return probe.immutable();
                    }
                }
            }
        }
        return libPos;
    }

    private static boolean isStandable(ServerLevel world, BlockPos p) {
        // A cell is standable when it has no collision shape itself and the block below it does.
        if (!world.getBlockState(p).getCollisionShape(world, p).isEmpty()) {
            return false;
        }
        return !world.getBlockState(p.below()).getCollisionShape(world, p.below()).isEmpty();
    }

    /** 排序键：阵型索引；负值（未分配阵位）夹到 0。 */
    private static int snakeKey(AbstractSoldier s) {
        // Soldiers with negative indices tie with index 0. List.sort is stable, so tied soldiers
        // keep the order in which they were collected.
        return Math.max(0, s.getFormationIndex());
    }

    /** 按 gunOrder 跳过库存为空的枪型，返回当前要发的枪；全部为空返回 null（枪尽）。 */
    @Nullable
    private static ResourceLocation pickGun(GunLibraryBlockEntity be, Task task) {
        // gunPtr only moves forward. With order [A, B] and A at zero stock, the pointer moves to B
        // and never returns to A, even if A is restocked later.
        while (task.gunPtr < task.gunOrder.size()) {
            ResourceLocation g = task.gunOrder.get(task.gunPtr);
            if (be.count(g) > 0) {
                return g;
            }
            task.gunPtr++;
        }
        return null;
    }

    /** 清除当前 active 及其计时状态。 */
    private static void clearActive(Task task) {
        task.active = null;
        task.activeTicks = 0;
        task.bestDistSq = Double.MAX_VALUE;
        task.staleTicks = 0;
    }

    @Nullable
    private static AbstractSoldier soldierAt(ServerLevel world, UUID uuid) {
        // Returns null for unloaded entities, entities in another dimension and entities that are
        // not soldiers.
        return world.getEntity(uuid) instanceof AbstractSoldier s ? s : null;
    }

    private static double horizontalDistSq(AbstractSoldier s, BlockPos p) {
        // Measured to the cell center. A soldier at x 10.5, z 12.0 against cell (10, 10) gives 0 +
        // 1.5² = 2.25, which is within ARRIVE_SQ.
        double dx = s.getX() - (p.getX() + 0.5);
        double dz = s.getZ() - (p.getZ() + 0.5);
        return dx * dx + dz * dz;
    }

    private static boolean stalled(Task task, double distSq) {
        // Progress must cut the squared distance by more than 0.5. With a best of 10.0, a reading
        // of 9.6 still counts as stale, and 81 stale ticks in a row means stuck.
        if (distSq < task.bestDistSq - 0.5) {
            task.bestDistSq = distSq;
            task.staleTicks = 0;
        } else {
            task.staleTicks++;
        }
        return task.staleTicks > STALE_LIMIT;
    }

    private static void pushSnapshot(ServerLevel world, BlockPos libPos) {
        Vec3 c = Vec3.atCenterOf(libPos);
        double r2 = SNAPSHOT_RANGE * SNAPSHOT_RANGE;
        for (ServerPlayer p : world.players()) {
            if (p.distanceToSqr(c) <= r2) {
                GunLibraryOps.sendSnapshot(p, libPos);
            }
        }
    }

    private static void feedback(ServerLevel world, Task task, String key, Object... args) {
        // Looks the requester up server-wide, so feedback reaches them in any dimension; if they
        // are offline the message is dropped.
        ServerPlayer p = world.getServer().getPlayerList().getPlayer(task.requester);
        if (p != null) {
            // Passing true shows the message on the action bar rather than in chat.
            p.displayClientMessage(Component.translatable(key, args), true);
        }
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable(key, args), true);
    }

    /** 单次配枪 / 收枪任务：按顺序服务部下队列。 */
    private static final class Task {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * The cell soldiers walk to, from findStandPos; it can be the library block's own cell
         * when no neighbor is standable.
         */
        final BlockPos errPos;
        final UUID requester;                   // 进度反馈目标玩家
        final List<ResourceLocation> gunOrder;       // 本单的枪型发放顺序
        final List<UUID> queue;                 // 范围内部下，按阵型索引排序
        final boolean store;                    // true=收枪（已持枪者→库存），false=领枪
        int queueIndex = 0;                     // 队列游标
        int gunPtr = 0;                         // 当前枪型位置（库存空即右移）
        @Nullable UUID active;                  // 当前被派往的部下
        /**
         * Ticks spent walking by the current soldier, checked against HARD_LIMIT.
         */
        int activeTicks = 0;
        /**
         * Closest squared distance seen so far for the current soldier; staleTicks counts ticks
         * since it last improved.
         */
        double bestDistSq = Double.MAX_VALUE;
        int staleTicks = 0;

        Task(ResourceKey<Level> dimension, BlockPos pos, BlockPos errPos, UUID requester,
             List<ResourceLocation> gunOrder, List<UUID> queue, boolean store) {
            this.dimension = dimension;
            this.pos = pos;
            this.errPos = errPos;
            this.requester = requester;
            this.gunOrder = gunOrder;
            this.queue = queue;
            this.store = store;
        }
    }
}
