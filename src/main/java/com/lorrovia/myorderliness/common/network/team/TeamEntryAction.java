/*
 * Client-to-server request from the team entry screen, carrying an action code and a leader UUID
 * as text. handle dispatches on the code: REFRESH resends entry state with an empty error, CREATE
 * asks TeamOnboarding to create a team, and JOIN parses the leader and applies to that team. Any
 * other code does nothing.
 */
package com.lorrovia.myorderliness.common.network.team;

import com.lorrovia.myorderliness.common.api.team.TeamOnboarding;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** 客户端入队界面 → 服务端：刷新、创建队伍或申请加入。 */
public record TeamEntryAction(int action, String leader) implements CustomPacketPayload {
    public static final int REFRESH = 0;
    public static final int CREATE = 1;
    public static final int JOIN = 2;

    public static final Type<TeamEntryAction> TYPE =
            new Type<>(ResourceLocation.parse("myorderliness:team_entry_action"));
    /**
     * The leader string is capped at 36 characters, the length of a canonical UUID string; REFRESH
     * and CREATE ignore it.
     */
    public static final StreamCodec<ByteBuf, TeamEntryAction> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TeamEntryAction::action,
            ByteBufCodecs.stringUtf8(36), TeamEntryAction::leader,
            TeamEntryAction::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(TeamEntryAction p, ServerPlayer player) {
        if (p.action == REFRESH) {
            TeamOnboarding.sync(player, "");
        } else if (p.action == CREATE) {
            TeamOnboarding.choose(player, true, null);
        } else if (p.action == JOIN) {
            // UUID.fromString throws IllegalArgumentException on malformed text, which is turned
            // into a resync carrying an "invalid team, choose again" message instead of an error.
            try {
                TeamOnboarding.choose(player, false, UUID.fromString(p.leader));
            } catch (IllegalArgumentException ignored) {
                TeamOnboarding.sync(player, "所选队伍无效，请重新选择");
            }
        }
    }
}
