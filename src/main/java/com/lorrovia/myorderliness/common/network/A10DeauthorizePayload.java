/*
 * Handles a request, sent from an open A-10 permit menu, to revoke every living air-force soldier
 * aboard one vehicle and dismount it. The payload is two ints: the menu's container id and the
 * vehicle's entity id. handle acts only if the player's current menu has that id and is an
 * A10PermitMenu, if the id names a live VehicleEntity in the player's level, and if any pilot the
 * router finds has the sender as commander.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public record A10DeauthorizePayload(int containerId, int vehicleEntityId) implements CustomPacketPayload {
    public static final Type<A10DeauthorizePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "a10_deauthorize"));

    public static final StreamCodec<ByteBuf, A10DeauthorizePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, A10DeauthorizePayload::containerId,
            ByteBufCodecs.INT, A10DeauthorizePayload::vehicleEntityId,
            A10DeauthorizePayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(A10DeauthorizePayload payload, ServerPlayer player) {
        var container = player.containerMenu;
        // A container id that no longer matches means the menu was closed or replaced, so the
        // packet is dropped.
        if (container.containerId != payload.containerId()) return;
        if (!(container instanceof A10PermitMenu)) return;

        var level = player.serverLevel();
        var vehicle = level.getEntity(payload.vehicleEntityId());
        if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive()) return;
        // A crew whose pilot serves another commander is not the sender's to command.
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
        // When no pilot is found this check passes, so an unpiloted vehicle can be cleared by
        // whoever holds the menu.
        if (pilot != null && !player.getUUID().equals(pilot.getCommanderUuid())) return;

        for (int i = 0; i < ve.getMaxPassengers(); i++) {
            var passenger = ve.getNthEntity(i);
            if (passenger instanceof AirForceEntity soldier && soldier.isAlive()) {
                soldier.setVehicleAuthorized(false);
                soldier.clearVehicleBinding();
                soldier.stopRiding();
            }
        }
    }
}
