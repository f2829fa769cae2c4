// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.material;

public abstract class Fluid {
    private FluidState defaultState;

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, this == Fluids.EMPTY ? 0 : 8);
        return defaultState;
    }

    /** The bucket that holds this fluid; air where none does. */
    public net.minecraft.world.item.Item getBucket() { return net.minecraft.world.item.Items.AIR; }

    public boolean isSame(Fluid other) { return other == this; }

    public boolean isSource(FluidState state) { return state.getAmount() == 8; }

    public int getAmount(FluidState state) { return state.getAmount(); }

    protected float getExplosionResistance() { return 0.0F; }

    protected net.minecraft.world.level.block.state.BlockState createLegacyState(FluidState state) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
}
