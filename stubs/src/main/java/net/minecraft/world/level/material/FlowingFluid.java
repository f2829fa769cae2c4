// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid extends Fluid {
    public Fluid getSource() { return this; }

    public Fluid getFlowing() { return this; }

    /** The source and the flowing form are the same fluid. */
    @Override public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }

    /** Ticks between two spreads; 0 spreads never (the stand-in's vanilla water and lava stay still). */
    public int getTickDelay(LevelReader level) { return 0; }

    /** How much lower the fluid is one block further sideways. */
    protected int getDropOff(LevelReader level) { return 1; }

    /** The block level of a fluid state: 0 for a source, 8 for flowing fluid falling (amount 8), else 8 - amount. */
    public static int getLegacyLevel(FluidState state) { return state.isSource() ? 0 : state.getAmount() >= 8 ? 8 : 8 - state.getAmount(); }

    /**
     * A flowing cell fed less than it holds sinks to what it is fed, or dries up. Else it spreads: down as falling fluid (amount
     * 8), then, for a source or a cell that cannot fall, to the four sides at its amount less the drop-off while that stays
     * above 0.
     */
    public void tick(Level level, BlockPos pos, FluidState state) {
        int fed = state.isSource() ? 8 : fed(level, pos);
        if (fed < state.getAmount()) {
            level.setBlock(pos, fed <= 0 ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : new FluidState(getFlowing(), fed).createLegacyBlock(), 3);
            return;
        }
        boolean falls = spreadTo(level, pos.below(), 8) || level.getFluidState(pos.below()).getType() == getFlowing();
        int amount = state.getAmount() - getDropOff(level);
        if (amount <= 0 || falls && !state.isSource()) return;
        for (Direction side : Direction.Plane.HORIZONTAL) spreadTo(level, pos.relative(side), amount);
    }

    /** 8 under this fluid, else the most of this fluid beside the cell less the drop-off. */
    private int fed(Level level, BlockPos pos) {
        if (isSame(level.getFluidState(pos.above()).getType())) return 8;
        int most = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            FluidState beside = level.getFluidState(pos.relative(side));
            if (isSame(beside.getType())) most = Math.max(most, beside.getAmount());
        }
        return most - getDropOff(level);
    }

    /** Fills an empty replaceable cell, or this fluid's flowing cell holding less, with flowing fluid of this amount. */
    private boolean spreadTo(Level level, BlockPos pos, int amount) {
        BlockState there = level.getBlockState(pos);
        FluidState fluid = there.getFluidState();
        boolean open = fluid.isEmpty() ? there.canBeReplaced() : fluid.getType() == getFlowing() && fluid.getAmount() < amount;
        return open && level.setBlock(pos, new FluidState(getFlowing(), amount).createLegacyBlock(), 3);
    }

    @Override protected float getExplosionResistance() { return 100.0F; }
}
