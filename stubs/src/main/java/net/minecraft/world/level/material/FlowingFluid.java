// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    public Fluid getSource() { return this; }

    public Fluid getFlowing() { return this; }

    @Override protected float getExplosionResistance() { return 100.0F; }
}
