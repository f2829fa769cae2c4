/*
 * Carries one vehicle's return point from server to client for display and hands it to
 * ClientReturnPointCache on arrival. The server builds it with of or absent, and handleClient
 * turns the present flag back into either a position or null.
 */
package com.lorrovia.myorderliness.common.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * S→C：把某台载具的返回点（或「尚未定义」）推给客户端缓存，供 GUI 即时显示。
 * <p>
 * 纯显示缓存，真相永远在服务端 NBT。
 *
 * @see ReturnPointEditPayload 玩家改返回点落库
 */
public record ReturnPointSyncPayload(int vehicleEntityId, boolean present, int x, int y, int z)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ReturnPointSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "returnpointsync"));

    /**
     * The flag sits between the id and the coordinates; one codec serves both encoding and
     * decoding, so field order only changes here.
     */
    public static final StreamCodec<ByteBuf, ReturnPointSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ReturnPointSyncPayload::vehicleEntityId,
            ByteBufCodecs.BOOL, ReturnPointSyncPayload::present,
            ByteBufCodecs.INT, ReturnPointSyncPayload::x,
            ByteBufCodecs.INT, ReturnPointSyncPayload::y,
            ByteBufCodecs.INT, ReturnPointSyncPayload::z,
            ReturnPointSyncPayload::new
    );

    /** 某载具有返回点。 */
    public static ReturnPointSyncPayload of(int vehicleEntityId, BlockPos pos) {
        return new ReturnPointSyncPayload(vehicleEntityId, true, pos.getX(), pos.getY(), pos.getZ());
    }

    /** 返回点未定义——客户端缓存侧会把它落成 {@code null} 条目。 */
    public static ReturnPointSyncPayload absent(int vehicleEntityId) {
        // The zero coordinates are filler, because handleClient ignores them whenever present is
        // false.
        return new ReturnPointSyncPayload(vehicleEntityId, false, 0, 0, 0);
    }

    @NotNull
    @Override
    public Type<? extends ReturnPointSyncPayload> type() {
        return TYPE;
    }

    public static void handleClient(ReturnPointSyncPayload payload) {
        // Runs on the client; the position is rebuilt from the three ints only when present is
        // true, otherwise null is passed for that entity id.
        ClientReturnPointCache.put(payload.vehicleEntityId(),
                payload.present() ? new BlockPos(payload.x(), payload.y(), payload.z()) : null);
    }

}
