/*
 * Runs the vehicle permit menu for ArmyEntity drivers: it groups them by the vehicle they rode
 * when it opened and keeps navigation, patrol and crew-count state live on the screen. The server
 * constructor snapshots each driver's network id, UUID and vehicle id, and the client constructor
 * reads the same triple from a buffer. There is no button handler. Instead, on the server, each
 * broadcastChanges call re-reads every snapshotted driver and writes three DataSlots before the
 * normal sync sends them. Static helpers let server code check that a vehicle id from the client
 * belongs to the open menu, and find that vehicle's driver.
 */
package com.lorrovia.myorderliness.common.client.menu;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.common.register.items.VehiclePermitItem;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 苏达悠车辆许可证菜单 — 按载具分组的驾驶员列表。
 * <p>
 * 服务端在 {@link #broadcastChanges} 中读取 ArmyEntity 状态，
 * 经 DataSlot 同步导航/巡逻位掩码与可控乘员数；客户端通过
 * {@link #isNavigating} / {@link #isPatrolling} / {@link #getCrewCount} 读取。
 */
public class SodayoPermitMenu extends AbstractContainerMenu {

    /** 驾驶员快照（含打开菜单时所乘载具 id） */
    private final List<SoldierEntry> soldiers;

    /**
     * vehicleId is fixed when the menu opens; it is -1 when the driver was not on a VehicleEntity.
     */
    public record SoldierEntry(int id, UUID uuid, int vehicleId) {}

    /** bit{@code slotIndex} = 该士兵当前有导航目标（ArmyEntity.hasDriveTarget） */
    public final DataSlot goFlags = DataSlot.standalone();
    /** bit{@code slotIndex} = 该士兵当前巡逻中（ArmyEntity.isPatrolling） */
    public final DataSlot patrolFlags = DataSlot.standalone();
    /** 存活、在载具上且已授权的驾驶员数 */
    public final DataSlot crewCount = DataSlot.standalone();

    /** 服务端持有，用于 broadcastChanges 时读 ArmyEntity 状态；客户端为 null。 */
    @Nullable
    private final ServerPlayer owner;

    /**
     * Both constructors use this, so server and client register the three slots in one order,
     * which index-based data-slot sync relies on.
     */
    private void addSodayoSlots() {
        addDataSlot(goFlags);
        addDataSlot(patrolFlags);
        addDataSlot(crewCount);
    }

    public SodayoPermitMenu(int id, Inventory inv, List<? extends Entity> soldierEntities) {
        super(ModMenus.SODAYO_PERMIT.get(), id);
        // Keeping the ServerPlayer is what turns on the state refresh in broadcastChanges. On the
        // client it is null, so the client only receives values.
        this.owner = inv.player instanceof ServerPlayer sp ? sp : null;
        this.soldiers = new ArrayList<>(soldierEntities.size());
        for (Entity e : soldierEntities) {
            soldiers.add(new SoldierEntry(e.getId(), e.getUUID(), vehicleIdOf(e)));
        }
        addSodayoSlots();
    }

    /** 客户端重建：从 buf 还原驾驶员快照（含 vehicleId）；状态读同步 DataSlot。 */
    public SodayoPermitMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.SODAYO_PERMIT.get(), id);
        this.owner = null;
        // Wire order is an int count, then for each entry an int network id, a UUID and an int
        // vehicle id.
        int count = buf.readInt();
        this.soldiers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            soldiers.add(new SoldierEntry(buf.readInt(), buf.readUUID(), buf.readInt()));
        }
        addSodayoSlots();
    }

    /** 驾驶员所在载具实体 id；不在 VehicleEntity 上 → -1。 */
    private static int vehicleIdOf(Entity e) {
        return e.getVehicle() instanceof VehicleEntity ve ? ve.getId() : -1;
    }

    /** 按载具分组：vehicleId → 该车驾驶员槽 index（排除 -1）。 */
    public Map<Integer, List<Integer>> groupByVehicle() {
        // LinkedHashMap keeps vehicles in first-seen order, and entries with -1 are skipped.
        // Example: vehicle ids [7, -1, 7, 9] give {7: [0, 2], 9: [3]}.
        Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < soldiers.size(); i++) {
            int vid = soldiers.get(i).vehicleId();
            if (vid >= 0) groups.computeIfAbsent(vid, k -> new ArrayList<>()).add(i);
        }
        return groups;
    }

    public List<SoldierEntry> getSoldiers() {
        return soldiers;
    }

    @Nullable
    public SoldierEntry getSoldierEntry(int index) {
        return (index >= 0 && index < soldiers.size()) ? soldiers.get(index) : null;
    }

    /** 读同步 DataSlot 的导航状态。 */
    public boolean isNavigating(int index) {
        return (goFlags.get() & (1 << index)) != 0;
    }

    public boolean isPatrolling(int index) {
        return (patrolFlags.get() & (1 << index)) != 0;
    }

    /** 读同步 DataSlot 的可控乘员数（服务端在 {@link #broadcastChanges} 更新）。 */
    public int getCrewCount() {
        return crewCount.get();
    }

    // ── 服务端解析 ──

    /**
     * 服务端解析指令目标载具：玩家当前菜单须为该 containerId 的本菜单，
     * 载具须属于菜单中某驾驶员且存活，否则返回 null。
     */
    @Nullable
    public static VehicleEntity resolveTargetVehicle(ServerPlayer player, int containerId, int vehicleEntityId) {
        AbstractContainerMenu container = player.containerMenu;
        // The container id ties the request to the menu the player has open right now; a request
        // naming any other container id yields null.
        if (container.containerId != containerId) return null;

        if (container instanceof SodayoPermitMenu menu) {
            // The vehicle id must appear in the snapshot taken at opening. The entity with that id
            // must currently exist, be a VehicleEntity and be alive.
            boolean inMenu = menu.getSoldiers().stream().anyMatch(e -> e.vehicleId() == vehicleEntityId);
            if (inMenu) {
                var entity = player.serverLevel().getEntity(vehicleEntityId);
                if (entity instanceof VehicleEntity ve && ve.isAlive()) return ve;
            }
            return null;
        }

        return null;
    }

    /** 载具首座上存活且已授权的 ArmyEntity，否则 null。 */
    @Nullable
    public static ArmyEntity driverOf(VehicleEntity ve) {
        // Seat 0 holds the driver. A vehicle whose first seat is empty, not an ArmyEntity, dead or
        // unauthorized yields null.
        Entity driver = ve.getNthEntity(0);
        return driver instanceof ArmyEntity s && s.isAlive() && s.isVehicleAuthorized() ? s : null;
    }

    // ── 状态同步（每次读 ArmyEntity getter 写同步 DataSlot）──

    @Override
    public void broadcastChanges() {
        // Rebuilds the masks from scratch on each call while the owner is connected. Drivers are
        // looked up by snapshotted network id, and a driver counts only if alive, mounted and
        // authorized.
        if (owner != null && !owner.hasDisconnected()) {
            int mask = 0;
            int patrolMask = 0;
            int crew = 0;
            ServerLevel level = owner.serverLevel();
            for (int i = 0; i < soldiers.size(); i++) {
                var entity = level.getEntity(soldiers.get(i).id());
                // Example: drivers 0 and 2 qualify and only driver 2 has a drive target; this
                // gives crew 2 and mask 4, with bit 0 left clear.
                if (entity instanceof ArmyEntity s && s.isAlive() && s.getVehicle() != null && s.isVehicleAuthorized()) {
                    crew++;
                    if (s.hasDriveTarget()) mask |= (1 << i);
                    if (s.isPatrolling()) patrolMask |= (1 << i);
                }
            }
            // A slot is written only when its value changed. The refresh must run before
            // super.broadcastChanges, which sends the changed slots to the client.
            if (goFlags.get() != mask) goFlags.set(mask);
            if (patrolFlags.get() != patrolMask) patrolFlags.set(patrolMask);
            if (crewCount.get() != crew) crewCount.set(crew);
        }
        super.broadcastChanges();
    }

    // ── 菜单生命周期 ────────────────────────────────────────────

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The menu stays open while the player is alive and holds any VehiclePermitItem, checked
        // in the main hand first and then the off hand.
        if (!player.isAlive()) return false;
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof VehiclePermitItem)) stack = player.getItemInHand(InteractionHand.OFF_HAND);
        return stack.getItem() instanceof VehiclePermitItem;
    }
}
