package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * AC-130H master revoke-vehicle packet.
 *
 * <p>Targets the vehicle so all passengers (gunner seats etc.) are cleared at once.
 *
 * <p>Server flow:
 * <ol>
 *   <li>Validate the player's open menu is an {@link Ac130hPermitMenu} with the
 *       same container id.</li>
 *   <li>Iterate every passenger; for each {@link AirForceEntity} set
 *       {@code setVehicleAuthorized(false)} + {@code clearVehicleBinding()}
 *       + {@code stopRiding()}.</li>
 * </ol>
 */
public record Ac130hDeauthorizePayload(int containerId, int vehicleEntityId)
        implements CustomPacketPayload {

    public static final Type<Ac130hDeauthorizePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "ac130h_deauthorize"));

    public static final StreamCodec<ByteBuf, Ac130hDeauthorizePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT,  Ac130hDeauthorizePayload::containerId,
                    ByteBufCodecs.INT,  Ac130hDeauthorizePayload::vehicleEntityId,
                    Ac130hDeauthorizePayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(Ac130hDeauthorizePayload payload, ServerPlayer player) {
        var container = player.containerMenu;
        if (container.containerId != payload.containerId()) return;
        if (!(container instanceof Ac130hPermitMenu)) return;

        var level = player.serverLevel();
        var vehicle = level.getEntity(payload.vehicleEntityId());
        if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive()) return;
        // A crew whose pilot serves another commander is not the sender's to command.
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
        if (pilot != null && !player.getUUID().equals(pilot.getCommanderUuid())) return;

        // Eject all passenger soldiers.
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
