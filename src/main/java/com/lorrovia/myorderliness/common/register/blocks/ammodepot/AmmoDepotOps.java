/*
 * Server-side operations for the ammo depot block: each entry point resolves the depot block
 * entity, changes its quota, ammo stock, stored box or per-player selection and the player's
 * inventory, then reports back. Most handlers run in the same order: a reach check through beAt,
 * the change, syncInventory when inventory slots changed, an action-bar message, and finally
 * sendSnapshot to refresh the client. fill works in two passes. It first builds a plan and totals
 * its quota cost, and only changes stock, box or quota once that total fits. onRightClickBlock
 * sends voucher and sneaking-ammo right-clicks straight into depositVouchers and depositAmmo
 * without opening a menu.
 */
package com.lorrovia.myorderliness.common.register.blocks.ammodepot;

import com.lorrovia.myorderliness.common.config.AmmoPriceConfig;
import com.lorrovia.myorderliness.common.network.ammodepot.AmmoDepotSyncPayload;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.common.register.items.ammo.MarchVoucherItem;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoData;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoStore;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 弹药补给站子系统的副作用执行层：方块实体 / 整备箱 / 行军券 / 物品栏
 * 的改动都集中在这里。
 *
 * <h2>校验职责</h2>距离校验：玩家必须在补给站 {@link #REACH}（8 格）以内；
 * 改动背包后会 {@code broadcastChanges} 同步背包。
 *
 * <h2>整备语义</h2>整备时先从补给站库存扣该弹药，缺额按单价用补给站额度补；
 * 所需额度之和不得超出补给站额度。
 */
public final class AmmoDepotOps {

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private AmmoDepotOps() {
    }

    /** 交互距离半径（方块）。 */
    public static final double REACH = 8.0;
    /**
     * This is precomputed as 64.0 so beAt can compare against distanceToSqr without taking a
     * square root.
     */
    private static final double REACH_SQR = REACH * REACH;
    /** 1 个绿宝石 = 64 额度的兑换率。 */
    public static final int EMERALD_TO_QUOTA = 64;
    /** 选定数量单项硬上限。 */
    public static final int MAX_QTY = 9999;
    /** 选定条目数硬上限。 */
    public static final int MAX_TYPES = 64;

    /** 给定弹药物品的额度价格 —— 直接读弹药价格配置。 */
    public static int quotaCost(Item ammo) {
        // The per-item price comes straight from config; fill multiplies it by the shortfall count
        // in long arithmetic.
        return AmmoPriceConfig.priceOf(ammo);
    }

    /** 不做距离校验的 BE 获取。{@code null} 表示该坐标无补给站。 */
    @Nullable
    public static AmmoDepotBlockEntity beRaw(@Nullable ServerPlayer player, BlockPos pos) {
        // Returning null here makes every caller treat a missing player or position as "no depot".
        if (player == null || pos == null) return null;
        // A block entity of any other type, or none at all, yields null through the pattern match.
        return player.level().getBlockEntity(pos) instanceof AmmoDepotBlockEntity depot ? depot : null;
    }

    /**
     * 带距离校验的 BE 获取。补给站距离过远或 BE 不存在时返回
     * {@code null}（拒绝）。
     */
    @Nullable
    public static AmmoDepotBlockEntity beAt(@Nullable ServerPlayer player, BlockPos pos) {
        AmmoDepotBlockEntity depot = beRaw(player, pos);
        if (depot == null || player == null) return null;
        // Distance is measured to the block centre and the test is strict, so exactly 8 blocks
        // passes while 8.5 blocks (72.25 > 64) is rejected.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH_SQR) return null;
        return depot;
    }

    /** 把补给站当前完整快照推给使用者。 */
    public static void sendSnapshot(ServerPlayer player, BlockPos pos) {
        // This uses beRaw rather than beAt, so a snapshot is sent even when the player is out of
        // reach.
        AmmoDepotBlockEntity depot = beRaw(player, pos);
        if (depot == null) return;
        ItemStack box = depot.boxStack();
        boolean boxPresent = !box.isEmpty();
        // With no box, rounds are reported as 0 and the box row list stays empty.
        int boxRounds = boxPresent ? MilitaryAmmoStore.totalRounds(box) : 0;
        List<AmmoDepotSyncPayload.Row> boxRows = new ArrayList<>();
        if (boxPresent) {
            for (var e : MilitaryAmmoStore.read(box).entrySet()) {
                // Null counts are mapped to 0 so every payload row carries a plain int.
                boxRows.add(new AmmoDepotSyncPayload.Row(e.getKey(), e.getValue() == null ? 0 : e.getValue()));
            }
        }
        List<AmmoDepotSyncPayload.Row> selRows = new ArrayList<>();
        // Only this player's selection, keyed by UUID, goes into the snapshot.
        for (var e : depot.selectionOf(player.getUUID()).entrySet()) {
            selRows.add(new AmmoDepotSyncPayload.Row(e.getKey(), e.getValue() == null ? 0 : e.getValue()));
        }
        List<AmmoDepotSyncPayload.Row> stockRows = new ArrayList<>();
        for (var e : depot.stockSnapshot().entrySet()) {
            stockRows.add(new AmmoDepotSyncPayload.Row(e.getKey(), e.getValue() == null ? 0 : e.getValue()));
        }
        // The empty array means no further payloads are sent alongside this one.
        PacketDistributor.sendToPlayer(player,
                new AmmoDepotSyncPayload(pos, depot.quota(),
                        boxPresent, boxRounds, boxRows, selRows, stockRows),
                new CustomPacketPayload[0]);
    }

    /**
     * C2S：设置某弹药的选定整备数量；{@code count <= 0} 时移除（未选）。数量做
     * {@link #MAX_QTY} 硬上限。距离过远、非法 id / 弹药种类不存在时拒绝。
     */
    public static void setQty(ServerPlayer player, BlockPos pos, ResourceLocation ammoId, int count) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        // The request is ignored silently when the depot is out of reach or the id does not
        // resolve to a known ammo item.
        if (depot == null || ammoId == null || MilitaryAmmoData.itemById(ammoId) == null) return;
        Map<ResourceLocation, Integer> sel = depot.selectionOf(player.getUUID());
        // A copy is edited and handed to setSelection, so the map returned by selectionOf is never
        // modified in place, and the entry order stays the same.
        Map<ResourceLocation, Integer> next = new LinkedHashMap<>(sel);
        if (count <= 0) {
            next.remove(ammoId);
        } else {
            // Updating an id that is already selected is allowed at the cap; only a new 65th id is
            // dropped.
            if (!next.containsKey(ammoId) && next.size() >= MAX_TYPES) return; // 种类硬上限
            // For example, a requested count of 12000 is stored as 9999.
            next.put(ammoId, Math.min(count, MAX_QTY));
        }
        depot.setSelection(player.getUUID(), next);
    }

    /** C2S：一键清空该玩家的全部选定。 */
    public static void clearSelection(ServerPlayer player, BlockPos pos) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        if (depot == null) return;
        // Storing an empty map deselects every ammo type for this player only.
        depot.setSelection(player.getUUID(), Map.of());
    }

    // ════════════════════════ 额度入账 ════════════════════════

    /**
     * 行军券入账：消耗（{@link MarchVoucherItem#spend}）后折算为额度。
     * {@code count <= 0} 表示在额度余量内全量消耗。
     */
    public static void depositVouchers(ServerPlayer player, BlockPos pos, int count) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        if (depot == null) { message(player, "message.myorderliness.ammo_depot.too_far"); return; }
        // room is the headroom left before the int quota would overflow; at a quota of
        // 2,147,483,000 it is 647.
        int room = Integer.MAX_VALUE - depot.quota();
        if (room <= 0) { message(player, "message.myorderliness.ammo_depot.quota_full"); return; }
        // A count of zero or less takes all of room; a count of 1000 with 647 room is cut to 647.
        int limit = count <= 0 ? room : Math.min(room, count);
        // The BigInteger balance is capped at limit first, so intValue never truncates.
        int moved = MarchVoucherItem.balance(player).min(BigInteger.valueOf(limit)).intValue();
        // Quota is credited only when spend reports success; a failed or empty spend leaves the
        // depot unchanged.
        if (moved <= 0 || !MarchVoucherItem.spend(player, moved)) {
            message(player, "message.myorderliness.ammo_depot.no_vouchers"); return;
        }
        depot.addQuota(moved);
        syncInventory(player);
        message(player, "message.myorderliness.ammo_depot.deposited_vouchers", moved);
        sendSnapshot(player, pos);
    }

    /** 绿宝石入账：扣库存，1 颗 = {@link #EMERALD_TO_QUOTA} 额度。 */
    public static void depositEmeralds(ServerPlayer player, BlockPos pos, int count) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        if (depot == null) { message(player, "message.myorderliness.ammo_depot.too_far"); return; }
        // Dividing the headroom by 64 ensures that moved times 64 cannot overflow; at quota 0 this
        // gives 33,554,431 emeralds.
        int capacity = (Integer.MAX_VALUE - depot.quota()) / EMERALD_TO_QUOTA;
        if (capacity <= 0) { message(player, "message.myorderliness.ammo_depot.quota_full"); return; }
        int want = count <= 0 ? capacity : Math.min(count, capacity);
        // Emeralds can come from any number of inventory slots until want is reached.
        int moved = removeFromInventory(player, Items.EMERALD, want);
        if (moved <= 0) {
            message(player, "message.myorderliness.ammo_depot.no_emerald");
            sendSnapshot(player, pos);
            return;
        }
        // For example, 10 emeralds become 640 quota.
        int gained = moved * EMERALD_TO_QUOTA;
        depot.addQuota(gained);
        syncInventory(player);
        message(player, "message.myorderliness.ammo_depot.deposited_emerald", moved, gained);
        sendSnapshot(player, pos);
    }

    // ════════════════════════ 整备箱 ════════════════════════

    /** 补给站已有整备箱则拒绝（防吞物品）；否则取玩家第一个整备箱堆 1 个入库。 */
    public static void depositBox(ServerPlayer player, BlockPos pos) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        if (depot == null) { message(player, "message.myorderliness.ammo_depot.too_far"); return; }
        // The depot holds a single box, and refusing here keeps an existing box from being
        // overwritten by setBox.
        if (depot.hasBox()) {
            message(player, "message.myorderliness.ammo_depot.box_exists");
            sendSnapshot(player, pos);
            return;
        }
        Item boxItem = ModItems.MILITARY_AMMO_BOX.get();
        Inventory inv = player.getInventory();
        int slot = -1;
        // The first matching slot in container order is chosen.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(boxItem)) { slot = i; break; }
        }
        if (slot < 0) {
            message(player, "message.myorderliness.ammo_depot.no_box");
            sendSnapshot(player, pos);
            return;
        }
        // split(1) takes one box out of the inventory stack itself, so a stack of 3 leaves 2
        // behind.
        ItemStack movedBox = inv.getItem(slot).split(1);
        depot.setBox(movedBox);
        syncInventory(player);
        message(player, "message.myorderliness.ammo_depot.box_stored");
        sendSnapshot(player, pos);
    }

    /** 取出补给站的整备箱回背包（背包满则放回并告知）。 */
    public static void withdrawBox(ServerPlayer player, BlockPos pos) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        if (depot == null) { message(player, "message.myorderliness.ammo_depot.too_far"); return; }
        // With no stored box there is nothing to move, and the client is only refreshed.
        if (!depot.hasBox()) {
            sendSnapshot(player, pos);
            return;
        }
        ItemStack box = depot.takeBox();
        // If the inventory cannot take the box, the same stack is put back into the depot so it is
        // not lost.
        if (!player.getInventory().add(box)) {
            depot.setBox(box);
            message(player, "message.myorderliness.ammo_depot.inventory_full");
        } else {
            message(player, "message.myorderliness.ammo_depot.box_withdrawn");
        }
        syncInventory(player);
        sendSnapshot(player, pos);
    }

    // ════════════════════════ 补给库存 ════════════════════════

    /** 把玩家背包里某弹药 ≤ {@code count} 个（{@code count <= 0} = 全量）存入补给库存。 */
    public static void depositAmmo(ServerPlayer player, BlockPos pos, ResourceLocation ammoId, int count) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        if (depot == null) { message(player, "message.myorderliness.ammo_depot.too_far"); return; }
        Item item = MilitaryAmmoData.itemById(ammoId);
        if (item == null) return;
        // A count of zero or less means "all of this ammo the player carries".
        int want = count <= 0 ? Integer.MAX_VALUE : count;
        int moved = removeFromInventory(player, item, want);
        if (moved <= 0) {
            message(player, "message.myorderliness.ammo_depot.no_ammo");
            sendSnapshot(player, pos);
            return;
        }
        depot.addStock(ammoId, moved);
        syncInventory(player);
        // The item's display name is resolved here so the message shows the ammo name.
        message(player, "message.myorderliness.ammo_depot.deposited_ammo", moved, item.getDescription().getString());
        sendSnapshot(player, pos);
    }

    /** 把玩家背包里所有军用弹药按种类全量存入补给库存。 */
    public static void depositAllAmmo(ServerPlayer player, BlockPos pos) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        if (depot == null) { message(player, "message.myorderliness.ammo_depot.too_far"); return; }
        int types = 0;
        int moved = 0;
        // Each known ammo type is drained in full, one type at a time, and credited to stock
        // inside the loop.
        for (Item item : MilitaryAmmoData.allAmmo()) {
            int n = removeFromInventory(player, item, Integer.MAX_VALUE);
            if (n <= 0) continue;
            depot.addStock(MilitaryAmmoData.idOf(item), n);
            types++;
            moved += n;
        }
        // When nothing moved, the inventory is not synced because no slot changed.
        if (moved <= 0) {
            message(player, "message.myorderliness.ammo_depot.no_ammo_to_deposit");
            sendSnapshot(player, pos);
            return;
        }
        syncInventory(player);
        message(player, "message.myorderliness.ammo_depot.deposited_all", types, moved);
        sendSnapshot(player, pos);
    }

    // ════════════════════════ 快捷交互（对准补给站右键） ════════════════════════

    /**
     * 手持行军券右键补给站（非潜行=全部 / 潜行=1 枚）→ 折算额度并取消默认使用。
     *
     * <p>潜行手持弹药右键补给站时，把手中这一堆数量的该弹药存入补给库存（无需打开 UI）：{@link #depositAmmo}。
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // The voucher branch is tested first, so holding a voucher never reaches the sneaking-ammo
        // branch.
        if (MarchVoucherItem.isVoucher(player.getItemInHand(event.getHand()))
                && event.getLevel().getBlockState(event.getPos()).getBlock() instanceof AmmoDepotBlock) {
            // The event is cancelled on both sides to suppress the item's normal use; only the
            // server side performs the deposit.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (player instanceof ServerPlayer sp) {
                // Sneaking deposits 1 voucher, while -1 makes depositVouchers take as much as the
                // quota room allows.
                depositVouchers(sp, event.getPos(), player.isShiftKeyDown() ? 1 : -1);
            }
            return;
        }
        // Only sneaking right-clicks with military ammo in hand go on to the ammo deposit.
        if (player != null && player.isShiftKeyDown()) {
            ItemStack held = player.getItemInHand(event.getHand());
            if (!MilitaryAmmoData.isAmmoStack(held)) return;
            if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof AmmoDepotBlock)) return;
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (player instanceof ServerPlayer sp) {
                // The held stack's count sets how much is moved, but removeFromInventory scans
                // from slot 0, so matching ammo may be taken from other slots first.
                depositAmmo(sp, event.getPos(), MilitaryAmmoData.idOf(held.getItem()), held.getCount());
            }
        }
    }

    // ════════════════════════ 整备本体 ════════════════════════

    /** 按该玩家的选定清单往补给站内的整备箱装弹：先用补给库存，缺额扣额度。 */
    public static void fill(ServerPlayer player, BlockPos pos) {
        AmmoDepotBlockEntity depot = beAt(player, pos);
        if (depot == null) { message(player, "message.myorderliness.ammo_depot.too_far"); return; }
        ItemStack box = depot.boxStack();
        if (box.isEmpty()) {
            message(player, "message.myorderliness.ammo_depot.depot_no_box");
            sendSnapshot(player, pos);
            return;
        }

        Map<ResourceLocation, Integer> sel = depot.selectionOf(player.getUUID());
        if (sel.isEmpty()) {
            message(player, "message.myorderliness.ammo_depot.nothing_selected");
            sendSnapshot(player, pos);
            return;
        }

        // 计划：对每个选定项先从补给库存扣，缺额累计应付额度。全程 long 防溢出。
        List<Plan> plan = new ArrayList<>();
        // long keeps the sum exact; up to 64 types × 9999 × an int price can exceed int range.
        long totalCost = 0;
        int stockItems = 0;            // 实际从补给库存搬进整备箱的数量（统计用）
        for (var e : sel.entrySet()) {
            Item item = MilitaryAmmoData.itemById(e.getKey());
            if (item == null) continue; // 弹药种类已不存在
            int want = e.getValue() == null ? 0 : e.getValue();
            // Entries whose stored count is null or not positive are skipped and add nothing to
            // the plan.
            if (want <= 0) continue;
            want = Math.min(want, MAX_QTY);
            int fromStock = Math.min(want, depot.stockOf(e.getKey()));  // 补给库存充足部分优先用
            int need = want - fromStock;    // 缺额才走额度付费
            // For example, price 5, want 100 and stock 30 give fromStock 30, need 70 and cost 350.
            long cost = (long) quotaCost(item) * need;
            plan.add(new Plan(e.getKey(), want, fromStock, cost));
            totalCost += cost;
            stockItems += fromStock;
        }
        // The plan can be empty even when the selection is not, if every selected id has stopped
        // resolving or has no positive count.
        if (plan.isEmpty()) {
            message(player, "message.myorderliness.ammo_depot.nothing_selected");
            sendSnapshot(player, pos);
            return;
        }
        // The check runs before any change, so an unaffordable fill leaves stock, box and quota
        // untouched.
        if (totalCost > depot.quota()) {
            message(player, "message.myorderliness.ammo_depot.not_enough_quota", totalCost, depot.quota());
            sendSnapshot(player, pos);
            return;
        }

        int rounds = 0;
        for (Plan p : plan) {
            if (p.fromStock() > 0) depot.takeStock(p.ammoId(), p.fromStock());   // 优先消耗补给库存
            // The box receives the full want, covering both the stock-supplied and the paid
            // portions.
            MilitaryAmmoStore.add(box, p.ammoId(), p.want());
            Item item = MilitaryAmmoData.resolveOrNull(p.ammoId());
            // rounds is only used in the message, as rounds per item times the item count.
            if (item != null) rounds += MilitaryAmmoData.ammoToAdd(item) * p.want();
        }
        // The cast keeps the value, because totalCost was already shown to be no more than the int
        // quota.
        depot.setQuota(depot.quota() - (int) totalCost);
        // The block entity is marked changed so the new stock, box contents and quota are saved;
        // the player inventory was not touched, so no syncInventory call is needed.
        depot.setChanged();

        message(player, "message.myorderliness.ammo_depot.filled",
                plan.size(), rounds, stockItems, (int) totalCost);
        sendSnapshot(player, pos);
    }

    /** 计划项：某弹药将往整备箱装的目标量、库存扣量与额度花费（仅内部流转）。 */
    private record Plan(ResourceLocation ammoId, int want, int fromStock, long cost) {
    }

    // ════════════════════════ 背包副作用工具 ════════════════════════

    /** 从玩家背包移除某 item 最多 want 个，返回实际移除数（不 broadcast；调用方负责）。 */
    private static int removeFromInventory(ServerPlayer player, Item item, int want) {
        // Slots are drained in index order until want is reached; with want 100 and two stacks of
        // 64, it takes 64 and then 36.
        int removed = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && removed < want; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(item)) continue;
            // take never exceeds what is still owed, so removed can never pass want.
            int take = Math.min(s.getCount(), want - removed);
            s.shrink(take);
            removed += take;
        }
        return removed;
    }

    /**
     * The inventory is marked changed and the open menu broadcasts it, so the client sees the
     * slots that were shrunk or filled.
     */
    private static void syncInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        // The true flag shows the translated message in the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(key, args), true);
    }
}
