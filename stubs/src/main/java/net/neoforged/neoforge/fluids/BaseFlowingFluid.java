// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): only the members the mod calls, written from its calls.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FlowingFluid;

public abstract class BaseFlowingFluid extends FlowingFluid {
    /**
     * Kept but never read back here, while NeoForge exposes it through getFluidType.
     */
    private final Supplier<? extends FluidType> fluidType;
    private final Supplier<? extends Fluid> flowing, still;
    private final Supplier<? extends LiquidBlock> block;
    private final Supplier<? extends Item> bucket;
    /**
     * slopeFindDistance and explosionResistance are stored but no method here returns them, unlike
     * NeoForge, which reports them to the flow search and explosion logic.
     */
    private final int tickRate, slopeFindDistance, levelDecreasePerBlock;
    private final float explosionResistance;

    protected BaseFlowingFluid(Properties properties) {
        this.fluidType = properties.fluidType;
        this.still = properties.still;
        this.flowing = properties.flowing;
        this.block = properties.block;
        this.bucket = properties.bucket;
        this.tickRate = properties.tickRate;
        this.slopeFindDistance = properties.slopeFindDistance;
        this.levelDecreasePerBlock = properties.levelDecreasePerBlock;
        this.explosionResistance = properties.explosionResistance;
    }

    @Override public Fluid getSource() { return still.get(); }

    @Override public Fluid getFlowing() { return flowing.get(); }

    @Override public Item getBucket() { return bucket == null ? net.minecraft.world.item.Items.AIR : bucket.get(); }

    @Override public int getTickDelay(net.minecraft.world.level.LevelReader level) { return tickRate; }

    @Override protected int getDropOff(net.minecraft.world.level.LevelReader level) { return levelDecreasePerBlock; }

    /**
     * Throws if no block supplier was set, unlike NeoForge, which falls back to air when the block
     * is missing.
     */
    @Override protected net.minecraft.world.level.block.state.BlockState createLegacyState(net.minecraft.world.level.material.FluidState state) {
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }

    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }

        @Override public boolean isSource(net.minecraft.world.level.material.FluidState state) { return true; }
    }

    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }

        @Override public boolean isSource(net.minecraft.world.level.material.FluidState state) { return false; }
    }

    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;
        private final Supplier<? extends Fluid> still, flowing;
        private Supplier<? extends LiquidBlock> block;
        private Supplier<? extends Item> bucket;
        private int tickRate = 5, slopeFindDistance = 4, levelDecreasePerBlock = 1;
        private float explosionResistance = 1;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType;
            this.still = still;
            this.flowing = flowing;
        }

        public Properties block(Supplier<? extends LiquidBlock> block) {
            this.block = block;
            return this;
        }

        public Properties bucket(Supplier<? extends Item> bucket) {
            this.bucket = bucket;
            return this;
        }

        public Properties tickRate(int tickRate) {
            this.tickRate = tickRate;
            return this;
        }

        public Properties slopeFindDistance(int slopeFindDistance) {
            this.slopeFindDistance = slopeFindDistance;
            return this;
        }

        public Properties levelDecreasePerBlock(int levelDecreasePerBlock) {
            this.levelDecreasePerBlock = levelDecreasePerBlock;
            return this;
        }

        public Properties explosionResistance(float explosionResistance) {
            this.explosionResistance = explosionResistance;
            return this;
        }
    }
}
