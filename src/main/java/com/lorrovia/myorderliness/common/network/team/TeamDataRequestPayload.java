/*
 * Sent by the client to ask for its team data; the server answers by calling
 * TeamDataSyncPayload.sendTo for the sending player. The payload has no fields, so a unit codec
 * writes nothing and decodes every packet to INSTANCE.
 */
package com.lorrovia.myorderliness.common.network.team;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/** C2S 队伍数据请求：服务端回发该玩家的队伍数据。 */
public record TeamDataRequestPayload() implements CustomPacketPayload {

    /**
     * The record has no components, so one shared instance serves every packet and is what the
     * unit codec returns.
     */
    public static final TeamDataRequestPayload INSTANCE = new TeamDataRequestPayload();

    public static final Type<TeamDataRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "team_data_request"));

    public static final StreamCodec<ByteBuf, TeamDataRequestPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public @NotNull Type<? extends TeamDataRequestPayload> type() {
        return TYPE;
    }

    public static void handle(TeamDataRequestPayload payload, ServerPlayer player) {
        TeamDataSyncPayload.sendTo(player);
    }
}
