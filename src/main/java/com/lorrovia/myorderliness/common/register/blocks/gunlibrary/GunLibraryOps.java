/*
 * Runs the server side of gun-library actions. It looks up the library block entity at a position,
 * optionally limited to an 8-block reach from the block centre. It moves guns between the player's
 * inventory and the library's per-id counts, and it stores each player's selection. Every transfer
 * follows the same order: check reach and item, change the inventory and the library counts, sync
 * inventory slots, show an action-bar message, then push a full snapshot so the client screen
 * reflects the new counts. Early exits after a failed check still send a snapshot wherever the
 * screen may be stale.
 */
package com.lorrovia.myorderliness.common.register.blocks.gunlibrary;

import com.lorrovia.myorderliness.common.network.gunlibrary.GunLibrarySyncPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class GunLibraryOps {

    /** 使用距离（玩家到方块中心）. */
    public static final double REACH = 8.0;
    /**
     * Squared so it can be compared with distanceToSqr without a square root: 8 × 8 = 64.
     */
    private static final double REACH_SQR = REACH * REACH;

    private GunLibraryOps() {}

    // ---- 访问 / 距离 ----

    /** 该位置的 library 方块实体(不限距离). */
    @Nullable
    public static GunLibraryBlockEntity beRaw(@Nullable ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) return null;
        // No distance check here, so sendSnapshot can still refresh a player who has moved out of
        // reach.
        return player.level().getBlockEntity(pos) instanceof GunLibraryBlockEntity be ? be : null;
    }

    /** 在使用距离内才返回方块实体, 否则返回 null. */
    @Nullable
    public static GunLibraryBlockEntity beAt(@Nullable ServerPlayer player, BlockPos pos) {
        GunLibraryBlockEntity be = beRaw(player, pos);
        if (be == null || player == null) return null;
        // Distance is measured to the block centre, e.g. 7 blocks away gives 49 ≤ 64 and passes, 9
        // blocks gives 81 and returns null.
        return player.distanceToSqr(Vec3.atCenterOf(pos)) <= REACH_SQR ? be : null;
    }

    // ---- 同步快照 ----

    /** 把库存全量状态和该玩家的勾选从服务端推给客户端. */
    public static void sendSnapshot(ServerPlayer player, BlockPos pos) {
        GunLibraryBlockEntity be = beRaw(player, pos);
        if (be == null) return;
        List<GunLibrarySyncPayload.Row> rows = new ArrayList<>();
        for (var e : be.snapshot().entrySet()) {
            // A null count in the snapshot is sent as 0 rather than dropped, so the row still
            // appears.
            rows.add(new GunLibrarySyncPayload.Row(e.getKey(), e.getValue() == null ? 0 : e.getValue()));
        }
        // The payload carries this player's own selection, looked up by UUID, next to the shared
        // stock.
        PacketDistributor.sendToPlayer(player,new GunLibrarySyncPayload(pos, rows, be.selectionOf(player.getUUID())));
    }

    // ---- 选择 ----

    /** 把勾选集合保存进该玩家的会话槽(过滤掉重复/未知/非可存枪械的 id, 不改库存). */
    public static void saveSelection(ServerPlayer player, BlockPos pos, List<ResourceLocation> gunIds) {
        GunLibraryBlockEntity be = beAt(player, pos);
        if (be == null) return;
        List<ResourceLocation> clean = new ArrayList<>();
        if (gunIds != null) {
            for (ResourceLocation g : gunIds) {
                // Keeps the first occurrence of each id in the client's order, drops nulls and
                // anything itemById rejects; the contains check is linear per id.
                if (g != null && !clean.contains(g) && GunLibraryData.itemById(g) != null) clean.add(g);
            }
        }
        // Replaces the player's previous selection even when the cleaned list is empty.
        be.setSelection(player.getUUID(), clean);
    }

    // ---- 库存转移 ----

    /** 把手持的枪(主手) 存 1 把进该 library. */
    public static void storeHeldOne(ServerPlayer player, BlockPos pos) {
        GunLibraryBlockEntity be = beAt(player, pos);
        if (be == null) return;
        ItemStack held = player.getMainHandItem();
        if (!GunLibraryData.isGunStack(held)) return;
        // The id and the name are read before shrink, because shrinking a one-gun stack empties it
        // and its item would then no longer be the gun.
        ResourceLocation id = GunLibraryData.idOf(held.getItem());
        Component name = held.getHoverName();
        // held is the live main-hand stack, so shrinking it removes the gun from the player
        // directly.
        held.shrink(1);
        be.add(id, 1);
        syncInventoryToClient(player);
        message(player, "message.myorderliness.gun_library.stored", name, 1);
        sendSnapshot(player, pos);
    }

    /** 从背包按指定 gunId 批量存入最多 {@code count} 把; {@code count} ≤ 0 表示背包里的全部. */
    public static void depositFromInventory(ServerPlayer player, BlockPos pos, ResourceLocation gunId, int count) {
        GunLibraryBlockEntity be = beAt(player, pos);
        if (be == null) { message(player, "message.myorderliness.gun_library.too_far"); return; }
        Item want = GunLibraryData.itemById(gunId);
        if (want == null) return;
        // A non-positive count becomes Integer.MAX_VALUE, so the removal loop stops only when the
        // inventory runs out of that gun.
        int limit = count <= 0 ? Integer.MAX_VALUE : count;
        // For example want 5 with slots of 3 and 4: takes 3, then 2, moved = 5.
        int moved = removeFromInventory(player, want, limit);
        if (moved <= 0) {
            // 背包里一把都没有 —— 提示并用快照刷新界面.
            message(player, "message.myorderliness.gun_library.not_in_inventory", new ItemStack(want).getHoverName());
            sendSnapshot(player, pos);
            return;
        }
        // The library is credited with the number actually removed, never the requested count.
        be.add(gunId, moved);
        syncInventoryToClient(player); // 背包在服务端改动后显式同步给客户端
        message(player, "message.myorderliness.gun_library.stored", new ItemStack(want).getHoverName(), moved);
        sendSnapshot(player, pos);
    }

    /** 从该 library 取出 {@code count} 把(至少 1 把) gunId 进背包; 背包装不下的部分掉在脚下. */
    public static void withdraw(ServerPlayer player, BlockPos pos, ResourceLocation gunId, int count) {
        GunLibraryBlockEntity be = beAt(player, pos);
        if (be == null) { message(player, "message.myorderliness.gun_library.too_far"); return; }
        Item item = GunLibraryData.itemById(gunId);
        if (item == null) return;
        // Requests of 0 or less are treated as 1.
        int want = Math.max(1, count);
        if (be.count(gunId) < want) {
            message(player, "message.myorderliness.gun_library.empty", new ItemStack(item).getHoverName());
            sendSnapshot(player, pos); // 库存已变 → 用快照刷新界面
            return;
        }
        // 背包没有空位时整个不取.
        if (player.getInventory().getFreeSlot() == -1) {
            message(player, "message.myorderliness.gun_library.inventory_full");
            sendSnapshot(player, pos);
            return;
        }
        // If remove refuses, only the screen is refreshed and nothing is handed out.
        if (!be.remove(gunId, want)) { sendSnapshot(player, pos); return; }
        ItemStack out = new ItemStack(item, want);
        // add places what fits and leaves any remainder in out, which is then dropped at the
        // player's feet.
        if (!player.getInventory().add(out)) {
            player.drop(out, false); // 装不下的剩余部分掉在脚下, 永远不销毁物品
        } else {
            player.getInventory().setChanged();
        }
        syncInventoryToClient(player);
        message(player, "message.myorderliness.gun_library.withdrawn", new ItemStack(item).getHoverName(), want);
        sendSnapshot(player, pos);
    }

    // ---- 内部小工具 ----

    /** 从背包移除最多 {@code want} 个 {@code item}, 返回实际移除数. */
    private static int removeFromInventory(ServerPlayer player, Item item, int want) {
        int removed = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && removed < want; i++) {
            ItemStack s = inv.getItem(i);
            // is(item) compares the item type only, so any stack of that gun counts, whatever its
            // data.
            if (s.isEmpty() || !s.is(item)) continue;
            int take = Math.min(s.getCount(), want - removed);
            s.shrink(take);
            removed += take;
        }
        return removed;
    }

    /**
     * 背包在服务端改动后, 标记变更并通过 {@code broadcastChanges} 把槽位同步给客户端.
     */
    private static void syncInventoryToClient(ServerPlayer player) {
        player.getInventory().setChanged();
        // broadcastChanges on the player's current menu sends the changed slots to the client.
        player.containerMenu.broadcastChanges();
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        // The true flag shows the text on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key, args), true);
    }
}
