/*
 * Container menu that lists the vehicles assigned to a commander, together with their crew seats,
 * and reports each vehicle's readiness and scan state. The server instance is built with an owner.
 * It computes a bitmask per vehicle from the live world and exposes it through one data slot per
 * vehicle. The client instance decodes the crew list from a network buffer and stores the synced
 * bitmasks in `clientState`. The query methods branch on `serverSide`: server reads come from the
 * world, client reads come from the array, and both use the same list index.
 */
package com.lorrovia.myorderliness.common.client.menu;

import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.network.PlaneScanPayload;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The menu has no item slots, so it only carries crew data and synced state flags.
 */
public class A10PermitMenu extends AbstractContainerMenu {

    // 每架飞行器及其乘员的信息
    // 1. 服务器端用它检查乘员是否在位，
    // 2. 客户端读取它为每架飞行器布置控制按钮。
    public record VehicleCrewEntry(
            int vehicleEntityId,
            int pilotId, UUID pilotUuid,   // 座位为空时是 -1/null
            int gunnerId, UUID gunnerUuid  // 座位为空时是 -1/null
    ) {
        /**
         * An empty seat is marked by an id of -1, which both constructors use as the sentinel.
         */
        public boolean pilotPresent() { return pilotId != -1; }

        public boolean gunnerPresent() { return gunnerId != -1; }

        /**
         * Nothing in this menu requires a gunner. `isStrikeReady` only checks the pilot.
         */
        public boolean bothSeatsFilled() { return pilotPresent() && gunnerPresent(); }
    }

    /**
     * The list order defines the index used by `stateFlag` and `isStrikeReady`, and it must match
     * the order of the data slots.
     */
    private final List<VehicleCrewEntry> vehicleCrews;
    // 指挥官仅在服务器端存在，客户端为 null。客户端按槽位保存由数据槽同步来的状态
    @Nullable
    private final Player owner;
    /**
     * Server mode is inferred from a non-null owner. A null owner therefore gets a `clientState`
     * array but no data slots, and all its states stay 0.
     */
    private final boolean serverSide;
    @Nullable
    private final int[] clientState;

    // ===== 指挥官（服务器）构造器=====
    public A10PermitMenu(int id, Inventory inv, List<VehicleCrewEntry> entries, @Nullable Player owner) {
        super(ModMenus.A10_PERMIT.get(), id);
        // The entries are copied into a new list, so later changes to the caller's list do not
        // reach the menu.
        this.vehicleCrews = new ArrayList<>(entries);
        this.owner = owner;
        this.serverSide = owner != null;
        this.clientState = serverSide ? null : new int[entries.size()];

        if (serverSide) {
            for (VehicleCrewEntry crew : entries) {
                int vehId = crew.vehicleEntityId();
                // 把服务器端状态同步到客户端：可控/滞空（1）、扫描中（2）、支持扫描（4）
                addDataSlot(new DataSlot() {
                    // The state is recomputed from the world every time slots are synced, so it
                    // always reflects the current vehicle.
                    @Override public int get() {
                        return readState(vehId);
                    }
                    // This is left empty because the server is the source of the value, and
                    // incoming sets have nothing to update.
                    @Override public void set(int value) {
                    }
                });
            }
            // 为每架已分配的飞行器向指挥官推送返回点
            if (owner instanceof ServerPlayer serverPlayer) {
                // Return points are sent only for entries whose vehicle entity currently exists in
                // the owner's level.
                for (VehicleCrewEntry crew : entries) {
                    if (owner.level().getEntity(crew.vehicleEntityId())
                            instanceof VehicleEntity ve) {
                        ReturnPointEditPayload
                                .pushReturnPoint(serverPlayer, ve);
                    }
                }
            }
        }
    }

    // ===== 客户端构造函数（从网络缓冲读取）=====
    public A10PermitMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.A10_PERMIT.get(), id);
        // The buffer layout is: int count, then for each vehicle an int id, a flag plus int id
        // plus UUID for the pilot, and the same for the gunner. Reads must follow the writer's
        // order exactly.
        int count = buf.readInt();
        this.vehicleCrews = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int vehId = buf.readInt();
            int pId = -1;
            UUID pUuid = null;
            if (buf.readBoolean()) { pId = buf.readInt(); pUuid = buf.readUUID(); }
            int gId = -1;
            UUID gUuid = null;
            if (buf.readBoolean()) { gId = buf.readInt(); gUuid = buf.readUUID(); }
            this.vehicleCrews.add(new VehicleCrewEntry(vehId, pId, pUuid, gId, gUuid));
        }
        this.owner = null;
        this.serverSide = false;
        this.clientState = new int[count];
        // Data slots are matched by registration order, so one slot per vehicle, added in list
        // order, lines up with the server's slots.
        for (int i = 0; i < count; i++) {
            int idx = i;
            addDataSlot(new DataSlot() {   // 保存服务器同步来的状态
                @Override public int get() { return clientState[idx]; }
                @Override public void set(int value) { clientState[idx] = value; }
            });
        }
    }

    // ===== 辅助方法 =====

    private boolean readLoiter(int vehicleEntityId) {
        // Returns false on the client, where there is no owner.
        if (owner == null || owner.level() == null) return false;
        Entity e = owner.level().getEntity(vehicleEntityId);
        // 飞行器当前能否被控制（滞空待命）
        return e instanceof VehicleEntity ve
                && FlightVehicleProfile.canControl(ve);
    }

    // 状态位：1 = 可控/滞空，2 = 扫描中，4 = 支持扫描（A-10A）
    private int readState(int vehicleEntityId) {
        // Example: a loitering, scanning A-10A gives 1|2|4 = 7, while another vehicle that is
        // loitering but not scanning gives 1. A missing entity gives 0.
        if (owner != null && owner.level().getEntity(vehicleEntityId)
                instanceof VehicleEntity ve) {
            return (readLoiter(vehicleEntityId) ? 1 : 0)
                    | (PlaneScanPayload.isScanning(ve) ? 2 : 0)
                    | (ve.getType() == ModEntities.A_10A.get() ? 4 : 0);
        }
        return 0;
    }

    /** 此飞行器是否正在扫描。扫描仅 A-10A 支持。*/
    public boolean isScanActive(int index) { return stateFlag(index, 2); }

    public boolean supportsScan(int index) { return stateFlag(index, 4); }

    private boolean stateFlag(int index, int flag) {
        // An out-of-range index returns false instead of throwing.
        if (index < 0 || index >= vehicleCrews.size()) return false;
        int state = serverSide
                ? readState(vehicleCrews.get(index).vehicleEntityId())
                : clientState[index];
        return (state & flag) != 0;
    }

    /**
     * A vehicle is ready only if the pilot seat is filled and bit 1 (controllable or loitering) is
     * set. The client reads the synced bit and the server checks the world directly.
     */
    public boolean isStrikeReady(int vehicleIndex) {
        if (vehicleIndex < 0 || vehicleIndex >= vehicleCrews.size()) return false;
        VehicleCrewEntry crew = vehicleCrews.get(vehicleIndex);
        if (!crew.pilotPresent()) return false;
        if (!serverSide) {
            return clientState != null && (clientState[vehicleIndex] & 1) != 0;
        }
        return readLoiter(crew.vehicleEntityId());
    }

    public List<VehicleCrewEntry> getVehicleCrews() { return vehicleCrews; }

    /**
     * With no slots, a shift-click never moves anything.
     */
    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The menu never closes because of the player's distance or state.
        return true;
    }
}
