/*
 * Builds a NeoForge config spec of quota prices for ammo items from a built-in default table and
 * looks prices up with a cache. A lookup goes from priceOf(Item) through MilitaryAmmoData.idOf to
 * priceOf(ResourceLocation), which uses the cache keyed by item path or else calls resolve.
 * resolve tries the configured value once the spec is loaded, then the default table, then the
 * amount of ammo the item grants, and finally 1. Resolved prices stay cached until invalidateCache
 * is called, so that call must follow every config load or reload for edited values to take
 * effect.
 */
package com.lorrovia.myorderliness.common.config;

import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoData;
import com.lorrovia.myorderliness.utils.Modutils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configurable quota prices for ammo items in the Ammo Depot, stored in
 * {@code config/myorderliness/ammo_price.toml}.
 *
 * <p>Items are keyed by their registry <b>path</b> (the part after
 * {@code superbwarfare:}). Items without an entry are priced by the amount
 * of ammo they grant.
 */
public final class AmmoPriceConfig {

    /** Upper bound for a configured price. */
    public static final int MAX_PRICE = 1_000_000;

    /**
     * Insertion order matters: the spec defines keys by iterating this map, so the toml lists them
     * in this order. Each default must lie within 1..MAX_PRICE because it is passed to
     * defineInRange as the default. The same map is the fallback in resolve whenever a configured
     * value cannot be used.
     */
    private static final Map<String, Integer> DEFAULTS = new LinkedHashMap<>();

    static {
        // ---- ammo boxes & core ammo ----
        DEFAULTS.put("handgun_ammo", 1);
        DEFAULTS.put("rifle_ammo", 1);
        DEFAULTS.put("shotgun_ammo", 2);
        DEFAULTS.put("sniper_ammo", 6);
        DEFAULTS.put("heavy_ammo", 4);
        DEFAULTS.put("handgun_ammo_box", 4);
        DEFAULTS.put("rifle_ammo_box", 4);
        DEFAULTS.put("shotgun_ammo_box", 8);
        DEFAULTS.put("sniper_ammo_box", 25);
        DEFAULTS.put("flying_flare_ammo", 5);
        DEFAULTS.put("taser_electrode", 35);
        // ---- shells ----
        DEFAULTS.put("small_shell_aa", 4);
        DEFAULTS.put("small_shell_gs", 5);
        DEFAULTS.put("small_shell_he", 8);
        DEFAULTS.put("small_shell_ap", 10);
        DEFAULTS.put("medium_shell_aa", 6);
        DEFAULTS.put("medium_shell_gs", 14);
        DEFAULTS.put("medium_shell_he", 22);
        DEFAULTS.put("medium_shell_ap", 26);
        DEFAULTS.put("large_shell_ap", 45);
        DEFAULTS.put("large_shell_he", 32);
        DEFAULTS.put("large_shell_cm", 40);
        DEFAULTS.put("large_shell_gs", 65);
        DEFAULTS.put("large_shell_wp", 50);
        // ---- mortars ----
        DEFAULTS.put("mortar_shell", 15);
        DEFAULTS.put("mortar_shell_smoke", 12);
        DEFAULTS.put("mortar_shell_wp", 25);
        DEFAULTS.put("potion_mortar_shell", 40);
        // ---- grenades ----
        DEFAULTS.put("grenade_40mm", 15);
        DEFAULTS.put("hand_grenade", 50);
        DEFAULTS.put("rgo_grenade", 50);
        DEFAULTS.put("m18_smoke_grenade", 30);
        DEFAULTS.put("vehicle_smoke_ammo", 30);
        // ---- mines/explosives ----
        DEFAULTS.put("blu_43_mine", 10);
        DEFAULTS.put("claymore_mine", 60);
        DEFAULTS.put("tm_62", 120);
        DEFAULTS.put("lunge_mine", 70);
        DEFAULTS.put("c4_bomb", 150);
        DEFAULTS.put("edd", 100);
        DEFAULTS.put("ptkm_1r", 300);
        // ---- rockets ----
        DEFAULTS.put("small_rocket", 20);
        DEFAULTS.put("rpg_rocket_standard", 60);
        DEFAULTS.put("rpg_rocket_tbg", 50);
        DEFAULTS.put("medium_rocket_ap", 120);
        DEFAULTS.put("medium_rocket_he", 90);
        DEFAULTS.put("medium_rocket_cm", 100);
        // ---- bombs & missiles ----
        DEFAULTS.put("small_aerial_bomb", 80);
        DEFAULTS.put("medium_aerial_bomb", 180);
        DEFAULTS.put("large_aerial_bomb", 300);
        DEFAULTS.put("javelin_missile", 250);
        DEFAULTS.put("medium_anti_air_missile", 250);
        DEFAULTS.put("medium_anti_ground_missile", 250);
        DEFAULTS.put("large_anti_air_missile", 300);
        DEFAULTS.put("large_anti_ground_missile", 250);
        DEFAULTS.put("extra_large_anti_ground_missile", 300);
        // ---- drones ----
        DEFAULTS.put("swarm_drone", 45);
    }

