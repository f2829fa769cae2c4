/*
 * Stores the per-level list of nuclear blasts and advances unfinished ones on every server level
 * tick, within time, inspection and modification budgets from config. detonate builds a
 * NuclearBlast, stores it, marks the data dirty and ignites it, and hydrogen blasts are also
 * handed to HydrogenAftermathSavedData. Players joining within range of a blast younger than 1600
 * ticks get its packet with the current age. A blast stays in the list after finishing until that
 * age passes, and is then dropped.
 */
package com.lorrovia.myorderliness.nuclear.explosion;

import com.lorrovia.myorderliness.nuclear.NuclearConfig;
import com.lorrovia.myorderliness.utils.Modutils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "myorderliness")
public final class NuclearBlastSavedData extends SavedData {
    /**
     * Holds finished blasts too, until 1600 ticks after their start, so late joiners can still be
     * sent them.
     */
    private final List<NuclearBlast> jobs = new ArrayList<>();
    /**
     * Round-robin cursor into jobs. It is not saved, so it restarts at 0 after loading.
     */
    private int next;

    public static NuclearBlastSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(NuclearBlastSavedData::new, NuclearBlastSavedData::load), "myorderliness_nuclear_blasts");
    }

    /**
     * Invalid radius or damage throws in parameter validation before anything is stored or
     * ignited.
     */
    public static void detonate(ServerLevel level, Vec3 center, float radius, float damage, @Nullable Entity source) {
        detonate(level, center, NuclearBlastParameters.fromConfig().withRadiusAndDamage(radius, damage), source);
    }

    public static void detonate(ServerLevel level, Vec3 center, @Nullable Entity source) {
        detonate(level, center, NuclearBlastParameters.fromConfig(), source);
    }

    private static void detonate(ServerLevel level, Vec3 center, NuclearBlastParameters parameters,
                                 @Nullable Entity source) {
        detonate(level, center, parameters, false, source);
    }

    public static void detonate(ServerLevel level, Vec3 center, NuclearBlastParameters parameters,
                                boolean hydrogen, @Nullable Entity source) {
        NuclearBlast blast = new NuclearBlast(center, parameters, level.random.nextLong(), level.getGameTime(),
                hydrogen);
        // The blast is stored and marked dirty before ignite runs.
        NuclearBlastSavedData data = get(level);
        data.jobs.add(blast);
        data.setDirty();
        blast.ignite(level, source);
        if (hydrogen) HydrogenAftermathSavedData.get(level).add(level, blast);
    }

    @SubscribeEvent
    public static void playerJoined(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level))
            return;
        for (NuclearBlast blast : get(level).jobs) {
            long age = level.getGameTime() - blast.started;
            // Range is the larger of 512 blocks and eight radii: radius 100 gives 800 and radius
            // 50 gives 512. Negative ages, when game time is behind the start tick, are skipped.
            if (age >= 0 && age < 1600L && player.position().distanceToSqr(blast.center) <
                    Math.pow(Math.max(512, blast.radius * 8), 2))
                PacketDistributor.sendToPlayer(player, blast.packet((int) age));
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) get(level).advance(level);
    }

    private void advance(ServerLevel level) {
        // Pruning happens before the early return below, so old finished blasts are dropped even
        // on idle ticks.
        if (jobs.removeIf(blast -> blast.finished() &&
                level.getGameTime() - blast.started >= 1600L)) setDirty();
        // No budget is spent and nothing is re-marked dirty when no blast needs work.
        if (jobs.isEmpty() || jobs.stream().allMatch(NuclearBlast::finished)) return;
        // Config gives milliseconds; 5 ms becomes 5,000,000 ns.
        long deadline = System.nanoTime() + (long) (NuclearConfig.AtomicBudgetMillis.get() * 1.0E6);
        int work = 0;
        int inspections = NuclearConfig.AtomicInspectionBudget.get();
        int modifications = NuclearConfig.AtomicModificationBudget.get();
        // Each pass looks at one blast. The loop stops after the inspection budget, once the
        // summed step returns reach the modification budget, or when the list is empty.
        for (int counter = 0; counter < inspections && work < modifications && !jobs.isEmpty(); counter++) {
            // The modulo keeps the cursor valid after removals shrink the list, and wraps it for
            // round-robin order.
            next %= jobs.size();
            NuclearBlast blast = jobs.get(next);
            if (!blast.finished()) {
                work += blast.step(level);
                if (blast.finished())
                    Modutils.LOGGER.info("Nuclear blast finished: radius={}, removed={}", blast.radius,
                            blast.removedBlocks());
                next++;
                // The clock is read only on counters 63, 127 and so on, after a stepped blast, so
                // up to 63 further steps can run past the deadline.
                if ((counter & 63) == 63 && System.nanoTime() >= deadline) break;
            } else next++;
        }
        setDirty();
    }

    public java.util.List<NuclearBlast> activeBlasts() {
        return jobs.stream().filter(blast -> !blast.finished()).toList();
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        ListTag list = new ListTag();
        for (NuclearBlast blast : jobs) list.add(blast.save());
        tag.put("Blasts", list);
        return tag;
    }

    /**
     * Type 10 selects compound entries. An entry whose load throws IllegalArgumentException is
     * logged and skipped, so the remaining blasts still load.
     */
    private static NuclearBlastSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NuclearBlastSavedData data = new NuclearBlastSavedData();
        for (Tag value : tag.getList("Blasts", 10))
            try {
                data.jobs.add(NuclearBlast.load((CompoundTag) value));
            } catch (IllegalArgumentException error) {
                Modutils.LOGGER.warn("Ignoring invalid saved nuclear blast", error);
            }
        return data;
    }
}
