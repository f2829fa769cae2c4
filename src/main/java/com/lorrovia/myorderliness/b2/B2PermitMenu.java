/*
 * This menu commands a B-2 fleet on both server and client. It holds the vehicle id list and a
 * 14-slot data array that the server refreshes for the selected plane and syncs to B2PermitScreen.
 * Slot 0 is the selected index; slots 1 to 4 hold mission state, rounds, and medium and small
 * ammunition. Slot 5 flags whether a return point exists, and slots 6 to 11 hold its x, y and z,
 * each split into halves.
 */
package com.lorrovia.myorderliness.b2;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.common.register.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class B2PermitMenu extends AbstractContainerMenu {
	public final List<Integer> vehicles;
	private final Player owner;
	public final ContainerData data = new SimpleContainerData(14);

	public B2PermitMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		this(id, inv, read(buf));
	}

	private static List<Integer> read(RegistryFriendlyByteBuf buf) {
		int count = buf.readVarInt();
		// A malformed count is rejected before any ids are read, which also caps the list at 1024
		// entries.
		if (count < 1 || count > 1024) throw new IllegalArgumentException("B2 fleet size");
		ArrayList<Integer> ids = new ArrayList<>();
		for (int i = 0; i < count; i++) ids.add(buf.readInt());
		return ids;
	}

	public B2PermitMenu(int id, Inventory inv, List<Integer> vehicles) {
		super(ModMenus.B2_PERMIT.get(), id);
		// An unmodifiable copy keeps the id list fixed while slot 0 indexes into it.
		this.vehicles = List.copyOf(vehicles);
		this.owner = inv.player;
		addDataSlots(data);
	}

	public B2BomberEntity selected() {
		int index = data.get(0);
		// An out-of-range index, an unloaded id or an entity of another kind all give null.
		return index >= 0 && index < vehicles.size()
				&& owner.level().getEntity(vehicles.get(index)) instanceof B2BomberEntity plane ? plane : null;
	}

	public static boolean owned(B2BomberEntity plane, Player player) {
		// The player owns the plane only through its first passenger: an alive, authorized pilot
		// whose commander is this player and who is either unbound or bound to this very plane.
		return plane.isAlive() && plane.getFirstPassenger() instanceof AirForceEntity pilot
				&& pilot.isAlive() && pilot.isPilot() && pilot.isVehicleAuthorized()
				&& player.getUUID().equals(pilot.getCommanderUuid())
				&& (pilot.getBoundVehicleUuid() == null || pilot.getBoundVehicleUuid().equals(plane.getUUID()));
	}

	@Override
	public void broadcastChanges() {
		B2BomberEntity plane = selected();
		// Slots are filled only on the server and only while the player still commands the
		// selected plane; otherwise they keep their last values before syncing.
		if (!owner.level().isClientSide && plane != null && owned(plane, owner)) {
			data.set(1, plane.mission().state().ordinal());
			data.set(2, plane.mission().rounds());
			data.set(3, plane.ammunition("MediumBomb"));
			data.set(4, plane.ammunition("SmallBomb"));
			BlockPos home = ReturnPointEditPayload.effectiveReturnPos(plane);
			data.set(5, home == null ? 0 : 1);
			// Without a return point only the flag drops to 0, and the coordinate slots keep their
			// old values.
			if (home != null) {
				putInt(6, home.getX());
				putInt(8, home.getY());
				putInt(10, home.getZ());
			}
		}
		super.broadcastChanges();
	}

	// Splits an int across two 16-bit data slots.
	private void putInt(int slot, int value) {
		data.set(slot, value & 0xFFFF);
		data.set(slot + 1, value >>> 16);
	}

	public int coordinate(int slot) {
		// For -5 the slots hold 0xFFFB and 0xFFFF; the mask strips any sign extension of the low
		// half, and the shift restores 0xFFFFFFFB, which is -5.
		return (data.get(slot) & 0xFFFF) | (data.get(slot + 1) << 16);
	}

	@Override
	public boolean stillValid(@NotNull Player player) {
		// The menu stays open only for its own player and only while at least one listed plane is
		// still commanded by that player.
		return player == owner && vehicles.stream().anyMatch(id -> {
			Entity entity = player.level().getEntity(id);
			return entity instanceof B2BomberEntity plane && owned(plane, player);
		});
	}

	@Override
	public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
		// The menu has no item slots, so shift-clicking never moves anything.
		return ItemStack.EMPTY;
	}
}
