/*
 * Lists vehicles as groups of seats and occupant soldiers, and lets the viewing player order a
 * soldier-driven vehicle back or revoke its soldiers' authorization through menu button ids. The
 * server builds the menu from a ready list of groups, while the client rebuilds the same list from
 * a byte buffer, so group positions match on both sides. Both sides register returnFlags and then
 * patrolFlags as data slots. The server refreshes these flags in broadcastChanges from each
 * vehicle's driver, and the client reads them bit by bit through isReturning and isPatrolling. The
 * menu has no item slots and stays open only while the player holds a vehicle permit.
 */
package com.lorrovia.myorderliness.common.client.menu;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.common.register.items.VehiclePermitItem;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/// 载具授权书管理菜单（服务端 + 客户端共用）
public class TankPermitMenu extends AbstractContainerMenu {

    // ── 辅助记录 ─────────────────────────────────────────

    public record VehicleGroupEntry(int vehicleEntityId, int seatCount, List<SeatEntry> occupants) {}

    public record SeatEntry(int seatIndex, int soldierId, UUID soldierUuid) {}

    // ── 实例 ────────────────────────────────────────────

    private final Player viewer;
    /**
     * List order defines the vehicle index used both in button ids and in the flag bits.
     */
    private final List<VehicleGroupEntry> vehicleGroups;

    /// 每个载具的返回标记位掩码
    public final DataSlot returnFlags = DataSlot.standalone();
    /**
     * Bit i is set when the driver of vehicle group i is patrolling for this viewer; it uses the
     * same bit layout as returnFlags.
     */
    public final DataSlot patrolFlags = DataSlot.standalone();

    // ── 服务端构造 ──────────────────────────────────────

    public TankPermitMenu(int id, Inventory inv, List<VehicleGroupEntry> groups) {
        super(ModMenus.TANK_PERMIT.get(), id);
        this.viewer = inv.player;
        // The list is copied, so later changes to the caller's list cannot shift the indices.
        this.vehicleGroups = new ArrayList<>(groups);
        addDataSlot(this.returnFlags);
        addDataSlot(this.patrolFlags);
    }

    // ── 客户端构造 ──────────────────────────────────────

