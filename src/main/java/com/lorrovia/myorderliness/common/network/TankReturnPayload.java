/*
 * A client request for one soldier's vehicle to return, which is routed through the open
 * TankPermitMenu's button handler rather than acting on entities directly.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.client.menu.TankPermitMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public record TankReturnPayload(int containerId, int soldierIndex) implements CustomPacketPayload {
    public static final Type<TankReturnPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "tank_return"));
    public static final StreamCodec<ByteBuf, TankReturnPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, TankReturnPayload::containerId,
            ByteBufCodecs.INT, TankReturnPayload::soldierIndex,
            TankReturnPayload::new
    );

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(TankReturnPayload payload, ServerPlayer player) {
        // The type check comes before the container id check, and either mismatch drops the
        // packet. The index must then lie within the menu's vehicle groups.
        if (!(player.containerMenu instanceof TankPermitMenu menu)) return;
        if (menu.containerId != payload.containerId()) return;
        if (payload.soldierIndex() < 0 || payload.soldierIndex() >= menu.getVehicleGroups().size()) return;
        // The button id is the index times ten, so index 3 sends button 30, and clickMenuButton
        // decides what that id does.
        menu.clickMenuButton(player, payload.soldierIndex() * 10);
    }
}
