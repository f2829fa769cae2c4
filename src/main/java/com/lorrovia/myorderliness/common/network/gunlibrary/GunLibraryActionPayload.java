/*
 * One C2S packet covers three gun library actions, chosen by an int code: fetching a snapshot,
 * withdrawing, and depositing from the player's inventory. The factories build packets on the
 * client, carrying the gun id as a string with NO_GUN meaning none. handle turns that string back
 * into a ResourceLocation or null and dispatches to GunLibraryOps by code; unknown codes do
 * nothing.
 */
package com.lorrovia.myorderliness.common.network.gunlibrary;

import com.lorrovia.myorderliness.common.register.blocks.gunlibrary.GunLibraryOps;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/** 管枪箱 GUI 发起的 C2S 动作：REQUEST 拉取 / WITHDRAW 取出 / DEPOSIT 存入。 */
public record GunLibraryActionPayload(int action, BlockPos pos, String gunId, int count)
        implements CustomPacketPayload {

    /**
     * The action codes travel as VarInts and are matched literally in handle, so both sides must
     * use the same numbering.
     */
    public static final int ACTION_REQUEST = 0;
    public static final int ACTION_WITHDRAW = 1;
    public static final int ACTION_DEPOSIT = 2;
    /**
     * The empty string stands for "no gun" because STRING_UTF8 cannot carry null; handle maps it
     * back to a null gunId.
     */
    public static final String NO_GUN = "";
    public static final int COUNT_ALL = -1;

    public static final Type<GunLibraryActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "gun_library_action"));

    /**
     * Field order on the wire is action, pos, gunId, count. A negative count such as COUNT_ALL
     * still encodes as a VarInt, taking five bytes for -1.
     */
    public static final StreamCodec<ByteBuf, GunLibraryActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GunLibraryActionPayload::action,
            BlockPos.STREAM_CODEC, GunLibraryActionPayload::pos,
            ByteBufCodecs.STRING_UTF8, GunLibraryActionPayload::gunId,
            ByteBufCodecs.VAR_INT, GunLibraryActionPayload::count,
            GunLibraryActionPayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The gun and count are placeholders here, since handle passes only the player and pos to
     * sendSnapshot.
     */
    public static GunLibraryActionPayload request(BlockPos pos) {
        return new GunLibraryActionPayload(ACTION_REQUEST, pos, NO_GUN, 0);
    }

    /**
     * A null gunId becomes NO_GUN, so the codec never has to encode null.
     */
    public static GunLibraryActionPayload gun(int action, BlockPos pos, ResourceLocation gunId, int count) {
        return new GunLibraryActionPayload(action, pos, gunId == null ? NO_GUN : gunId.toString(), count);
    }

    public static void handle(GunLibraryActionPayload payload, ServerPlayer player) {
        BlockPos pos = payload.pos();
        if (pos == null) return;
        // Both an empty string and text that tryParse rejects give null, so withdraw and deposit
        // can receive a null gunId.
        ResourceLocation gunId = (payload.gunId() == null || payload.gunId().isEmpty())
                ? null : ResourceLocation.tryParse(payload.gunId());
        switch (payload.action()) {
            case ACTION_REQUEST -> GunLibraryOps.sendSnapshot(player, pos);
            case ACTION_WITHDRAW -> GunLibraryOps.withdraw(player, pos, gunId, payload.count());
            case ACTION_DEPOSIT -> GunLibraryOps.depositFromInventory(player, pos, gunId, payload.count());
            default -> { }
        }
    }
}
