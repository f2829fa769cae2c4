/*
 * Navigation for soldiers that rejects a destination whose block below is unloaded, holds fluid,
 * or lacks a sturdy top face.
 */
package com.lorrovia.myorderliness.common.api.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Ordinary walking navigation that only accepts destinations above a loaded, dry, sturdy floor. */
public final class SoldierGroundNavigation extends GroundPathNavigation {
    public SoldierGroundNavigation(Mob mob, Level level) { super(mob, level); }
    @Override public boolean isStableDestination(BlockPos pos) {
        BlockPos below = pos.below();
        // An unloaded chunk counts as unstable, so no block state is read from unloaded terrain.
        if (!level.hasChunkAt(below)) return false;
        BlockState state = level.getBlockState(below);
        return state.getFluidState().isEmpty() && state.isFaceSturdy(level, below, Direction.UP);
    }
}
