/*
 * Network payload that carries an RTS action code, a count and a target point between the sides
 * under the "myorderliness:rts_notice" type.
 */
package com.lorrovia.myorderliness.rts;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * RTS 通知载荷：动作、数量与目标点。
 */
public record RtsNotice(int action, int count, Vec3 point) implements CustomPacketPayload {
    public static final Type<RtsNotice> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "rts_notice"));

    /**
     * Writes action and count as variable-length ints, then the point through
     * RtsOrder.POSITION_CODEC; both sides decode in this same order.
     */
    public static final StreamCodec<ByteBuf, RtsNotice> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RtsNotice::action,
            ByteBufCodecs.VAR_INT, RtsNotice::count,
            RtsOrder.POSITION_CODEC, RtsNotice::point,
            RtsNotice::new
    );

    @NotNull
    @Override
    public Type<RtsNotice> type() {
        return TYPE;
    }
}
