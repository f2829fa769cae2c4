package com.lorrovia.myorderliness.common.config;

/** Multipliers applied to a soldier's base stats based on rank. */
public class SoldierRankConfig {
    /**
     * Factors applied to base stats. 1.0 leaves a stat unchanged, and configured values stay
     * within 1.0 to 10.0.
     */
    public final double healthMultiplier;
    public final double speedMultiplier;
    public final double damageMultiplier;

    public SoldierRankConfig(double healthMultiplier, double speedMultiplier, double damageMultiplier) {
        this.healthMultiplier = healthMultiplier;
        this.speedMultiplier = speedMultiplier;
        this.damageMultiplier = damageMultiplier;
    }
}
