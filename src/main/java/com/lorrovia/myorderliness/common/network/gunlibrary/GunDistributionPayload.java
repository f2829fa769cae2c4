/*
 * Carries a client's request to be handed guns from the library block at a position. The codec
 * writes the position followed by a list of gun ids, with the list capped at MAX_GUN_TYPES
 * entries. On the server, handle drops packets without a position and passes the player, position
 * and ids to GunDistribution.request.
 */
package com.lorrovia.myorderliness.common.network.gunlibrary;

import com.lorrovia.myorderliness.common.register.blocks.gunlibrary.GunDistribution;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/** 发放枪枝给自己的C2S包：gunIds 多选 */
public record GunDistributionPayload(BlockPos pos, List<ResourceLocation> gunIds) implements CustomPacketPayload {

    public static final Type<GunDistributionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "gun_library_give"));

    /**
     * Upper bound given to ByteBufCodecs.list, so a list longer than 64 ids fails to encode or
     * decode instead of being sent.
     */
    private static final int MAX_GUN_TYPES = 64;

    public static final StreamCodec<ByteBuf, GunDistributionPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, GunDistributionPayload::pos,
            ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_GUN_TYPES)), GunDistributionPayload::gunIds,
            GunDistributionPayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server-side entry point; the null check on pos is the only validation here, and the ids are
     * forwarded exactly as decoded.
     */
    public static void handle(GunDistributionPayload payload, ServerPlayer player) {
        if (payload.pos() == null) return;
        GunDistribution.request(player, payload.pos(), payload.gunIds());
    }
}
