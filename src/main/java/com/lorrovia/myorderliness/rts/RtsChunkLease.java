/*
 * Holds region chunk tickets for one level under a single UUID and swaps them for a new
 * chunk-to-distance map on each update; close drops them all.
 */
package com.lorrovia.myorderliness.rts;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** Keeps region chunk tickets in line with the most recently requested chunk set. */
public final class RtsChunkLease {
    /**
     * Ticket type keyed by UUID, ordered by its string form, with a 100-tick timeout.
     */
    private static final TicketType<UUID> TYPE = TicketType.create(
            "myorderliness_rts", Comparator.comparing(UUID::toString), 100);

    private final UUID id;
    private final ServerLevel level;
    private final Map<ChunkPos, Integer> chunks = new HashMap<>();

    public RtsChunkLease(ServerLevel level, UUID id) {
        this.level = level;
        this.id = id;
    }

    public void update(Map<ChunkPos, Integer> next) {
        // A ticket is removed with its old distance when its chunk is gone from next or its
        // distance changed; distance 2 becoming 3 removes the 2 and adds the 3.
        for (var entry : chunks.entrySet()) {
            if (!Objects.equals(next.get(entry.getKey()), entry.getValue())) {
                level.getChunkSource().removeRegionTicket(TYPE, entry.getKey(), entry.getValue(), id, true);
            }
        }
        // Every entry in next is added, unchanged ones included.
        for (var entry : next.entrySet()) {
            level.getChunkSource().addRegionTicket(TYPE, entry.getKey(), entry.getValue(), id, true);
        }
        chunks.clear();
        chunks.putAll(next);
    }

    public void close() {
        update(Map.of());
    }

    public int size() {
        return chunks.size();
    }
}
