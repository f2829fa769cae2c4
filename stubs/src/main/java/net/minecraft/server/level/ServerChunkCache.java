// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel serverLevel;
    /** The region tickets held, each until the game time it lapses at (never for a type without a timeout). */
    private final Map<Ticket, Long> tickets = new HashMap<>();

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
    }

    public ServerChunkCache(ServerLevel level) { super(level); this.serverLevel = level; this.chunkMap = new ChunkMap(level); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        addRegionTicket(type, pos, distance, value, false);
    }

    /** Adding a ticket held already renews it. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.put(new Ticket(type, pos, distance, value), type.timeout() > 0 ? serverLevel.getGameTime() + type.timeout() : Long.MAX_VALUE);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        removeRegionTicket(type, pos, distance, value, false);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        tickets.remove(new Ticket(type, pos, distance, value));
    }

    /** The types (by name) of the live region tickets that keep the chunk loaded: it lies within a ticket's distance of its centre. */
    public java.util.Set<String> ticketsAt(ChunkPos pos) {
        tickets.values().removeIf(until -> until <= serverLevel.getGameTime());
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (Ticket t : tickets.keySet())
            if (Math.max(Math.abs(t.pos().x - pos.x), Math.abs(t.pos().z - pos.z)) <= t.distance()) names.add(t.type().toString());
        return names;
    }

    public void move(ServerPlayer player) { chunkMap.move(player); }
}
