/*
 * Runs the permit menu through which a player orders the aircraft of a fixed list of
 * AirForceEntity crew to take off or return, or removes a crew member's authorization. The server
 * constructor snapshots the crew, pushes each vehicle's return point to the player and seeds two
 * bitmasks from the vehicles' persistent data. The client constructor rebuilds the same snapshot
 * from a buffer. Both register the same two DataSlots, so the masks reach the screen through
 * normal menu data sync; bit i always belongs to crew index i. On the server, clickMenuButton
 * routes each order and updates the masks.
 */
package com.lorrovia.myorderliness.common.client.menu;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.common.register.items.VehiclePermitItem;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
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
 * 基洛夫许可证容器菜单。
 * <p>
 * 管理各乘员所乘载具的起飞/返航状态。
 */
public class KirovPermitMenu extends AbstractContainerMenu {

    /** 乘员快照 */
    private final List<SoldierEntry> soldiers;

    /** 乘员引用 */
    public record SoldierEntry(int id, UUID uuid) {}

    /** 起飞状态位掩码 */
    public final DataSlot takeoffFlags = DataSlot.standalone();
    /** 返航状态位掩码 */
    public final DataSlot returnFlags = DataSlot.standalone();

    /**
     * Server-side constructor. Each entity is stored as a (network id, UUID) pair in list order,
     * and that order decides which bit of each mask belongs to which crew member.
     */
    public KirovPermitMenu(int id, Inventory inv, List<? extends Entity> soldierEntities) {
        super(ModMenus.KIROV_PERMIT.get(), id);
        this.soldiers = new ArrayList<>(soldierEntities.size());
        for (Entity e : soldierEntities) {
            soldiers.add(new SoldierEntry(e.getId(), e.getUUID()));
        }

        // Data slots are matched between server and client by registration order, so this order
        // must equal the one in the buffer constructor.
        addDataSlot(takeoffFlags);
        addDataSlot(returnFlags);

        // Return points are pushed only when the opening player is a ServerPlayer: one push for
        // each crew member riding a VehicleEntity, for that vehicle.
        if (inv.player instanceof ServerPlayer serverPlayer) {
            for (Entity e : soldierEntities) {
                if (e instanceof AirForceEntity soldier && soldier.getVehicle() instanceof VehicleEntity ve) {
                    ReturnPointEditPayload.pushReturnPoint(serverPlayer, ve);
                }
            }
        }

        // Seeds the masks from the vehicle's persistent flags. If crew index 2 rides a vehicle
        // whose MyOrderlinessTakeoff is true, bit 2 (value 4) of takeoffFlags is set. Entries that
        // are not AirForceEntity, or that ride nothing, leave their bits at zero.
        for (int i = 0; i < soldierEntities.size(); i++) {
            if (soldierEntities.get(i) instanceof AirForceEntity soldier && soldier.getVehicle() != null) {
                CompoundTag data = soldier.getVehicle().getPersistentData();
                if (data.getBoolean("MyOrderlinessTakeoff")) takeoffFlags.set(takeoffFlags.get() | (1 << i));
                if (data.getBoolean("MyOrderlinessReturn")) returnFlags.set(returnFlags.get() | (1 << i));
            }
        }
    }

