/*
 * Tells a client to shake its screen for a number of ticks at a given intensity.
 */
package com.lorrovia.myorderliness.nuclear.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record ClientboundScreenShakePacket(int durationTicks, float intensity) implements CustomPacketPayload {
    public static final Type<ClientboundScreenShakePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "screen_shake"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundScreenShakePacket> STREAM_CODEC =
            StreamCodec.ofMember(ClientboundScreenShakePacket::write, ClientboundScreenShakePacket::new);

    private ClientboundScreenShakePacket(RegistryFriendlyByteBuf buf) {
        // Reads duration and then intensity, matching write's order; as a varint, a tick count
        // below 128 takes one byte.
        this(buf.readVarInt(), buf.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(durationTicks);
        buf.writeFloat(intensity);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
