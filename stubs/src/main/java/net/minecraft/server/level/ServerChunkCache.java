// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) { super(level); this.chunkMap = new ChunkMap(level); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {}

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {}

    public void move(ServerPlayer player) { chunkMap.move(player); }
}
