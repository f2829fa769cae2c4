/*
 * Chunk leases are kept per soldier UUID in a static map. track creates or replaces a soldier's
 * job, and refresh recomputes its footprint: the soldier's own chunk, plus the chunk of its
 * boarding vehicle if one is set. Every tenth server tick, jobs for finished soldiers are closed
 * and dropped, and the rest are refreshed. Server shutdown closes every remaining lease.
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps the chunks around marching or boarding RTS soldiers loaded through chunk leases, so they
 * can move outside the current view; a lease is released once its soldier stops marching and
 * boarding, dies or is removed.
 */
@EventBusSubscriber(modid = "myorderliness")
public final class RtsMarches {
    private record Job(AbstractSoldier soldier, RtsChunkLease lease) {}

    private static final Map<UUID, Job> JOBS = new HashMap<>();

    public static void track(AbstractSoldier soldier) {
        if (!(soldier.level() instanceof ServerLevel level)) return;
        Job previous = JOBS.get(soldier.getUUID());
        // A different entity instance under the same UUID has its old lease closed first;
        // otherwise computeIfAbsent would keep the stale job that points at the old entity.
        if (previous != null && previous.soldier != soldier) {
            previous.lease.close();
            JOBS.remove(soldier.getUUID());
        }
        JOBS.computeIfAbsent(soldier.getUUID(), id -> new Job(soldier, new RtsChunkLease(level, id)));
        refresh(JOBS.get(soldier.getUUID()));
    }

    private static void refresh(Job job) {
        java.util.HashMap<ChunkPos, Integer> footprint = new java.util.HashMap<>();
        footprint.put(job.soldier.chunkPosition(), 5);
        Vec3 target = job.soldier.rtsBoarding().vehiclePosition();
        // Math::max keeps the larger value when the vehicle stands in the soldier's own chunk, so
        // that chunk keeps 5 rather than dropping to 3.
        if (target != null) footprint.merge(new ChunkPos(BlockPos.containing(target)),
                3, Math::max);
        job.lease.update(footprint);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 10 != 0) return;
        Iterator<Job> iterator = JOBS.values().iterator();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            AbstractSoldier s = job.soldier;
            // && binds tighter than ||, so a live soldier is released only when it is neither
            // marching nor has a pending boarding.
            if (!s.isAlive() || s.isRemoved() || !s.rtsMove().isMarching() && !s.rtsBoarding().pending()) {
                job.lease.close();
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking JOBS.
                iterator.remove();
            } else refresh(job);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        JOBS.values().forEach(job -> job.lease.close());
        JOBS.clear();
    }
}