    /**
     * Client-side constructor. It reads an int count and then, for each entry, an int network id
     * followed by a UUID, so the sending side must write the snapshot in exactly that order.
     */
    public KirovPermitMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.KIROV_PERMIT.get(), id);
        int count = buf.readInt();
        this.soldiers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            soldiers.add(new SoldierEntry(buf.readInt(), buf.readUUID()));
        }
        addDataSlot(takeoffFlags);
        addDataSlot(returnFlags);
    }

    // ── 快照查询 ────────────────────────────────────────────────

    public List<SoldierEntry> getSoldiers() {
        return soldiers;
    }

    @Nullable
    public SoldierEntry getSoldierEntry(int index) {
        return (index >= 0 && index < soldiers.size()) ? soldiers.get(index) : null;
    }

    // ── 菜单生命周期 ────────────────────────────────────────────

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int slot) {
        return ItemStack.EMPTY;
    }

    /** 按钮 id = 乘员下标 * 10 + 动作（0 起飞，1 返航，2 解除授权）。 */
    @Override
    public boolean clickMenuButton(@NotNull Player player, int id) {
        // Decodes the button id: 21 gives soldierIndex 2 and action 1 (return). An out-of-range
        // index is rejected at once. An action with no branch, such as 3, still goes through the
        // lookups below and then ends in false.
        int soldierIndex = id / 10;
        int action = id % 10;

        if (soldierIndex < 0 || soldierIndex >= soldiers.size()) return false;
        SoldierEntry entry = soldiers.get(soldierIndex);

        // The crew member is resolved only on a server level, by UUID rather than by the
        // snapshotted network id. On a client level, or when the entity is gone or dead, nothing
        // happens and false is returned.
        if (!(player.level() instanceof ServerLevel serverLevel)) return false;
        Entity entity = serverLevel.getEntity(entry.uuid());
        if (!(entity instanceof AirForceEntity soldier && soldier.isAlive())) return false;

        Entity vehicle = soldier.getVehicle();
        // A living crew member who rides nothing gets a status-bar message instead of an order,
        // and no bits change.
        if (vehicle == null) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.permit.no_authorized_soldier"),
                    true);
            return false;
        }

        // Takeoff and return each set their own bit and clear the other, so after a click the
        // screen shows at most one of the two states for this crew member.
        if (action == 0) {
            HeliAndPlaneCommandRouter.commandTakeoff(vehicle);
            takeoffFlags.set(takeoffFlags.get() | (1 << soldierIndex));
            returnFlags.set(returnFlags.get() & ~(1 << soldierIndex));
            player.displayClientMessage(Component.translatable("message.myorderliness.machete.takeoff"), true);
            return true;
        } else if (action == 1) {
            HeliAndPlaneCommandRouter.commandReturn(vehicle);
            returnFlags.set(returnFlags.get() | (1 << soldierIndex));
            takeoffFlags.set(takeoffFlags.get() & ~(1 << soldierIndex));
            player.displayClientMessage(Component.translatable("message.myorderliness.kirov_permit.return"), true);
            return true;
        } else if (action == 2) {
            // The vehicle reference was captured before the dismount, so the router can clear the
            // vehicle's crew tasks and navigation data. Then both bits are cleared, the soldier
            // dismounts, and its authorization and vehicle binding are dropped.
            HeliAndPlaneCommandRouter.clearCrewTasks(vehicle);
            HeliAndPlaneCommandRouter.clearHeliNavNbt(vehicle);

            takeoffFlags.set(takeoffFlags.get() & ~(1 << soldierIndex));
            returnFlags.set(returnFlags.get() & ~(1 << soldierIndex));

            soldier.stopRiding();
            soldier.setVehicleAuthorized(false);
            soldier.clearVehicleBinding();

            player.displayClientMessage(
                    Component.translatable("message.myorderliness.kirov_permit.deauthorized"), true);
            return true;
        }
        return false;
    }

    /**
     * These read the synced masks, so on the client they return what the server last sent: index 0
     * tests value 1, index 3 tests value 8.
     */
    public boolean isTakingOff(int index) { return (takeoffFlags.get() & (1 << index)) != 0; }
    public boolean isReturning(int index) { return (returnFlags.get() & (1 << index)) != 0; }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The menu stays open while the player is alive and holds any VehiclePermitItem in the
        // main hand or, failing that, in the off hand.
        if (!player.isAlive()) return false;
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof VehiclePermitItem)) {
            stack = player.getItemInHand(InteractionHand.OFF_HAND);
        }
        return stack.getItem() instanceof VehiclePermitItem;
    }
}
