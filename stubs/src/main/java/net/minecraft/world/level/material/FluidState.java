// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;

public class FluidState {
    private final Fluid fluid;
    private final int amount;

    /**
     * Any amount is accepted here, while Minecraft only has states for the amounts a fluid
     * defines.
     */
    public FluidState(Fluid fluid, int amount) { this.fluid = fluid; this.amount = amount; }

    public Fluid getType() { return fluid; }

    public int getAmount() { return amount; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean isSource() { return fluid.isSource(this); }

    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() { return fluid.createLegacyState(this); }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(TagKey<Fluid> tag) { return net.minecraft.tags.TagLoader.contains(tag, net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid)); }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) { return fluid.getExplosionResistance(); }
}
