/*
 * Runs server-side top-down command sessions, one per player, held in a static map keyed by player
 * UUID. A client request opens a session that records the player's position, dimension, rotation
 * and no-gravity flag. Each tick the player is then pinned to that anchor until a stop condition
 * ends the session and the flag is written back. View updates from the client move a separate view
 * point and replace the selection set. These drive a chunk lease around the view and the selected
 * units, and every 10 ticks a state packet lists selectable units and enemies near the view. Tick
 * counters in the session rate-limit view updates and commands.
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.api.fofi.TemporaryHostility;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.api.team.TeamOnboarding;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "myorderliness")
public final class RtsSessions {
    /**
     * An entry exists exactly while a session is open, so active() is a plain key check and stop()
     * ends a session by removing its entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final class Session {
        final ServerPlayer player;
        final Vec3 anchor;
        final ResourceKey<Level> dimension;
        final float yaw;
        final float pitch;
        /**
         * Despite its name this holds the player's isNoGravity() value at session start; stop()
         * writes it back after freeze() has forced no-gravity on.
         */
        final boolean gravity;
        /**
         * Tick of the last request or accepted view update; freeze() ends the session once more
         * than 100 ticks pass without one.
         */
        int heartbeat;
        /**
         * Tick before which allowCommand() refuses; nextView plays the same role for updateView().
         */
        int nextCommand;
        int nextView;
        Vec3 view;
        /**
         * Insertion-ordered so units keep the order the client sent, which synchronize() then
         * lists first.
         */
        final Map<UUID, Entity> selected = new LinkedHashMap<>();
        /**
         * Created on the first refreshView() call and closed by stop().
         */
        RtsChunkLease lease;

        Session(ServerPlayer player) {
            this.player = player;
            this.anchor = player.position();
            this.dimension = player.level().dimension();
            this.yaw = player.getYRot();
            this.pitch = player.getXRot();
            this.gravity = player.isNoGravity();
            this.heartbeat = player.tickCount;
            this.view = this.anchor;
        }
    }

    public static boolean active(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    public static boolean selected(ServerPlayer player, UUID id) {
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.selected.containsKey(id);
    }

    public static Vec3 viewPosition(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        // The stored view only counts while the player is still in the session's dimension;
        // otherwise the real position is used.
        return session == null || player.level().dimension() != session.dimension ? player.position() : session.view;
    }

    public static void updateView(ServerPlayer player, RtsView update) {
        Session session = SESSIONS.get(player.getUUID());
        // An update is dropped with no reply if there is no session, it arrives too soon, its
        // point fails validPoint(), or it names more than 2048 entities.
        if (session == null || player.tickCount < session.nextView || !validPoint(player, update.position())
                || update.selected().size()>2048) return;
        // Accepting at tick 100 means the next update is taken no earlier than tick 103.
        session.nextView = player.tickCount + 3;
        session.view = update.position();
        session.heartbeat = player.tickCount;
        // Builds the new selection before replacing the old one, so IDs that don't resolve in this
        // level or fail selectable() are simply left out.
        LinkedHashMap<UUID, Entity> selected = new LinkedHashMap<>();
        for (UUID id : update.selected()) {
            Entity entity = player.serverLevel().getEntity(id);
            if (entity != null && selectable(player, entity)) selected.put(id, entity);
        }
        session.selected.clear();
        session.selected.putAll(selected);
        refreshView(session);
    }

    public static boolean validPoint(ServerPlayer player, Vec3 point) {
        // Besides finite coordinates, y may run from one below the minimum build height up to 128
        // above the maximum (with a minimum of -64, y = -65 passes), and the block must lie inside
        // the world border.
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z)
                && point.y >= player.level().getMinBuildHeight() - 1
                && point.y <= player.level().getMaxBuildHeight() + 128
                && player.level().getWorldBorder().isWithinBounds(BlockPos.containing(point));
    }

    private static void refreshView(Session session) {
        ServerPlayer p = session.player;
        ServerLevel level = p.serverLevel();
        // The RtsChunkAccess call returns a chunk distance for the view chunk, and that distance
        // sets the lease radius there.
        int distance = ((RtsChunkAccess) level.getChunkSource().chunkMap).myorderliness$view(p, new ChunkPos(BlockPos.containing(session.view)));
        if (session.lease == null) session.lease = new RtsChunkLease(level, p.getUUID());
        HashMap<ChunkPos, Integer> footprint = new HashMap<>();
        // The view chunk gets the distance plus one, and each selectable selected unit's chunk
        // gets at least 5; merge with max keeps the larger value when they share a chunk (distance
        // 10 and a unit in the same chunk leaves 11).
        footprint.put(new ChunkPos(BlockPos.containing(session.view)), distance + 1);
        for (Entity e : session.selected.values())
            if (selectable(p, e)) footprint.merge(e.chunkPosition(), 5, Math::max);
        session.lease.update(footprint);
        // Makes the chunk source re-evaluate the player's tracking after the view and lease
        // changed.
        level.getChunkSource().move(p);
    }

    public static boolean allowCommand(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || player.tickCount < session.nextCommand || !player.isAlive()) return false;
        // A command accepted at tick 50 blocks the next one until tick 52.
        session.nextCommand = player.tickCount + 2; return true;
    }

    public static boolean allowAltitude(ServerPlayer player) {
        return active(player) && player.isAlive();
    }

    public static boolean savedNoGravity(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        // While a session is open the live flag is the forced true from freeze(), so the value
        // saved at start is returned instead.
        return session == null ? player.isNoGravity() : session.gravity;
    }

    /**
     * A false request stops the session and notifies the client, and a repeat true request only
     * refreshes the heartbeat.
     */
    public static void request(ServerPlayer player, boolean active) {
        if (!active) {
            stop(player, true);
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session != null) {
            session.heartbeat = player.tickCount;
            return;
        }
        // A new session is refused while team onboarding is pending, or if the player is dead,
        // spectating, riding, sleeping or has any container other than the inventory open; the
        // client then gets a closed state.
        if (TeamOnboarding.pending(player) || !player.isAlive() || player.isSpectator()
                || player.isPassenger() || player.isSleeping() || player.containerMenu != player.inventoryMenu) {
            PacketDistributor.sendToPlayer(player, RtsState.closed());
            return;
        }
        // The session must be stored first because freeze() and synchronize() both look it up and
        // return or send nothing useful without it.
        SESSIONS.put(player.getUUID(), new Session(player));
        player.stopUsingItem();
        player.setSprinting(false);
        player.setShiftKeyDown(false);
        freeze(player);
        synchronize(player);
    }

    public static boolean selectable(ServerPlayer viewer, Entity entity) {
        // Units must be alive, not removed, have a selection kind, and soldiers must not be riding
        // anything.
        if (!entity.isAlive() || entity.isRemoved() || RtsSelection.kind(entity) == null) return false;
        if (entity instanceof AbstractSoldier && entity.isPassenger()) return false;
        UUID side = FOFISystem.sideOf(entity);
        // Entities with no side are selectable only if they are vehicles or soldiers.
        if (side == null) return entity instanceof VehicleEntity || entity instanceof AbstractSoldier;
        Team team = TeamManager.getTeamOf(viewer.getUUID());
        // A sided entity is selectable when its side is the viewer's own UUID or a member of the
        // viewer's team.
        return side.equals(viewer.getUUID()) || team != null && team.isMember(side);
    }

    public static void synchronize(ServerPlayer player) {
        Vec3 view = viewPosition(player);
        // The requested view distance is clamped to 2..32 chunks, converted to blocks and padded
        // by 32; a view distance of 10 gives a 192-block half-width around the view.
        int range = Math.min(32, Math.max(2, player.requestedViewDistance())) * 16 + 32;
        List<Entity> nearby = player.serverLevel().getEntities(player, new AABB(view.x - range,
                        player.level().getMinBuildHeight(), view.z - range, view.x + range,
                        player.level().getMaxBuildHeight() + 128, view.z + range),
                entity -> entity.isAlive() && (RtsSelection.kind(entity) != null || entity instanceof Mob));
        LinkedHashMap<UUID, Entity> unitsById = new LinkedHashMap<>();
        Session session = SESSIONS.get(player.getUUID());
        // Selected units go in first, so they survive the 2048 limit and are sent even when they
        // lie outside the scanned box.
        if (session != null) for (Entity e : session.selected.values())
            if (selectable(player, e)) unitsById.put(e.getUUID(), e);
        for (Entity e : nearby) if (selectable(player, e)) unitsById.put(e.getUUID(), e);
        List<RtsState.Unit> units = unitsById.values().stream().limit(2048)
                .map(entity -> RtsVehicleOrders.describe(player, entity)).toList();
        // Enemies come from the whole scan, which also takes in plain mobs that have no selection
        // kind.
        List<UUID> enemies = nearby.stream().filter(entity -> TemporaryHostility.isEnemy(player.getUUID(), entity))
                .limit(2048).map(Entity::getUUID).toList();
        // The packet carries the player's real anchored position and rotation, not the view point.
        PacketDistributor.sendToPlayer(player, new RtsState(true, player.position(), player.getYRot(), player.getXRot(), units, enemies));
    }

    public static void freeze(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        // Ends the session on death, removal, riding, sleeping, a dimension change, drift of more
        // than 4 blocks from the anchor (16 is the squared distance), or more than 100 ticks since
        // the last heartbeat.
        if (!player.isAlive() || player.isRemoved() || player.isPassenger() || player.isSleeping()
                || player.level().dimension() != session.dimension
                || player.position().distanceToSqr(session.anchor) > 16.0
                || player.tickCount - session.heartbeat > 100) {
            stop(player, true);
            return;
        }
        // Reapplied on every call so movement, falling and rotation from the tick are undone.
        player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.setPos(session.anchor);
        player.setYRot(session.yaw);
        player.setXRot(session.pitch);
        player.fallDistance = 0;
        player.setSprinting(false);
        player.setShiftKeyDown(false);
    }

    public static void stop(ServerPlayer player, boolean notify) {
        // Removing the entry first makes stop() safe to repeat: later calls find nothing to
        // restore but still send the closed state when notify is set.
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) {
            if (session.lease != null) session.lease.close();
            player.setNoGravity(session.gravity);
            player.setDeltaMovement(Vec3.ZERO);
            // The chunk view is reset to the player's own chunk only if a lease was ever made and
            // the player is still in the world.
            if (session.lease != null && !player.isRemoved()) {
                ((RtsChunkAccess)player.serverLevel().getChunkSource().chunkMap).myorderliness$view(player, player.chunkPosition());
                player.serverLevel().getChunkSource().move(player);
            }
        }
        if (notify) PacketDistributor.sendToPlayer(player, RtsState.closed());
    }

    @SubscribeEvent
    public static void pre(PlayerTickEvent.Pre event) {
        // Runs for every server player; freeze() returns at once when there is no session.
        if (event.getEntity() instanceof ServerPlayer player) freeze(player);
    }

    @SubscribeEvent
    public static void post(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player)) {
            freeze(player);
            // active() is checked again because the freeze() just above may have ended the
            // session.
            if (active(player) && player.tickCount % 10 == 0) {
                Session session = SESSIONS.get(player.getUUID());
                if (session.lease != null) refreshView(session);
                synchronize(player);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player, false);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Iterates over a copy because stop() removes entries from the map.
        for (Session session : List.copyOf(SESSIONS.values())) stop(session.player, false);
    }
}