    public TankPermitMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.TANK_PERMIT.get(), id);
        this.viewer = inv.player;

        // Each group is read as vehicle entity id, seat count and occupant count, then for each
        // occupant its seat index, soldier id and UUID. The reads must follow exactly this order,
        // or every later value is misread.
        int groupCount = buf.readInt();
        this.vehicleGroups = new ArrayList<>(groupCount);
        for (int g = 0; g < groupCount; g++) {
            int vehId = buf.readInt();
            int seatCount = buf.readInt();
            int occCount = buf.readInt();
            List<SeatEntry> occupants = new ArrayList<>(occCount);
            for (int s = 0; s < occCount; s++) {
                int seatIdx = buf.readInt();
                int soldierId = buf.readInt();
                UUID soldierUuid = buf.readUUID();
                occupants.add(new SeatEntry(seatIdx, soldierId, soldierUuid));
            }
            vehicleGroups.add(new VehicleGroupEntry(vehId, seatCount, occupants));
        }
        // These are registered in the same order as in the server constructor, so data slot 0 is
        // returnFlags and data slot 1 is patrolFlags on both sides.
        addDataSlot(this.returnFlags);
        addDataSlot(this.patrolFlags);
    }

    // ── 公共方法 ────────────────────────────────────────

    public List<VehicleGroupEntry> getVehicleGroups() {
        return vehicleGroups;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int slot) {
        // There are no item slots here, so a shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(@NotNull Player player, int id) {
        // A button id packs the vehicle index times ten plus the action, so id 21 means vehicle 2,
        // action 1 (revoke). Any action other than 0 or 1 falls through to false.
        int vehicleIndex = id / 10;
        int action = id % 10;
        if (vehicleIndex < 0 || vehicleIndex >= vehicleGroups.size()) return false;
        VehicleGroupEntry entry = vehicleGroups.get(vehicleIndex);
        // Only the server acts on a button; on the client the method returns false here.
        if (!(player.level() instanceof ServerLevel serverLevel)) return false;
        Entity vehicle = serverLevel.getEntity(entry.vehicleEntityId());
        if (!(vehicle instanceof VehicleEntity ve)) return false;
        if (!vehicle.isAlive()) return false;

        // 验证有授权士兵属于当前玩家
        boolean authorized = ve.getPassengers().stream()
                .anyMatch(e -> e instanceof ArmyEntity t
                        && t.isVehicleAuthorized()
                        && player.getUUID().equals(t.getCommanderUuid()));
        // At least one passenger must be an authorized soldier commanded by this player before
        // either action runs, even if that soldier is not the driver.
        if (!authorized) return false;

        switch (action) {
            case 0 -> { // 返回
                Entity driver = ve.getNthEntity(0);
                if (driver instanceof ArmyEntity s
                        && s.isAlive()
                        && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())) {
                    s.driveBack();
                }
                // The return bit is set even when seat 0 held no matching driver; the next
                // broadcastChanges overwrites it from the driver's actual state.
                returnFlags.set(returnFlags.get() | (1 << vehicleIndex));
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.tank_permit.returning"), true);
                return true;
            }
            case 1 -> { // 取消授权
                // Every seat is checked, and this player's soldiers are dismounted whether or not
                // they are currently authorized.
                for (int i = 0; i < ve.getMaxPassengers(); i++) {
                    Entity p = ve.getNthEntity(i);
                    if (p != null && p.isAlive()
                            && p instanceof ArmyEntity s
                            && player.getUUID().equals(s.getCommanderUuid())) {
                        s.clearDriveTo();
                        s.setVehicleAuthorized(false);
                        p.stopRiding();
                    }
                }
                // The SoldierOwner entry is dropped from the vehicle's persistent data only after
                // the loop has dismounted its soldiers.
                vehicle.getPersistentData().remove("SoldierOwner");
                returnFlags.set(returnFlags.get() & ~(1 << vehicleIndex));
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.tank_permit.deauthorized"), true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void broadcastChanges() {
        if (viewer.level() instanceof ServerLevel level) {
            int returns = 0;
            int patrols = 0;
            // Only the first 16 groups get a bit. A group sets its bits only if its seat-0
            // passenger is an authorized soldier of this viewer; every other group leaves its bits
            // clear.
            for (int i = 0; i < Math.min(16, vehicleGroups.size()); i++) {
                if (level.getEntity(vehicleGroups.get(i).vehicleEntityId()) instanceof VehicleEntity vehicle
                        && vehicle.getNthEntity(0) instanceof ArmyEntity s
                        && s.isVehicleAuthorized()
                        && viewer.getUUID().equals(s.getCommanderUuid())) {
                    if (s.isReturning())  returns |= 1 << i;
                    if (s.isPatrolling()) patrols |= 1 << i;
                }
            }
            returnFlags.set(returns);
            patrolFlags.set(patrols);
        }
        // The flags are updated before calling super, so the sync that follows sends the fresh
        // values.
        super.broadcastChanges();
    }

    /// 客户端查询：某个索引的载具是否正在被当前玩家的士兵驾驶返回中
    public boolean isReturning(int index) {
        // Reads the synced mask; for example, index 3 counts as returning when the bit with value
        // 8 is set.
        return (returnFlags.get() & (1 << index)) != 0;
    }

    /// 客户端查询：某个索引的载具是否正在被当前玩家的士兵驾驶巡逻中
    public boolean isPatrolling(int index) {
        return (patrolFlags.get() & (1 << index)) != 0;
    }

    // ── 验证 ────────────────────────────────────────────

    @Override
    public boolean stillValid(@NotNull Player player) {
        if (!player.isAlive()) return false;
        // The main hand is checked first, and the offhand only when the main hand holds no permit.
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof VehiclePermitItem))
            stack = player.getItemInHand(InteractionHand.OFF_HAND);
        return stack.getItem() instanceof VehiclePermitItem;
    }
}
