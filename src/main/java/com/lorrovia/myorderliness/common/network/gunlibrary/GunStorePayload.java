/*
 * Asks the server to collect the guns the player is carrying into the gun library at a position.
 * Only the position is sent. handle drops packets without one and calls
 * GunDistribution.requestStore with the player and position.
 */
package com.lorrovia.myorderliness.common.network.gunlibrary;

import com.lorrovia.myorderliness.common.register.blocks.gunlibrary.GunDistribution;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/** 回收自己持枪的C2S包：收取玩家身上的枪到枪枝仓库 */
public record GunStorePayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<GunStorePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "gun_library_store"));

    /**
     * The payload is just a BlockPos, so the codec is BlockPos.STREAM_CODEC wrapped into the
     * record.
     */
    public static final StreamCodec<ByteBuf, GunStorePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, GunStorePayload::pos,
            GunStorePayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on the server; it works out nothing itself about which items count as guns.
     */
    public static void handle(GunStorePayload payload, ServerPlayer player) {
        if (payload.pos() == null) return;
        GunDistribution.requestStore(player, payload.pos());
    }
}
