package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.config.CombatAiConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side “someone was eyes-on this target recently” registry. Transient by design: entries
 * are pruned by age, so a reload merely means the next acquisition re-primes the memory.
 */
public final class SpottingMemory {
    /**
     * One static map for all levels, keyed only by UUID and holding the game time of the last
     * mark.
     */
    private static final Map<UUID, Long> LAST_SEEN = new HashMap<>();
    private static long lastPrune = 0;

    private SpottingMemory() {}

    /** Marks {@code target} as eyes-on right now. No-op for a null entity or one without a level. */
    public static void mark(Entity target) {
        if (target == null || target.level() == null) return;
        mark(target.getUUID(), target.level().getGameTime());
    }

    public static void mark(UUID target, long gameTime) {
        LAST_SEEN.put(target, gameTime);
        prune(gameTime);
    }

    /** Whether the target was marked within the configured spot memory window. */
    public static boolean wasSpotted(@Nullable UUID target, long gameTime) {
        if (target == null) return false;
        Long at = LAST_SEEN.get(target);
        // The window is inclusive: marked at 100 with a 60-tick window, still spotted at 160.
        return at != null && gameTime - at <= CombatAiConfig.spotMemoryTicks;
    }

    /** Drops every entry. */
    public static void clear() {
        LAST_SEEN.clear();
        // Resetting lastPrune lets the next mark prune at once.
        lastPrune = 0;
    }

    private static void prune(long gameTime) {
        // Prunes at most once per 200 ticks, and only when something is marked.
        if (gameTime - lastPrune < 200) return;
        lastPrune = gameTime;
        // Entries survive at least 20 ticks even if the configured window is shorter.
        long keep = Math.max(20L, CombatAiConfig.spotMemoryTicks);
        LAST_SEEN.entrySet().removeIf(e -> gameTime - e.getValue() > keep);
    }
}
