/*
 * Sends the gun types a player picked in the gun library screen to the server for storage. The
 * codec writes the position and an id list capped at MAX_GUN_TYPES entries. handle ignores packets
 * without a position and hands the player, position and list to GunLibraryOps.saveSelection.
 */
package com.lorrovia.myorderliness.common.network.gunlibrary;

import com.lorrovia.myorderliness.common.register.blocks.gunlibrary.GunLibraryOps;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/** 管枪箱 GUI 的枪种选择，交由服务端保存。 */
public record GunLibrarySelectionPayload(BlockPos pos, List<ResourceLocation> gunIds) implements CustomPacketPayload {

    public static final Type<GunLibrarySelectionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "gun_library_selection"));

    /**
     * Passed to ByteBufCodecs.list, so a selection of more than 64 ids fails to encode or decode.
     */
    private static final int MAX_GUN_TYPES = 64;

    public static final StreamCodec<ByteBuf, GunLibrarySelectionPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, GunLibrarySelectionPayload::pos,
            ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_GUN_TYPES)), GunLibrarySelectionPayload::gunIds,
            GunLibrarySelectionPayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on the server; the list is forwarded exactly as decoded, including duplicates or an
     * empty list.
     */
    public static void handle(GunLibrarySelectionPayload payload, ServerPlayer player) {
        if (payload.pos() == null) return;
        GunLibraryOps.saveSelection(player, payload.pos(), payload.gunIds());
    }
}
