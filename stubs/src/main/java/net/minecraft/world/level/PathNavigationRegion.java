// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class PathNavigationRegion implements BlockGetter {
    protected final Level level;
    private final BlockPos min;
    private final BlockPos max;

    public PathNavigationRegion(Level level, BlockPos min, BlockPos max) { this.level = level; this.min = min; this.max = max; }

    /**
     * This stub clips reads to the exact x and z block bounds, where the game's region keeps every
     * whole chunk those bounds touch.
     */
    private boolean inside(BlockPos p) {
        return p.getX() >= min.getX() && p.getX() <= max.getX() && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return inside(pos) ? level.getBlockEntity(pos) : null; }

    @Override public BlockState getBlockState(BlockPos pos) {
        return inside(pos) ? level.getBlockState(pos) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override public int getHeight() { return level.getHeight(); }
}
