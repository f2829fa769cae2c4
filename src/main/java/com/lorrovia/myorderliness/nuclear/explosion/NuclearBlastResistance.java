/*
 * Estimates how much blast energy blocks absorb between two points. resistance turns a block state
 * into an effective resistance, with unbreakable blocks as infinity, and loss charges a ray for
 * one block segment. transmission marches a BlastRay from origin to target, subtracting each
 * block's loss from the configured strength. exposure averages transmission to three points on an
 * entity's bounding box.
 */
package com.lorrovia.myorderliness.nuclear.explosion;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NuclearBlastResistance {
    private NuclearBlastResistance() {
    }

    public static double resistance(ServerLevel level, BlockPos pos, BlockState state, NuclearBlastParameters settings,
                                    Explosion context) {
        // A negative destroy speed marks an unbreakable block; its infinite resistance makes
        // transmission stop at once with 0.
        if (state.getDestroySpeed(level, pos) < 0) return Double.POSITIVE_INFINITY;
        double value = state.getExplosionResistance(level, pos, context);
        // With hbmMaterials, sandstone takes stone's resistance and obsidian takes stone times
        // obsidianScale. Example: stone 6 with scale 10 gives 60 before resistanceScale.
        if (settings.hbmMaterials()) {
            double stone = Blocks.STONE.defaultBlockState().getExplosionResistance(level, pos, context);
            if (state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE)) value = stone;
            if (state.is(Blocks.OBSIDIAN) || state.is(Blocks.CRYING_OBSIDIAN))
                value = stone * settings.obsidianScale();
        }
        // Pure water or lava uses only the scaled fluid resistance. Any other block holding fluid
        // keeps the larger of its own value and the fluid's.
        if (!state.getFluidState().isEmpty()) {
            double liquid = state.getFluidState().getExplosionResistance(level, pos, context) * settings.liquidScale();
            value = state.is(Blocks.WATER) || state.is(Blocks.LAVA) ? liquid : Math.max(value, liquid);
        }
        // Negative values clamp to 0 before scaling. Example: 60 with resistanceScale 0.5 gives
        // 30.
        return Double.isFinite(value) ? Math.max(0, value) * settings.resistanceScale() : Double.POSITIVE_INFINITY;
    }

    /**
     * KEEP with a null source builds an explosion that breaks nothing, used only as the context
     * argument for resistance queries.
     */
    static Explosion context(ServerLevel level, Vec3 center, float radius) {
        return new Explosion(level, null, center.x, center.y, center.z, radius, false, Explosion.BlockInteraction.KEEP);
    }

    /**
     * The exponent rises linearly from 0.5 at the centre to 7.5 at or beyond the radius. Far out,
     * resistances above 1 grow sharply while those below 1 shrink. Example: resistance 4 at half
     * the radius gives an exponent of 4, so 256 plus airLoss, times the segment length.
     */
    public static double loss(double resistance, double distance, double length, NuclearBlastParameters settings) {
        double exponent = .5 + 7 * Math.min(1, Math.max(0, distance / settings.radius()));
        return (Math.pow(resistance, exponent) + settings.airLoss()) * length;
    }

    public static double transmission(ServerLevel level, Vec3 origin, Vec3 target, NuclearBlastParameters settings) {
        Vec3 delta = target.subtract(origin);
        // Coincident points count as fully exposed, which also avoids normalizing a zero vector.
        if (delta.lengthSqr() < 1.0E-12) return 1;
        BlastRay ray = new BlastRay(origin, delta.normalize(), delta.length());
        double energy = settings.strength();
        Explosion context = context(level, origin, settings.radius());
        while (!ray.finished()) {
            // A ray that leaves the build height delivers nothing.
            if (ray.pos.getY() < level.getMinBuildHeight() || ray.pos.getY() >= level.getMaxBuildHeight()) return 0;
            BlockState state = level.getBlockState(ray.pos);
            double resistance = resistance(level, ray.pos, state, settings, context);
            if (!Double.isFinite(resistance)) return 0;
            energy -= loss(resistance, ray.distance, ray.length(), settings);
            if (energy <= 0) return 0;
            ray.advance();
        }
        // Energy left as a fraction of the starting strength, clamped at 0.
        return Math.max(0, energy / settings.strength());
    }

    /**
     * With cover attenuation off, the entity is fully exposed. Otherwise the result is the mean
     * transmission to the box centre and to points 0.05 inside its bottom and top.
     */
    static double exposure(ServerLevel level, Vec3 origin, Entity entity, NuclearBlastParameters settings) {
        if (!settings.coverAttenuation()) return 1;
        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        return (transmission(level, origin, center, settings) + transmission(level, origin,
                new Vec3(center.x, box.minY + .05, center.z), settings) + transmission(level, origin,
                new Vec3(center.x, box.maxY - .05, center.z), settings)) / 3;
    }
}
