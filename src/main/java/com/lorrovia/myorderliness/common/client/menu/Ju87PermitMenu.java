/*
 * Backs the JU-87 permit screen as a container with no item slots that only carries the list of
 * vehicles with their pilot and gunner seats. The server constructor copies the given crew list
 * and, for a server player, pushes the return point of each vehicle it can resolve. The client
 * constructor decodes the same list from the opening buffer.
 */
package com.lorrovia.myorderliness.common.client.menu;

import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.common.register.items.VehiclePermitItem;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * JU-87 Stuka 武器运用许可证 Container。客户端从 FriendlyByteBuf 重建
 * VehicleCrewEntry。
 */
public class Ju87PermitMenu extends AbstractContainerMenu {

    private final List<VehicleCrewEntry> vehicleCrews;

    /**
     * Pairs a vehicle entity id with pilot and gunner ids and UUIDs; -1 marks an empty seat, and
     * its UUID is then null when decoded.
     */
    public record VehicleCrewEntry(int vehicleEntityId, int pilotId, UUID pilotUuid, int gunnerId, UUID gunnerUuid) {
        public boolean pilotPresent() {
            return pilotId != -1;
        }
        public boolean gunnerPresent() {
            return gunnerId != -1;
        }
        public boolean bothSeatsFilled() {
            return pilotPresent() && gunnerPresent();
        }
    }

    public Ju87PermitMenu(int id, Inventory inv, List<VehicleCrewEntry> entries) {
        super(ModMenus.JU87_PERMIT.get(), id);
        this.vehicleCrews = new ArrayList<>(entries);
        // Return points are pushed only for a server player and only for ids that still resolve to
        // a VehicleEntity in that player's level.
        if (inv.player instanceof ServerPlayer serverPlayer) {
            for (VehicleCrewEntry crew : entries) {
                if (serverPlayer.level().getEntity(crew.vehicleEntityId()) instanceof VehicleEntity ve) {
                    ReturnPointEditPayload.pushReturnPoint(serverPlayer, ve);
                }
            }
        }
    }

    public Ju87PermitMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.JU87_PERMIT.get(), id);

        // Per vehicle the buffer holds an int vehicle id, then a boolean pilot flag with an int id
        // and UUID when set, then the same for the gunner; the read order must match the writer.
        int count = buf.readInt();
        this.vehicleCrews = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int vehId = buf.readInt();
            // -1 and null stand for an empty seat, matching pilotPresent and gunnerPresent.
            int pId = -1;
            UUID pUuid = null;
            if (buf.readBoolean()) {
                pId = buf.readInt();
                pUuid = buf.readUUID();
            }
            int gId = -1;
            UUID gUuid = null;
            if (buf.readBoolean()) {
                gId = buf.readInt();
                gUuid = buf.readUUID();
            }
            vehicleCrews.add(new VehicleCrewEntry(vehId, pId, pUuid, gId, gUuid));
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<VehicleCrewEntry> getVehicleCrews() {
        return vehicleCrews;
    }

    @Override
    @NotNull
    public ItemStack quickMoveStack(@NotNull Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The menu closes once the player dies or holds no vehicle permit in either hand; the main
        // hand is checked first.
        if (!player.isAlive()) return false;
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof VehiclePermitItem)) {
            stack = player.getItemInHand(InteractionHand.OFF_HAND);
        }
        return stack.getItem() instanceof VehiclePermitItem;
    }
}