    /**
     * One value handle per key in DEFAULTS, so only paths that have a built-in default can be
     * configured; any other path goes straight to the ammo-amount fallback.
     */
    private static final Map<String, ModConfigSpec.IntValue> VALUES = new LinkedHashMap<>();
    /**
     * Keyed by path only, with no namespace, so two ids that share a path share one cached price.
     */
    private static final Map<String, Integer> CACHE = new HashMap<>();

    private static final ModConfigSpec CONFIG_SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment(
                "Ammo prices for the Ammo Depot, in quota.",
                "1 emerald = 64 quota; anchor: rifle_ammo = 1.",
                "Keys are the ammo item path in the superbwarfare namespace",
                "(e.g. rifle_ammo -> superbwarfare:rifle_ammo).",
                "Range: 1 ~ " + MAX_PRICE);
        // All price keys sit inside a [prices] table of the toml file.
        builder.push("prices");
        for (Map.Entry<String, Integer> entry : DEFAULTS.entrySet()) {
            // The lower bound of 1 keeps configured prices positive.
            VALUES.put(entry.getKey(), builder.defineInRange(entry.getKey(), entry.getValue(), 1, MAX_PRICE));
        }
        builder.pop();
        CONFIG_SPEC = builder.build();
    }

    private AmmoPriceConfig() {}

    /** Registers the spec as a COMMON config at {@code config/myorderliness/ammo_price.toml}. */
    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, CONFIG_SPEC, "myorderliness/ammo_price.toml");
        Modutils.LOGGER.info("Registered ammo price configs (" + DEFAULTS.size() + " entries)");
    }

    // ------------------------------------------------------------------
    // Lookups
    // ------------------------------------------------------------------

    public static int priceOf(Item item) {
        // A null item gets the minimum price of 1 instead of a lookup.
        if (item == null) return 1;
        return priceOf(MilitaryAmmoData.idOf(item));
    }

    public static int priceOf(ResourceLocation id) {
        if (id == null) return 1;
        String path = id.getPath();
        // Example: the first call for rifle_ammo resolves and stores 1 (the default), and later
        // calls return that stored 1 even after the file changes, until invalidateCache clears it.
        Integer cached = CACHE.get(path);
        if (cached != null) return cached;
        int price = resolve(id, path);
        CACHE.put(path, price);
        return price;
    }

    /** The built-in default for an item path, or -1 if there is none. */
    public static int defaultPriceOf(String path) {
        Integer def = DEFAULTS.get(path);
        return def == null ? -1 : def;
    }

    /**
     * Counts built-in default entries, which is also the number of configurable keys.
     */
    public static int size() {
        return DEFAULTS.size();
    }

    /** Clears resolved prices; call on config (re)load. */
    public static void invalidateCache() {
        CACHE.clear();
    }

    private static int resolve(ResourceLocation id, String path) {
        // The configured value applies only once the config is loaded.
        ModConfigSpec.IntValue value = VALUES.get(path);
        // Before the spec is loaded the default is used, and that result is cached like any other,
        // so a price asked for early stays at the default unless the cache is cleared after
        // loading.
        if (value != null && CONFIG_SPEC.isLoaded()) {
            try {
                // Clamped to at least 1 as a second guard on top of the spec's range.
                return Math.max(1, value.getAsInt());
            } catch (Exception ignored) {
                // A malformed value falls back to the default below.
            }
        }
        Integer def = DEFAULTS.get(path);
        if (def != null) return def;
        // Not in the price table: price by the amount of ammo the item grants.
        Item item = MilitaryAmmoData.itemById(id);
        if (item != null) {
            return Math.max(1, MilitaryAmmoData.ammoToAdd(item));
        }
        // The id matches no known ammo item, so the minimum price is used.
        return 1;
    }
}
