/*
 * Builds one NeoForge config spec in the static initializer with a base kills-per-rank value and
 * three stat multipliers for each soldier rank, each rank in its own nested table, and registers
 * it as myorderliness/ranks.toml. VALUES is filled during class initialization for every rank, so
 * handles exist even before register is called. get turns a rank's handles into a
 * SoldierRankConfig and caches it until invalidateCache is called, while getKillsPerRank reads the
 * live value on each call.
 */
package com.lorrovia.myorderliness.common.config;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.utils.Modutils;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configurable rank multipliers for soldier stats.
 * Configs are stored in {@code config/myorderliness/ranks.toml}.
 */
public class SoldierRankConfigManager {

    private static final Map<AbstractSoldier.SoldierRank, RankValues> VALUES = new EnumMap<>(AbstractSoldier.SoldierRank.class);
    /**
     * Holds the multipliers from the first get for each rank, so edits made after that are not
     * seen until invalidateCache clears this map.
     */
    private static final Map<AbstractSoldier.SoldierRank, SoldierRankConfig> CACHE = new EnumMap<>(AbstractSoldier.SoldierRank.class);
    private static final ModConfigSpec CONFIG_SPEC;
    private static final ModConfigSpec.IntValue KILLS_PER_RANK;

    private SoldierRankConfigManager() {}

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("ranks");

        // Only the base value is stored here; the rank-up formula in the comment is not applied by
        // this class, and getKillsPerRank returns just this number.
        KILLS_PER_RANK = builder.comment("Base kills required for each rank-up",
                "Formula: (currentRankOrdinal + 1) * killsPerRank kills needed",
                "e.g. Private→Corporal: 10, Corporal→Sergeant: 20, ...",
                "Range: 1 ~ 1000")
            .defineInRange("killsPerRank", 10, 1, 1000);

        for (AbstractSoldier.SoldierRank rank : AbstractSoldier.SoldierRank.values()) {
            // Nested push gives tables such as [ranks.corporal], which is closed again by the pop
            // at the end of the loop body.
            builder.push(rank.name().toLowerCase());
            double healthMul, speedMul, damageMul;
            switch (rank) {
                case CORPORAL -> { healthMul = 1.2; speedMul = 1.05; damageMul = 1.2; }
                case SERGEANT -> { healthMul = 1.5; speedMul = 1.1; damageMul = 1.5; }
                case OFFICER -> { healthMul = 1.9; speedMul = 1.2; damageMul = 1.9; }
                case COMMANDER -> { healthMul = 2.5; speedMul = 1.3; damageMul = 2.5; }
                case GRAND_GENERAL -> { healthMul = 3.2; speedMul = 1.35; damageMul = 3.2; }
                case COMMANDER_IN_CHIEF -> { healthMul = 5.0; speedMul = 1.5; damageMul = 5.0; }
                // Any rank without its own case gets unit multipliers, which is also the lowest
                // value allowed by the range.
                default -> { healthMul = 1.0; speedMul = 1.0; damageMul = 1.0; }
            }
            RankValues vals = new RankValues();
            vals.healthMul = builder.comment("Health multiplier for " + rank.name().toLowerCase(),
                    "Range: 1.0 ~ 10.0")
                .defineInRange("healthMultiplier", healthMul, 1.0, 10.0);
            vals.speedMul = builder.comment("Movement speed multiplier for " + rank.name().toLowerCase(),
                    "Range: 1.0 ~ 10.0")
                .defineInRange("speedMultiplier", speedMul, 1.0, 10.0);
            vals.damageMul = builder.comment("Attack damage multiplier for " + rank.name().toLowerCase(),
                    "Range: 1.0 ~ 10.0")
                .defineInRange("damageMultiplier", damageMul, 1.0, 10.0);
            VALUES.put(rank, vals);
            builder.pop();
        }

        builder.pop();
        CONFIG_SPEC = builder.build();
    }

    /** Call once during mod construction to register the rank config. */
    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, CONFIG_SPEC, "myorderliness/ranks.toml");
        Modutils.LOGGER.info("Registered rank configs");
    }

    /** Reads current rank multipliers. */
    public static SoldierRankConfig get(AbstractSoldier.SoldierRank rank) {
        SoldierRankConfig cached = CACHE.get(rank);
        if (cached != null) return cached;
        RankValues v = VALUES.get(rank);
        if (v == null) {
            // Fallback of unit multipliers, cached in the same way as a configured result.
            SoldierRankConfig def = new SoldierRankConfig(1.0, 1.0, 1.0);
            CACHE.put(rank, def);
            return def;
        }
        // Reads the three values once; they are then cached for this rank.
        SoldierRankConfig cfg = new SoldierRankConfig(
                v.healthMul.getAsDouble(),
                v.speedMul.getAsDouble(),
                v.damageMul.getAsDouble()
        );
        CACHE.put(rank, cfg);
        return cfg;
    }

    /** Returns the configured base number of kills per rank-up. */
    public static int getKillsPerRank() {
        // Read live and not cached, so a reload applies here without calling invalidateCache.
        return KILLS_PER_RANK.getAsInt();
    }

    /** Clears the cache. Call when the config is reloaded. */
    public static void invalidateCache() {
        // Only the multipliers are cached, so this affects get and not getKillsPerRank.
        CACHE.clear();
    }

    private static class RankValues {
        private ModConfigSpec.DoubleValue healthMul;
        private ModConfigSpec.DoubleValue speedMul;
        private ModConfigSpec.DoubleValue damageMul;
    }
}
