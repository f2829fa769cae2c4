/*
 * Network payload sent with the RTS camera position and the UUIDs of the selected units. The
 * position uses RtsOrder's codec, and the UUID list is capped at 2048 entries, the same limit
 * execute enforces on order size.
 */
package com.lorrovia.myorderliness.rts;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record RtsView(Vec3 position, List<UUID> selected) implements CustomPacketPayload {

    public static final Type<RtsView> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "rts_view"));

    public static final StreamCodec<ByteBuf, RtsView> STREAM_CODEC = StreamCodec.composite(
            RtsOrder.POSITION_CODEC,
            RtsView::position,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(2048)),
            RtsView::selected,
            RtsView::new
    );

    @NotNull
    @Override
    public Type<RtsView> type() {
        return TYPE;
    }
}
