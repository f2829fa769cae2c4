// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid() {};
    /**
     * Still and flowing forms are one fluid here; Minecraft has a separate flowing one.
     */
    public static final FlowingFluid WATER = new FlowingFluid() {};
    public static final FlowingFluid LAVA = new FlowingFluid() {};

    static {
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, net.minecraft.resources.ResourceLocation.withDefaultNamespace("empty"), EMPTY);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, net.minecraft.resources.ResourceLocation.withDefaultNamespace("water"), WATER);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, net.minecraft.resources.ResourceLocation.withDefaultNamespace("lava"), LAVA);
    }
}
