/*
 * Drives the AH6 permit screen, which sends takeoff, return, undeploy and shutdown orders to
 * soldiers' aircraft. The server constructor records each soldier's id and UUID, pushes return
 * points for the vehicles they ride, and seeds three bitmask data slots from vehicle NBT and
 * patrol state. The client constructor decodes the same soldier list and registers the same three
 * slots so they sync. Button clicks are decoded into a soldier index and an action, routed through
 * HeliAndPlaneCommandRouter, and reflected in the bitmasks that the is* queries read.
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

public class Ah6PermitMenu extends AbstractContainerMenu {

    /**
     * A soldier's index in this list is its bit position in all three flag masks.
     */
    private final List<SoldierEntry> soldiers;

    public record SoldierEntry(int id, UUID uuid) {}

    /**
     * Bitmasks with bit i set for soldier i; both constructors add them in the same order so the
     * sync pairs them.
     */
    public final DataSlot takeoffFlags = DataSlot.standalone();
    public final DataSlot returnFlags = DataSlot.standalone();
    public final DataSlot patrolFlags = DataSlot.standalone();

    public Ah6PermitMenu(int id, Inventory inv, List<? extends Entity> soldierEntities) {
        super(ModMenus.AH6_PERMIT.get(), id);
        // List order follows soldierEntities, so soldier i here is entity i in the flag loop
        // below.
        this.soldiers = new ArrayList<>(soldierEntities.size());
        for (Entity e : soldierEntities) {
            soldiers.add(new SoldierEntry(e.getId(), e.getUUID()));
        }
        addDataSlot(takeoffFlags);
        addDataSlot(returnFlags);
        addDataSlot(patrolFlags);

        // Only a server player pushes return points, and only for AirForceEntity soldiers
        // currently riding a VehicleEntity.
        if (inv.player instanceof ServerPlayer serverPlayer) {
            for (Entity e : soldierEntities) {
                if (e instanceof AirForceEntity soldier && soldier.getVehicle() instanceof VehicleEntity ve) {
                    ReturnPointEditPayload.pushReturnPoint(serverPlayer, ve);
                }
            }
        }
        // Soldiers that are not AirForceEntity or ride nothing leave their bits clear; if only
        // soldier 2's vehicle has MyOrderlinessTakeoff set, takeoffFlags becomes 1 << 2 = 4.
        for (int i = 0; i < soldierEntities.size(); i++) {
            if (!(soldierEntities.get(i) instanceof AirForceEntity soldier)) continue;
            Entity vehicle = soldier.getVehicle();
            if (vehicle == null) continue;
            CompoundTag data = vehicle.getPersistentData();
            if (data.getBoolean("MyOrderlinessTakeoff")) {
                takeoffFlags.set(takeoffFlags.get() | (1 << i));
            }
            if (data.getBoolean("MyOrderlinessReturn")) {
                returnFlags.set(returnFlags.get() | (1 << i));
            }
            // Patrol state comes from the soldier rather than the vehicle NBT: any non-null patrol
            // center counts.
            if (soldier.getPatrolCenter() != null) {
                patrolFlags.set(patrolFlags.get() | (1 << i));
            }
        }
    }

    public Ah6PermitMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.AH6_PERMIT.get(), id);
        // Buffer layout is an int count, then per soldier an int entity id followed by its UUID.
        int count = buf.readInt();
        this.soldiers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            soldiers.add(new SoldierEntry(buf.readInt(), buf.readUUID()));
        }
        addDataSlot(takeoffFlags);
        addDataSlot(returnFlags);
        addDataSlot(patrolFlags);
    }

    public List<SoldierEntry> getSoldiers() {
        return soldiers;
    }

    @Nullable
    public SoldierEntry getSoldierEntry(int index) {
        // Out-of-range indices give null instead of throwing.
        if (index < 0 || index >= soldiers.size()) return null;
        return soldiers.get(index);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int slot) {
        return ItemStack.EMPTY;
    }

    public boolean clickMenuButton(@NotNull Player player, int id) {
        // The button id packs soldierIndex * 10 + action, so id 21 is soldier 2, action 1
        // (return); only actions 0, 1, 2 and 4 are handled, and any other digit returns false.
        int soldierIndex = id / 10;
        int action = id % 10;

        if (soldierIndex < 0 || soldierIndex >= soldiers.size()) return false;
        SoldierEntry entry = soldiers.get(soldierIndex);

        // Only the server acts; on the client this returns false without touching the flags.
        if (!(player.level() instanceof ServerLevel serverLevel)) return false;

        // The soldier is resolved by the stored UUID rather than the int id; dead soldiers and
        // non-AirForceEntity results are rejected without a message.
        Entity entity = serverLevel.getEntity(entry.uuid());
        if (!(entity instanceof AirForceEntity soldier) || !soldier.isAlive()) return false;

        Entity vehicle = soldier.getVehicle();
        // A soldier riding nothing cannot take orders, so the player gets an action-bar message
        // and the flags stay unchanged.
        if (vehicle == null) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.no_authorized_soldier"), true);
            return false;
        }

        // Takeoff sets this soldier's takeoff bit and clears its return and patrol bits; for
        // soldier 1 that ORs in 0b10 and ANDs the other masks with ~0b10.
        if (action == 0) {
            HeliAndPlaneCommandRouter.commandTakeoff(vehicle);
            takeoffFlags.set(takeoffFlags.get() | (1 << soldierIndex));
            returnFlags.set(returnFlags.get() & ~(1 << soldierIndex));
            patrolFlags.set(patrolFlags.get() & ~(1 << soldierIndex));
            player.displayClientMessage(Component.translatable("message.myorderliness.machete.takeoff"), true);
            return true;
        }

        // Mirrors takeoff: the return bit is set and the takeoff and patrol bits are cleared.
        if (action == 1) {
            HeliAndPlaneCommandRouter.commandReturn(vehicle);
            returnFlags.set(returnFlags.get() | (1 << soldierIndex));
            takeoffFlags.set(takeoffFlags.get() & ~(1 << soldierIndex));
            patrolFlags.set(patrolFlags.get() & ~(1 << soldierIndex));
            player.displayClientMessage(Component.translatable("message.myorderliness.ah6_permit.return"), true);
            return true;
        }

        if (action == 2) {
            // Undeploy: 清乘员任务 + 清导航 NBT + 撤下飞行员 + 剥夺授权。
            HeliAndPlaneCommandRouter.clearCrewTasks(vehicle);
            HeliAndPlaneCommandRouter.clearHeliNavNbt(vehicle);
            // All three bits are cleared before the soldier is dismounted and loses its vehicle
            // authorization and binding.
            takeoffFlags.set(takeoffFlags.get() & ~(1 << soldierIndex));
            returnFlags.set(returnFlags.get() & ~(1 << soldierIndex));
            patrolFlags.set(patrolFlags.get() & ~(1 << soldierIndex));
            soldier.stopRiding();
            soldier.setVehicleAuthorized(false);
            soldier.clearVehicleBinding();
            player.displayClientMessage(Component.translatable("message.myorderliness.ah6_permit.deauthorized"), true);
            return true;
        }

        // Shutdown (action=4): 关闭引擎，不撤下飞行员。
        if (action == 4) {
            HeliAndPlaneCommandRouter.commandShutdown(vehicle);
            takeoffFlags.set(takeoffFlags.get() & ~(1 << soldierIndex));
            returnFlags.set(returnFlags.get() & ~(1 << soldierIndex));
            patrolFlags.set(patrolFlags.get() & ~(1 << soldierIndex));
            // Clears all bits like undeploy but keeps the soldier seated and shows no message.
            return true;
        }

        return false;
    }

    /**
     * On the client this reflects the last mask the server sent.
     */
    public boolean isTakingOff(int index) {
        return (takeoffFlags.get() & (1 << index)) != 0;
    }

    public boolean isReturning(int index) {
        return (returnFlags.get() & (1 << index)) != 0;
    }

    public boolean isPatrolling(int index) {
        return (patrolFlags.get() & (1 << index)) != 0;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The server polls this and closes the menu on false; the main hand is tried first, then
        // the off hand, so a permit in either hand keeps it open.
        if (!player.isAlive()) return false;
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof VehiclePermitItem)) {
            stack = player.getItemInHand(InteractionHand.OFF_HAND);
        }
        return stack.getItem() instanceof VehiclePermitItem;
    }
}
