/*
 * Holds every tunable of a nuclear blast as one immutable record whose compact constructor rejects
 * any non-finite or out-of-range numeric component, so each instance built from config, from a
 * with-method or from NBT is within bounds. fromConfig reads the atomic config entries, and
 * withRadiusAndDamage and hydrogenFromConfig build variants of that by copying the remaining
 * components. save and load round-trip every component through a CompoundTag keyed by the
 * component names.
 */
package com.lorrovia.myorderliness.nuclear.explosion;

import com.lorrovia.myorderliness.nuclear.NuclearConfig;

import net.minecraft.nbt.CompoundTag;

public record NuclearBlastParameters(float radius, float damage, double strength, double resistanceScale,
                                     double airLoss, double liquidScale, double rayDensity, double variation,
                                     boolean hbmMaterials, double obsidianScale, boolean terrainDamage,
                                     double damageRange, double damageFalloff, double knockback,
                                     double entityFireSeconds, boolean coverAttenuation, double thermalRange,
                                     double fireChance, double scorchChance, double magmaChance, boolean fireEnabled,
                                     boolean scorchEnabled) {
    /**
     * Upper bound for radius in validation, and the clamp hydrogenFromConfig applies before
     * validating.
     */
    public static final float MAX_RADIUS = 1408f;

    /**
     * Runs before the components are assigned and throws on the first failing check, naming that
     * component. Booleans are not checked. The float radius and damage widen to double; the damage
     * ceiling equals Float.MAX_VALUE as a double, so any finite float damage of zero or more
     * passes.
     */
    public NuclearBlastParameters {
        require(radius, 1, MAX_RADIUS, "radius");
        require(damage, 0, 3.4028234663852886E38D, "damage");
        require(strength, .01, 1.0E9D, "strength");
        require(resistanceScale, .001, 1000, "resistanceScale");
        require(airLoss, 0, 1000, "airLoss");
        require(liquidScale, 0, 1000, "liquidScale");
        require(rayDensity, .25, 8, "rayDensity");
        require(variation, 0, .5, "variation");
        require(obsidianScale, 1, 1000, "obsidianScale");
        require(damageRange, .1, 4, "damageRange");
        require(damageFalloff, .1, 8, "damageFalloff");
        require(knockback, 0, 100, "knockback");
        require(entityFireSeconds, 0, 120, "entityFireSeconds");
        require(thermalRange, 1, 4, "thermalRange");
        require(fireChance, 0, 1, "fireChance");
        require(scorchChance, 0, 1, "scorchChance");
        require(magmaChance, 0, 1, "magmaChance");
    }

    /**
     * Bounds are inclusive: variation 0.5 passes and 0.51 fails. The isFinite test must come
     * first, because every comparison with NaN is false and NaN would otherwise slip through both
     * range checks.
     */
    private static void require(double value, double min, double max, String name) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException("Invalid nuclear parameter: " + name);
        }
    }

    /**
     * Reads each config entry at call time. An out-of-range config value makes the constructor
     * throw here, and that exception reaches whoever called fromConfig.
     */
    public static NuclearBlastParameters fromConfig() {
        return new NuclearBlastParameters(NuclearConfig.AtomicBombExplosionRadiusCoefficient.get().floatValue(),
                NuclearConfig.AtomicBombExplosionDamageCoefficient.get().floatValue(), NuclearConfig.AtomicStrength.get(),
                NuclearConfig.AtomicResistanceScale.get(), NuclearConfig.AtomicAirLoss.get(),
                NuclearConfig.AtomicLiquidScale.get(), NuclearConfig.AtomicRayDensity.get(),
                NuclearConfig.AtomicStrengthVariation.get(), NuclearConfig.AtomicHbmMaterials.get(),
                NuclearConfig.AtomicObsidianScale.get(), NuclearConfig.AtomicTerrainDamage.get(),
                NuclearConfig.AtomicDamageRange.get(), NuclearConfig.AtomicDamageFalloff.get(),
                NuclearConfig.AtomicKnockback.get(), NuclearConfig.AtomicEntityFireSeconds.get(),
                NuclearConfig.AtomicCoverAttenuation.get(), NuclearConfig.AtomicThermalRange.get(),
                NuclearConfig.AtomicFireChance.get(), NuclearConfig.AtomicScorchChance.get(),
                NuclearConfig.AtomicMagmaChance.get(), NuclearConfig.AtomicFireEnabled.get(),
                NuclearConfig.AtomicScorchEnabled.get());
    }

    /**
     * Copies every other component unchanged. The new pair is validated again, so a radius below 1
     * or above 1408 throws instead of producing an instance.
     */
    public NuclearBlastParameters withRadiusAndDamage(float radius, float damage) {
        return new NuclearBlastParameters(radius, damage, strength, resistanceScale, airLoss, liquidScale, rayDensity,
                variation, hbmMaterials, obsidianScale, terrainDamage, damageRange, damageFalloff, knockback,
                entityFireSeconds, coverAttenuation, thermalRange, fireChance, scorchChance, magmaChance, fireEnabled,
                scorchEnabled);
    }

    /// Hydrogen is more energetic than the atomic reference: scale its energy and blast radius together.
    public static final float HYDROGEN_RADIUS_MULTIPLIER = 2.4F;


    /**
     * Scales radius and strength by the same factor and keeps damage as configured. Example:
     * radius 100 and strength 1e6 become 240 and 2.4e6.
     */
    public static NuclearBlastParameters hydrogenFromConfig() {
        NuclearBlastParameters parameters = fromConfig();
        // Strength is capped at its validated maximum of 1e9 and radius at MAX_RADIUS, so a
        // configured radius above 1408 / 2.4, about 586.7, yields MAX_RADIUS.
        return new NuclearBlastParameters(Math.min(MAX_RADIUS, parameters.radius * HYDROGEN_RADIUS_MULTIPLIER), parameters.damage,
                Math.min(1.0E9, parameters.strength * HYDROGEN_RADIUS_MULTIPLIER), parameters.resistanceScale,
                parameters.airLoss, parameters.liquidScale, parameters.rayDensity, parameters.variation,
                parameters.hbmMaterials, parameters.obsidianScale, parameters.terrainDamage, parameters.damageRange,
                parameters.damageFalloff, parameters.knockback, parameters.entityFireSeconds,
                parameters.coverAttenuation, parameters.thermalRange, parameters.fireChance, parameters.scorchChance,
                parameters.magmaChance, parameters.fireEnabled, parameters.scorchEnabled);
    }

    /**
     * Keys must match the names load reads. Radius and damage are stored as floats, matching their
     * component types.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("radius", radius);
        tag.putFloat("damage", damage);
        tag.putDouble("strength", strength);
        tag.putDouble("resistanceScale", resistanceScale);
        tag.putDouble("airLoss", airLoss);
        tag.putDouble("liquidScale", liquidScale);
        tag.putDouble("rayDensity", rayDensity);
        tag.putDouble("variation", variation);
        tag.putBoolean("hbmMaterials", hbmMaterials);
        tag.putDouble("obsidianScale", obsidianScale);
        tag.putBoolean("terrainDamage", terrainDamage);
        tag.putDouble("damageRange", damageRange);
        tag.putDouble("damageFalloff", damageFalloff);
        tag.putDouble("knockback", knockback);
        tag.putDouble("entityFireSeconds", entityFireSeconds);
        tag.putBoolean("coverAttenuation", coverAttenuation);
        tag.putDouble("thermalRange", thermalRange);
        tag.putDouble("fireChance", fireChance);
        tag.putDouble("scorchChance", scorchChance);
        tag.putDouble("magmaChance", magmaChance);
        tag.putBoolean("fireEnabled", fireEnabled);
        tag.putBoolean("scorchEnabled", scorchEnabled);
        return tag;
    }

    /**
     * CompoundTag getters return 0 or false for absent keys. A tag missing radius or strength
     * therefore fails validation (minimums 1 and 0.01) and throws IllegalArgumentException, which
     * NuclearBlastSavedData.load catches and logs.
     */
    public static NuclearBlastParameters load(CompoundTag tag) {
        return new NuclearBlastParameters(tag.getFloat("radius"), tag.getFloat("damage"), tag.getDouble("strength"),
                tag.getDouble("resistanceScale"), tag.getDouble("airLoss"), tag.getDouble("liquidScale"),
                tag.getDouble("rayDensity"), tag.getDouble("variation"), tag.getBoolean("hbmMaterials"),
                tag.getDouble("obsidianScale"), tag.getBoolean("terrainDamage"), tag.getDouble("damageRange"),
                tag.getDouble("damageFalloff"), tag.getDouble("knockback"), tag.getDouble("entityFireSeconds"),
                tag.getBoolean("coverAttenuation"), tag.getDouble("thermalRange"), tag.getDouble("fireChance"),
                tag.getDouble("scorchChance"), tag.getDouble("magmaChance"), tag.getBoolean("fireEnabled"),
                tag.getBoolean("scorchEnabled"));
    }
}
