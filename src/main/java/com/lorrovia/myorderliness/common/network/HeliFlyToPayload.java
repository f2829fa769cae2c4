/*
 * Carries a fly-to order from an AH-6, Mi-28 or Kirov permit menu: the container id, the clicked
 * soldier's row index and a target block. handle takes the soldier's UUID from whichever of those
 * menus is open and finds the living AirForceEntity in the sender's level. It then passes the
 * vehicle that soldier rides, with the target, to the command router. A stale container id,
 * another menu, an empty row, or a dead, missing or dismounted soldier drops the packet silently.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.client.menu.Ah6PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.KirovPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Mi28PermitMenu;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Fly-to packet. Server resolves the soldier → its vehicle
 * → calls {@link HeliAndPlaneCommandRouter#commandFlyTo}.
 *
 * <p>Accepted from the AH-6, Mi-28 and Kirov permit menus.
 */
public record HeliFlyToPayload(int containerId, int soldierIndex,
                               int targetX, int targetY, int targetZ)
        implements CustomPacketPayload {

    public static final Type<HeliFlyToPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "fly_to"));

    /**
     * The field order here is the wire order: five ints, containerId, soldierIndex, then X, Y, Z.
     */
    public static final StreamCodec<ByteBuf, HeliFlyToPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT,  HeliFlyToPayload::containerId,
                    ByteBufCodecs.INT,  HeliFlyToPayload::soldierIndex,
                    ByteBufCodecs.INT,  HeliFlyToPayload::targetX,
                    ByteBufCodecs.INT,  HeliFlyToPayload::targetY,
                    ByteBufCodecs.INT,  HeliFlyToPayload::targetZ,
                    HeliFlyToPayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HeliFlyToPayload payload, ServerPlayer player) {
        var container = player.containerMenu;
        if (container.containerId != payload.containerId()) return;

        // The index is looked up in the server's own menu, so the client can only pick soldiers
        // that menu holds. A null entry leaves uuid null.
        UUID uuid = null;
        if (container instanceof Ah6PermitMenu ah6) {
            var e = ah6.getSoldierEntry(payload.soldierIndex());
            if (e != null) uuid = e.uuid();
        } else if (container instanceof Mi28PermitMenu mi28) {
            var e = mi28.getSoldierEntry(payload.soldierIndex());
            if (e != null) uuid = e.uuid();
        } else if (container instanceof KirovPermitMenu kirov) {
            var e = kirov.getSoldierEntry(payload.soldierIndex());
            if (e != null) uuid = e.uuid();
        }
        if (uuid == null) return;

        var level = player.serverLevel();
        var entity = level.getEntity(uuid);
        if (!(entity instanceof AirForceEntity clicked) || !clicked.isAlive()) return;
        // The router is given the vehicle the soldier rides, not the soldier itself.
        var vehicle = clicked.getVehicle();
        if (vehicle == null) return;

        BlockPos targetPos = new BlockPos(payload.targetX(), payload.targetY(), payload.targetZ());
        HeliAndPlaneCommandRouter.commandFlyTo(vehicle, targetPos);
    }
}
