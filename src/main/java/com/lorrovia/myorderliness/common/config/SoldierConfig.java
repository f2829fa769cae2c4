/*
 * Mutable holder for one soldier type's stats: the field initializers are generic defaults, and
 * defaults(type) replaces them with per-type values that SoldierConfigManager uses both as the
 * toml defaults and as its fallback.
 */
package com.lorrovia.myorderliness.common.config;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

/**
 * Runtime configuration DTO for soldier entities. Loaded from ModConfigSpec values.
 */
public class SoldierConfig {
    /**
     * These initializers stay in effect for any field a case below does not set, for example
     * knockbackResistance stays 0.0 for RECRUIT and AIR_FORCE, and armorToughness stays 0.0 for
     * every type except ARMY.
     */
    public double maxHealth = 20.0;
    public double movementSpeed = 0.3;
    public double armor = 2.0;
    public double armorToughness = 0.0;
    public double attackDamage = 3.0;
    public double attackSpeed = 1.0;
    public double followRange = 32.0;
    public double knockbackResistance = 0.0;
    public double lookRange = 8.0;
    public int inventorySize = 6;

    /**
     * Default configuration for each soldier type.
     */
    public static SoldierConfig defaults(AbstractSoldier.SoldierType type) {
        // A new object is made on each call, so a caller can change the result without affecting
        // later calls.
        SoldierConfig cfg = new SoldierConfig();
        // There is no default branch: a type not matched by these cases keeps all the initializer
        // values, such as maxHealth 20.0 and armor 2.0.
        switch (type) {
            case RECRUIT:
                cfg.maxHealth = 20.0;
                cfg.movementSpeed = 0.28;
                cfg.armor = 0.0;
                cfg.attackDamage = 5.0;
                cfg.attackSpeed = 1.0;
                cfg.followRange = 16.0;
                cfg.lookRange = 8.0;
                cfg.inventorySize = 9;
                break;
            case ROCKET:
                cfg.maxHealth = 34.0;
                cfg.movementSpeed = 0.22;
                cfg.armor = 2.0;
                cfg.attackDamage = 10.0;
                cfg.attackSpeed = 0.4;
                cfg.followRange = 48.0;
                cfg.knockbackResistance = 0.3;
                cfg.lookRange = 8.0;
                cfg.inventorySize = 13;
                break;
            case AIR_FORCE:
                cfg.maxHealth = 30.0;
                cfg.movementSpeed = 0.7;
                cfg.armor = 0.0;
                cfg.attackDamage = 8.0;
                cfg.attackSpeed = 1.0;
                cfg.followRange = 56.0;
                cfg.lookRange = 12.0;
                cfg.inventorySize = 13;
                break;
            case ARMY:
                cfg.maxHealth = 38.0;
                cfg.movementSpeed = 0.46;
                cfg.armor = 4.0;
                cfg.armorToughness = 1.0;
                cfg.attackDamage = 8.0;
                cfg.attackSpeed = 1.2;
                cfg.followRange = 45.0;
                cfg.knockbackResistance = 0.4;
                cfg.lookRange = 10.0;
                cfg.inventorySize = 13;
                break;
        }
        return cfg;
    }
}
