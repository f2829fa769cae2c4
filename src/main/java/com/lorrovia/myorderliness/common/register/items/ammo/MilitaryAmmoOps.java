/*
 * Performs server-side deposits and withdrawals between a player's inventory and the military ammo
 * box, keeping the counts in the box item itself through MilitaryAmmoStore. Each action first
 * finds the box and then moves items. It then marks the inventory changed, broadcasts the open
 * menu and sends a fresh snapshot so the client view follows. Feedback goes to the player's action
 * bar through message.
 */
package com.lorrovia.myorderliness.common.register.items.ammo;

import com.lorrovia.myorderliness.common.network.ammo.MilitaryAmmoSyncPayload;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 军用弹药箱存取动作（<b>逻辑服权威</b>）。
 *
 * <p>{@link #boxOf} 定位弹药箱（主手优先，其次背包）；数量读写经 {@link MilitaryAmmoStore}
 * 落到弹药箱 CUSTOM_DATA；每次变更后经 {@link #afterMutate} 标记背包变更、
 * {@code broadcastChanges()} 并由 {@link #sendSnapshot} 推快照。
 */
public final class MilitaryAmmoOps {

    private MilitaryAmmoOps() {
    }

    // ── 弹药箱定位 ─────────────────────────────

    /**
     * 定位玩家的军用弹药箱：主手优先，回退扫描整个背包。返回<b>原栈引用</b>
     * （CUSTOM_DATA 写入依赖引用稳定）；未持箱返回 {@link ItemStack#EMPTY}。
     */
    public static ItemStack boxOf(ServerPlayer player) {
        if (player == null) {
            return ItemStack.EMPTY;
        }
        Item box = ModItems.MILITARY_AMMO_BOX.get();
        ItemStack main = player.getMainHandItem();
        // The main hand wins even when another box sits in an earlier slot.
        if (!main.isEmpty() && main.is(box)) {
            return main;
        }
        Inventory inv = player.getInventory();
        // Scans slots in container order and returns the first box found; any later boxes are
        // ignored.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(box)) {
                return s;
            }
        }
        return ItemStack.EMPTY;
    }

    // ── 快照 ────────────────────────────────

    /**
     * 推送当前弹药箱快照给 [player]。无箱发空表。
     */
    public static void sendSnapshot(ServerPlayer player) {
        ItemStack box = boxOf(player);
        if (box.isEmpty()) {
            // An empty row list tells the client there is no box to show.
            PacketDistributor.sendToPlayer(player, new MilitaryAmmoSyncPayload(List.of()), new CustomPacketPayload[0]);
            return;
        }
        List<MilitaryAmmoSyncPayload.Row> rows = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Integer> e : MilitaryAmmoStore.read(box).entrySet()) {
            // A null count is sent as zero.
            rows.add(new MilitaryAmmoSyncPayload.Row(e.getKey(), e.getValue() == null ? 0 : e.getValue()));
        }
        PacketDistributor.sendToPlayer(player, new MilitaryAmmoSyncPayload(rows), new CustomPacketPayload[0]);
    }

    // ── 存取入口（权威）─────────────────────────────

    /** 存入所有：遍历背包、把全部 sw 弹药全栈转入弹药箱。返回入库总数。 */
    public static int depositAll(ServerPlayer player) {
        ItemStack box = boxOf(player);
        if (box.isEmpty()) {
            message(player, "message.myorderliness.ammo_box.no_box");
            return 0;
        }
        int moved = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Only whitelisted ammo stacks move, and each one moves in full.
            if (!MilitaryAmmoData.isAmmoStack(s)) {
                continue;
            }
            ResourceLocation id = MilitaryAmmoData.idOf(s.getItem());
            int n = s.getCount();
            // The box is credited before the stack shrinks, and shrink(n) leaves that slot empty.
            MilitaryAmmoStore.add(box, id, n);
            s.shrink(n);
            moved += n;
        }
        // The sync runs even when nothing moved, so the client snapshot is refreshed either way.
        afterMutate(player, box);
        if (moved > 0) {
            message(player, "message.myorderliness.ammo_box.stored_total", moved);
        } else {
            message(player, "message.myorderliness.ammo_box.nothing_to_store");
        }
        return moved;
    }

    /** 存入单种：把背包内 [ammoId] 的 [count] 个转入弹药箱（[count]&lt;=0 表示全部）。 */
    public static void depositOne(ServerPlayer player, ResourceLocation ammoId, int count) {
        ItemStack box = boxOf(player);
        if (box.isEmpty()) {
            message(player, "message.myorderliness.ammo_box.no_box");
            return;
        }
        Item item = MilitaryAmmoData.itemById(ammoId);
        if (item == null) {
            return;
        }
        // A non-positive count means take every matching item.
        int want = count <= 0 ? Integer.MAX_VALUE : count;
        int moved = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && moved < want; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(item)) {
                continue;
            }
            // Takes from matching stacks in slot order until the request is met. For example,
            // wanting 40 with stacks of 32 and 16 takes 32 and then 8.
            int take = Math.min(s.getCount(), want - moved);
            s.shrink(take);
            moved += take;
        }
        if (moved <= 0) {
            message(player, "message.myorderliness.ammo_box.not_in_inventory", new ItemStack(item).getHoverName());
            sendSnapshot(player);
            return;
        }
        // The box is credited once with the total actually removed, which may be less than was
        // asked.
        MilitaryAmmoStore.add(box, ammoId, moved);
        // manual inventory mutation: trigger a sync
        afterMutate(player, box);
        message(player, "message.myorderliness.ammo_box.stored", new ItemStack(item).getHoverName(), moved);
    }

    /**
     * 取出：从弹药箱取 [count] 枚 [ammoId] 弹药，背包放不下则放弃并归还（不掉落）。[count]&lt;=0 只取 1 枚。
     */
    public static void withdraw(ServerPlayer player, ResourceLocation ammoId, int count) {
        ItemStack box = boxOf(player);
        if (box.isEmpty()) {
            message(player, "message.myorderliness.ammo_box.no_box");
            return;
        }
        Item item = MilitaryAmmoData.itemById(ammoId);
        if (item == null) {
            return;
        }
        // Non-positive requests become a single item.
        int want = Math.max(1, count);
        // Checking the stored count first gives a specific empty message; the remove result below
        // is still checked in case it refuses.
        if (MilitaryAmmoStore.countOf(box, ammoId) < want) {
            message(player, "message.myorderliness.ammo_box.empty", new ItemStack(item).getHoverName());
            sendSnapshot(player);
            return;
        }
        if (!MilitaryAmmoStore.remove(box, ammoId, want)) {
            sendSnapshot(player);
            return;
        }
        ItemStack give = new ItemStack(item, want);
        // Inventory.add places what fits, leaves the rest in give and returns false when anything
        // is left. For example, withdrawing 100 with room for 64 items leaves 36 in give; those go
        // back to the box while 64 stay in the inventory.
        if (!player.getInventory().add(give)) {
            int left = give.getCount();
            if (left > 0) {
                MilitaryAmmoStore.add(box, ammoId, left); // 进背不下：归还
            }
            message(player, "message.myorderliness.ammo_box.inventory_full");
            // The sync runs here too, because part of the stack may have been placed.
            afterMutate(player, box);
            return;
        }
        // manual inventory mutation: trigger a sync
        afterMutate(player, box);
        message(player, "message.myorderliness.ammo_box.withdrawn", new ItemStack(item).getHoverName(), want);
    }

    /**
     * 取出所有：把弹药箱内全部 sw 弹药按原始数量尝试取出，尽可能装入玩家背包。
     * 若背包已满，该种数量归还进弹药箱并停止。
     */
    public static int withdrawAll(ServerPlayer player) {
        ItemStack box = boxOf(player);
        if (box.isEmpty()) {
            message(player, "message.myorderliness.ammo_box.no_box");
            return 0;
        }
        int moved = 0;
        boolean full = false;
        for (Map.Entry<ResourceLocation, Integer> e : MilitaryAmmoStore.read(box).entrySet()) {
            Item item = MilitaryAmmoData.itemById(e.getKey());
            if (item == null || e.getValue() == null || e.getValue() <= 0) {
                continue;
            }
            int n = e.getValue();
            // Each type is taken out of the box in full before placement, and whatever does not
            // fit is credited back below.
            if (!MilitaryAmmoStore.remove(box, e.getKey(), n)) {
                continue;
            }
            ItemStack give = new ItemStack(item, n);
            if (!player.getInventory().add(give)) {
                int left = give.getCount();
                if (left > 0) {
                    MilitaryAmmoStore.add(box, e.getKey(), left); // 进背不下：归还
                }
                // moved counts only what reached the inventory; for example, 50 taken with 20 left
                // over adds 30.
                moved += n - left;
                full = true;
                // Stops at the first type that does not fit, leaving later types in the box.
                break;
            }
            moved += n;
        }
        afterMutate(player, box);
        // The message appears only when the inventory was full and nothing moved; partial
        // withdrawals stay silent.
        if (full && moved <= 0) {
            message(player, "message.myorderliness.ammo_box.inventory_full");
        }
        return moved;
    }

    /** 变更弹药箱或背包后的统一落地：标记背包变更、广播菜单变化并推送快照。 */
    private static void afterMutate(ServerPlayer player, ItemStack box) {
        player.getInventory().setChanged();
        // Pushes slot changes of whatever menu the player has open, so the edited stacks show up.
        player.containerMenu.broadcastChanges();
        sendSnapshot(player);
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        // Passing true shows the text on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key, args), true);
    }
}
