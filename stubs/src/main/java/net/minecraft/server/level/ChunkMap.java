// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ChunkMap {
    final ServerLevel level;
    /** The server's view distance, in chunks. */
    int serverViewDistance = 10;
    /** Per player: the chunk its chunk view is centred on (its own chunk while absent). */
    final Map<UUID, ChunkPos> trackingCentres = new HashMap<>();
    /** Per player: the chunk it stood in at its last move. */
    private final Map<UUID, ChunkPos> lastChunks = new HashMap<>();

    ChunkMap(ServerLevel level) { this.level = level; }

    /** A player's view distance: the one its client asks for, within 2 and the server's. */
    int getPlayerViewDistance(ServerPlayer player) {
        return Math.clamp(player.requestedViewDistance(), 2, serverViewDistance);
    }

    /** The tracking centre follows the player into each new chunk it enters. */
    void move(ServerPlayer player) {
        ChunkPos chunk = player.chunkPosition();
        ChunkPos last = lastChunks.put(player.getUUID(), chunk);
        if (last != null && !last.equals(chunk)) trackingCentres.put(player.getUUID(), chunk);
    }

    public boolean isChunkTracked(ServerPlayer player, int x, int z) {
        ChunkPos centre = trackingCentres.getOrDefault(player.getUUID(), player.chunkPosition());
        return Math.max(Math.abs(x - centre.x), Math.abs(z - centre.z)) <= getPlayerViewDistance(player);
    }

    /**
     * The entity tracker, as its packets would: the in-process client, while it plays as a player of this level, gets a copy
     * of each entity within 128 blocks of that player (same id, saved state), then its moves and seats each tick (the client's own player too); a copy whose
     * entity is gone is discarded.
     */
    void trackEntities() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer viewer = mc.player == null || mc.level == null ? null : level.getServer().getPlayerList().getPlayer(mc.player.getUUID());
        if (viewer == null || viewer.level() != level || mc.level.dimension() != level.dimension()) return;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Player) continue;
            Entity copy = mc.level.getEntity(e.getId());
            if (copy == null && !e.isRemoved() && e.distanceToSqr(viewer) < 128.0 * 128.0 && (copy = e.getType().create(mc.level)) != null) {
                copy.load(e.saveWithoutId(new CompoundTag()));
                copy.setId(e.getId());
                mc.level.addFreshEntity(copy);
            }
            if (copy == null) continue;
            if (e.isRemoved()) {
                copy.discard();
                continue;
            }
            copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            Entity vehicle = e.getVehicle() == null ? null : mc.level.getEntity(e.getVehicle().getId());
            if (copy.getVehicle() != vehicle) {
                copy.stopRiding();
                if (vehicle != null) copy.startRiding(vehicle, true);
            }
        }
        Entity seat = viewer.getVehicle() == null ? null : mc.level.getEntity(viewer.getVehicle().getId());
        if (mc.player.getVehicle() != seat) {
            mc.player.stopRiding();
            if (seat != null) mc.player.startRiding(seat, true);
        }
    }
}
