/*
 * Builds and registers one separate NeoForge config spec and toml file for each soldier type,
 * using SoldierConfig.defaults for each type as the default values. registerType keeps the live
 * value handles for each type in an EnumMap. get copies the current values into a new
 * SoldierConfig on each call, so no cache is involved and reloaded values show up on the next
 * call. Until register has run the map is empty, and get returns the hardcoded defaults instead.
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
 * Generates one ModConfigSpec per soldier type, allowing per-type stats.
 * Configs are stored in {@code config/soldiers/recruit.toml}, etc.
 */
public class SoldierConfigManager {

    /**
     * Filled only by registerType, so it stays empty until register runs.
     */
    private static final Map<AbstractSoldier.SoldierType, SoldierConfigValues> VALUES = new EnumMap<>(AbstractSoldier.SoldierType.class);

    private SoldierConfigManager() {}

    /** Call once during mod construction to register all configs. */
    public static void register(ModContainer container) {
        for (AbstractSoldier.SoldierType type : AbstractSoldier.SoldierType.values()) {
            registerType(container, type);
        }
        Modutils.LOGGER.info("Registered {} soldier configs", AbstractSoldier.SoldierType.values().length);
    }

    /** Reads current runtime values for a given type. */
    public static SoldierConfig get(AbstractSoldier.SoldierType type) {
        SoldierConfigValues v = VALUES.get(type);
        // Reached when no handles exist for the type, for example before register has run; the
        // built-in defaults are returned.
        if (v == null) return SoldierConfig.defaults(type);
        // Every call reads the live values into a new object, so a caller may change the result
        // without touching the config.
        SoldierConfig cfg = new SoldierConfig();
        cfg.maxHealth = v.maxHealth.getAsDouble();
        cfg.movementSpeed = v.movementSpeed.getAsDouble();
        cfg.armor = v.armor.getAsDouble();
        cfg.armorToughness = v.armorToughness.getAsDouble();
        cfg.attackDamage = v.attackDamage.getAsDouble();
        cfg.attackSpeed = v.attackSpeed.getAsDouble();
        cfg.followRange = v.followRange.getAsDouble();
        cfg.knockbackResistance = v.knockbackResistance.getAsDouble();
        cfg.lookRange = v.lookRange.getAsDouble();
        cfg.inventorySize = v.inventorySize.getAsInt();
        return cfg;
    }

    private static void registerType(ModContainer container, AbstractSoldier.SoldierType type) {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        SoldierConfig def = SoldierConfig.defaults(type);
        SoldierConfigValues vals = new SoldierConfigValues();

        // The lowercase type name is both the table name and the file name, for example ARMY gives
        // an [army] table in soldiers/army.toml.
        builder.push(type.name().toLowerCase());

        // Each key takes its default from def, so a new toml file starts with the values from
        // SoldierConfig.defaults for this type.
        vals.maxHealth = builder.comment("Maximum health", "Range: 1.0 ~ 1024.0")
                .defineInRange("maxHealth", def.maxHealth, 1.0, 1024.0);

        vals.movementSpeed = builder.comment("Movement speed", "Range: 0.01 ~ 10.0")
                .defineInRange("movementSpeed", def.movementSpeed, 0.01, 10.0);

        vals.armor = builder.comment("Armor value (damage reduction)", "Range: 0.0 ~ 100.0")
                .defineInRange("armor", def.armor, 0.0, 100.0);

        vals.armorToughness = builder.comment("Armor toughness (reduces high-damage penetration)", "Range: 0.0 ~ 100.0")
                .defineInRange("armorToughness", def.armorToughness, 0.0, 100.0);

        vals.attackDamage = builder.comment("Base attack damage", "Range: 0.0 ~ 1024.0")
                .defineInRange("attackDamage", def.attackDamage, 0.0, 1024.0);

        vals.attackSpeed = builder.comment("Attack speed", "Range: 0.1 ~ 100.0")
                .defineInRange("attackSpeed", def.attackSpeed, 0.1, 100.0);

        vals.followRange = builder.comment("Entity follow/tracking range", "Range: 1.0 ~ 256.0")
                .defineInRange("followRange", def.followRange, 1.0, 256.0);

        vals.knockbackResistance = builder.comment("Knockback resistance (0.0 = none, 1.0 = immune)", "Range: 0.0 ~ 1.0")
                .defineInRange("knockbackResistance", def.knockbackResistance, 0.0, 1.0);

        vals.lookRange = builder.comment("How far the soldier can look at players", "Range: 1.0 ~ 128.0")
                .defineInRange("lookRange", def.lookRange, 1.0, 128.0);

        // Zero is allowed, so code that uses this value must handle a soldier with no inventory
        // slots.
        vals.inventorySize = builder.comment("Number of inventory slots", "Range: 0 ~ 54")
                .defineInRange("inventorySize", def.inventorySize, 0, 54);

        builder.pop();

        // Each type gets its own spec and file, so register creates one file for each enum
        // constant.
        String subPath = "soldiers/" + type.name().toLowerCase() + ".toml";
        container.registerConfig(ModConfig.Type.COMMON, builder.build(), subPath);
        // The handles are stored only after the spec is registered, so get sees either every value
        // for a type or none of them.
        VALUES.put(type, vals);
    }

    /** Holds live ModConfigSpec value references for a single type. */
    private static class SoldierConfigValues {
        private ModConfigSpec.DoubleValue maxHealth;
        private ModConfigSpec.DoubleValue movementSpeed;
        private ModConfigSpec.DoubleValue armor;
        private ModConfigSpec.DoubleValue armorToughness;
        private ModConfigSpec.DoubleValue attackDamage;
        private ModConfigSpec.DoubleValue attackSpeed;
        private ModConfigSpec.DoubleValue followRange;
        private ModConfigSpec.DoubleValue knockbackResistance;
        private ModConfigSpec.DoubleValue lookRange;
        private ModConfigSpec.IntValue inventorySize;
    }
}
