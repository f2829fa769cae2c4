/*
 * Custom network payload with a single boolean, active, encoded by STREAM_CODEC as one BOOL under
 * the rts_request type key.
 */
package com.lorrovia.myorderliness.rts;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record RtsRequest(boolean active) implements CustomPacketPayload {
    public static final Type<RtsRequest> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "rts_request"));
    /**
     * Reads and writes active only, so any new record component must also be added here.
     */
    public static final StreamCodec<ByteBuf, RtsRequest> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RtsRequest::active, RtsRequest::new);

    @Override
    public @NotNull Type<RtsRequest> type() {
        return TYPE;
    }
}
