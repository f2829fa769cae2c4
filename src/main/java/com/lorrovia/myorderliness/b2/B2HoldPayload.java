/*
 * Client-to-server message saying whether release is being held for one bomber. The codec writes
 * the vehicle entity id as an int and then the flag as a boolean. handle applies the flag only
 * when the sending player is alive, rides that exact plane and is its first passenger.
 */
package com.lorrovia.myorderliness.b2;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public record B2HoldPayload(int vehicle, boolean held) implements CustomPacketPayload {
    public static final Type<B2HoldPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("myorderliness", "b2_hold"));
    public static final StreamCodec<ByteBuf, B2HoldPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT, B2HoldPayload::vehicle,
        ByteBufCodecs.BOOL, B2HoldPayload::held, B2HoldPayload::new);

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(B2HoldPayload p, ServerPlayer player) {
        if (player.getVehicle() instanceof B2BomberEntity plane && plane.getId() == p.vehicle
                && plane.getFirstPassenger() == player && player.isAlive()) {
            plane.holdRelease(p.held);
        }
    }
}
