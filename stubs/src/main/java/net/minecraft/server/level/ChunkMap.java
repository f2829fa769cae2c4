// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.level.ChunkPos;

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
}
