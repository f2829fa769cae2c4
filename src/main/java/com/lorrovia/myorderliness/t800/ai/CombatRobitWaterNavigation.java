/*
 * Swimming navigation that can route a mob out of the water when a destination is dry. Each
 * request sets a shared flag from its targets before the search runs. The swim node evaluator
 * reads that flag while it classifies nodes: with the flag clear the default swim types stand, and
 * with it set, air nodes become breach or blocked.
 */
package com.lorrovia.myorderliness.t800.ai;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.SwimNodeEvaluator;

import org.jetbrains.annotations.NotNull;

/**
 * Water navigation that, while any target lies outside water, lets the path
 * leave the water onto air blocks above solid ground or next to water.
 */
public final class CombatRobitWaterNavigation extends WaterBoundPathNavigation {
    /**
     * Written by createPath and read by the evaluator during the search that call starts; it keeps
     * the last request's value between calls.
     */
    private boolean shoreline;

    public CombatRobitWaterNavigation(T800BrainEntity robit) {
        super(robit, robit.level());
    }

    @Override
    @NotNull
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new SwimNodeEvaluator(true) {
            @Override
            @NotNull
            public PathType getPathTypeOfMob(
                    @NotNull final PathfindingContext context,
                    final int x, final int y, final int z,
                    @NotNull final Mob mob) {
                final PathType type = super.getPathTypeOfMob(context, x, y, z, mob);
                if (!shoreline) {
                    return type;
                }

                final BlockPos node = new BlockPos(x, y, z);
                final BlockPos below = node.below();
                if (!context.getBlockState(node).isAir()) {
                    return type;
                }
                // Air resting on a block with collision, or sitting on water, is ground the mob
                // can climb out onto.
                if (!context.getBlockState(below).getCollisionShape(context.level(), below).isEmpty()
                        || context.getBlockState(below).getFluidState().is(FluidTags.WATER)) {
                    return PathType.BREACH;
                }
                for (final Direction direction : Direction.Plane.HORIZONTAL) {
                    if (context.getBlockState(node.relative(direction)).getFluidState().is(FluidTags.WATER)) {
                        return PathType.BREACH;
                    }
                }
                // Air with no support under it and no water beside it is refused, which keeps
                // paths out of open sky.
                return PathType.BLOCKED;
            }
        };
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() {
        // Returning true lets the path be recomputed even after the mob has left the water.
        return true;
    }

    @Override
    protected Path createPath(final Set<BlockPos> targets, final int regionOffset,
                              final boolean offsetUpward, final int accuracy, final float followRange) {
        // This must run before super.createPath, because that call performs the search that reads
        // the flag.
        shoreline = targets.stream().anyMatch(pos -> !level.getFluidState(pos).is(FluidTags.WATER));
        return super.createPath(targets, regionOffset, offsetUpward, accuracy, followRange);
    }
}
