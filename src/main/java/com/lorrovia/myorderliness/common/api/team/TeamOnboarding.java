/*
 * Makes players without a team choose one before they can play. begin stores an anchor with the
 * player, position and earlier no-gravity flag, then freezes the player in place each tick. The
 * client receives a TeamEntryState listing every team, and choose creates or joins a team, sets a
 * completion flag and releases the player. The flag lives in the "PlayerPersisted" compound of
 * persistent data and is copied across clones. Login, respawn and dimension change call begin;
 * logout, clone and server stopping call release.
 */
package com.lorrovia.myorderliness.common.api.team;

import com.lorrovia.myorderliness.common.network.team.TeamDataSyncPayload;
import com.lorrovia.myorderliness.common.network.team.TeamEntryState;
import com.lorrovia.myorderliness.rts.RtsSessions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "myorderliness")
public final class TeamOnboarding {
    private static final String COMPLETE = "myorderliness_team_selected";
    /**
     * In-memory only and keyed by player UUID, so nothing pending survives a restart.
     */
    private static final Map<UUID, Anchor> PENDING = new HashMap<>();
    private record Anchor(ServerPlayer player, Vec3 position, boolean gravity) {}
    private TeamOnboarding() {}

    public static boolean pending(ServerPlayer player) { return PENDING.containsKey(player.getUUID()); }
    public static boolean completed(Player player) {
        // A missing compound or key reads as false, so new players count as not completed.
        return player.getPersistentData().getCompound("PlayerPersisted").getBoolean(COMPLETE);
    }
    private static void complete(Player player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag data = root.getCompound("PlayerPersisted");
        data.putBoolean(COMPLETE, true);
        // Put back because getCompound returns a detached empty compound when the key is missing.
        root.put("PlayerPersisted", data);
    }

    public static boolean savedNoGravity(ServerPlayer player) {
        Anchor anchor = PENDING.get(player.getUUID());
        // While the player is pending, reports the flag saved before freezing, since the live flag
        // is forced true.
        return anchor == null ? player.isNoGravity() : anchor.gravity;
    }

    public static void begin(ServerPlayer player) {
        // A player already marked complete or already in a team only gets the flag set and any
        // anchor released.
        if (completed(player) || TeamManager.getTeamOf(player.getUUID()) != null) { complete(player); release(player); return; }
        // Only the first call saves the anchor, so re-entry keeps the original position and
        // gravity flag.
        if (!pending(player)) {
            RtsSessions.stop(player, false);
            player.stopRiding();
            player.stopUsingItem();
            player.closeContainer();
            PENDING.put(player.getUUID(), new Anchor(player, player.position(), player.isNoGravity()));
        }
        freeze(player);
        sync(player, "");
    }

    public static void freeze(ServerPlayer player) {
        Anchor anchor = PENDING.get(player.getUUID());
        if (anchor == null) return;
        player.stopRiding();
        player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.setPos(anchor.position);
        // Resetting fall distance avoids fall damage when the player is released after hovering.
        player.fallDistance = 0;
        player.setSprinting(false);
        player.setShiftKeyDown(false);
    }

    public static void release(ServerPlayer player) {
        Anchor anchor = PENDING.remove(player.getUUID());
        if (anchor != null) { player.setNoGravity(anchor.gravity); player.setDeltaMovement(Vec3.ZERO); }
    }

    public static void choose(ServerPlayer player, boolean create, UUID leader) {
        // When the player is not pending, resending the state is all that happens.
        if (!pending(player)) { sync(player, ""); return; }
        String error = null;
        // A player who is already in a team skips creation and goes straight to completion.
        if (TeamManager.getTeamOf(player.getUUID()) == null)
            error = create ? TeamManager.createTeam(player, "") : TeamManager.joinInitialTeam(player, leader);
        // On failure the player stays frozen and the error is sent for display.
        if (error != null) { sync(player, error); return; }
        complete(player);
        release(player);
        sync(player, "");
        Team team = TeamManager.getTeamOf(player.getUUID());
        // Every online member receives fresh team data so that their views show the new member.
        if (team != null) for (UUID member : team.getMembers()) {
            ServerPlayer online = player.server.getPlayerList().getPlayer(member);
            if (online != null) TeamDataSyncPayload.sendTo(online);
        }
    }

    public static TeamEntryState state(ServerPlayer player, String error) {
        // Choices are sent only while the player is pending; each carries the leader UUID, team
        // name, leader's display name and member count.
        var choices = pending(player) ? TeamManager.allTeams().stream().map(t -> new TeamEntryState.Choice(
                t.getLeaderUuid(), t.getName(), t.memberName(t.getLeaderUuid()), t.getMembers().size())).toList() : List.<TeamEntryState.Choice>of();
        return new TeamEntryState(pending(player), choices, error);
    }

    public static void sync(ServerPlayer player, String error) {
        PacketDistributor.sendToPlayer(player, state(player, error));
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer p) begin(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer p) release(p); }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Carries the flag onto the new player object and drops the old object's anchor.
        if (completed(event.getOriginal())) complete(event.getEntity());
        if (event.getOriginal() instanceof ServerPlayer p) release(p);
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer p) begin(p); }
    /**
     * Release first so that begin stores a new anchor at the position in the new dimension.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer p) { release(p); begin(p); } }
    @SubscribeEvent public static void pre(PlayerTickEvent.Pre event) { if (event.getEntity() instanceof ServerPlayer p) freeze(p); }
    @SubscribeEvent public static void post(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !pending(p)) return;
        // A player who gains a team by another route is completed and released here.
        if (TeamManager.getTeamOf(p.getUUID()) != null) { complete(p); release(p); sync(p, ""); return; }
        freeze(p);
        // The state is resent every 100 ticks while the player waits.
        if (p.tickCount % 100 == 0) sync(p, "");
    }
    /**
     * Iterates a copy, because release removes entries from PENDING.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { for (var a : List.copyOf(PENDING.values())) release(a.player); }
}
