/*
 * Carries a team operation from the client: an int action code plus one string parameter whose
 * meaning depends on the action. handle first gathers the players whose team view may change, then
 * runs the matching TeamManager call, and finally sends TeamDataSyncPayload to each of those
 * players who is online. A parameter that does not parse, or any IllegalArgumentException raised
 * by the call, stops the action, but the refresh still runs.
 */
package com.lorrovia.myorderliness.common.network.team;

import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/** C2S 团队操作。param 为 UUID 字符串、申请记录 id 或团队名，随 action 而变。 */
public record TeamActionPayload(int action, String param) implements CustomPacketPayload {

    /**
     * The codes are sent as VarInts and matched in handle; an unknown code only triggers the
     * refresh.
     */
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_LEAVE = 1;
    /** param=目标 UUID */
    public static final int ACTION_APPLY = 2;
    /** param=申请记录 id */
    public static final int ACTION_APPROVE = 3;
    public static final int ACTION_DENY = 4;
    /** param=成员 UUID */
    public static final int ACTION_KICK = 5;
    public static final int ACTION_PROMOTE = 6;
    /** param=目标 UUID，设为敌对 */
    public static final int ACTION_HOSTILE = 7;
    /** param=目标 UUID，解除敌对 */
    public static final int ACTION_PEACE = 8;
    /** param=目标玩家 UUID，个人敌对 */
    public static final int ACTION_TARGET_PLAYER = 9;
    /** param=目标玩家 UUID，解除个人敌对 */
    public static final int ACTION_PEACE_PLAYER = 10;

    public static final Type<TeamActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "team_action"));

    public static final StreamCodec<ByteBuf, TeamActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TeamActionPayload::action,
            ByteBufCodecs.STRING_UTF8, TeamActionPayload::param,
            TeamActionPayload::new);

    @Override
    public @NotNull Type<? extends TeamActionPayload> type() {
        return TYPE;
    }

    public static void handle(TeamActionPayload payload, ServerPlayer player) {
        // Turning null into "" means the parse calls fail with IllegalArgumentException, which is
        // caught, rather than a NullPointerException, which is not.
        String param = payload.param() == null ? "" : payload.param();
        // This runs before the action so that players who lose their link to the team are still
        // refreshed. For example, on LEAVE the operator's former teammates are captured while they
        // are still members.
        Set<UUID> affected = collectAffected(player, param);
        try {
            switch (payload.action()) {
                case ACTION_CREATE -> TeamManager.createTeam(player, param);
                case ACTION_LEAVE -> TeamManager.leave(player);
                case ACTION_APPLY -> TeamManager.apply(player, UUID.fromString(param));
                // NumberFormatException from Long.parseLong is a subclass of
                // IllegalArgumentException, so a bad record id is caught below.
                case ACTION_APPROVE -> TeamManager.approve(player, Long.parseLong(param));
                case ACTION_DENY -> TeamManager.deny(player, Long.parseLong(param));
                case ACTION_KICK -> TeamManager.kick(player, UUID.fromString(param));
                case ACTION_PROMOTE -> TeamManager.promote(player, UUID.fromString(param));
                case ACTION_HOSTILE -> TeamManager.setHostile(player, UUID.fromString(param));
                case ACTION_PEACE -> TeamManager.cancelHostile(player, UUID.fromString(param));
                case ACTION_TARGET_PLAYER -> TeamManager.setPersonalHostile(player, UUID.fromString(param));
                case ACTION_PEACE_PLAYER -> TeamManager.cancelPersonalHostile(player, UUID.fromString(param));
                default -> { }
            }
        } catch (IllegalArgumentException ignored) {
            // 非法 UUID/id：忽略
        }
        for (UUID uuid : affected) {
            // Players who are offline give null and are skipped; they receive no sync.
            ServerPlayer p = player.server.getPlayerList().getPlayer(uuid);
            if (p != null) TeamDataSyncPayload.sendTo(p);
        }
    }

    /** 操作前收集：操作者自身及其团队成员，param 为 UUID 时再加上目标及其团队成员，均需刷新。 */
    private static Set<UUID> collectAffected(ServerPlayer player, String param) {
        // A HashSet removes duplicates, so a player who is both the operator's teammate and the
        // target is synced once.
        Set<UUID> out = new HashSet<>();
        out.add(player.getUUID());
        Team own = TeamManager.getTeamOf(player.getUUID());
        if (own != null) out.addAll(own.getMembers());
        try {
            // For a record id or team name, parsing fails and only the operator's side is added.
            // For a UUID, the target and its team are added even if no such player exists.
            UUID target = UUID.fromString(param);
            out.add(target);
            Team t = TeamManager.getTeamOf(target);
            if (t != null) out.addAll(t.getMembers());
        } catch (IllegalArgumentException ignored) {
            // param 非 UUID：无额外受影响方
        }
        return out;
    }
}
