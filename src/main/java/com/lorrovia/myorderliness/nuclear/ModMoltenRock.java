/*
 * Registers a molten rock liquid: a fluid type, a still and a flowing fluid, the liquid block that
 * places it, and a bucket that carries it. The holders refer to each other in a cycle, which works
 * because each one is resolved lazily. properties() gives both fluid variants the same holders, so
 * the two agree on type, block and bucket. register(bus) attaches only the type and fluid
 * registers; the block and bucket are added to the shared block and item registers, which have to
 * be attached to the bus on their own.
 */
package com.lorrovia.myorderliness.nuclear;

import com.lorrovia.myorderliness.common.register.ModBlocks;
import com.lorrovia.myorderliness.common.register.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.NotNull;

public final class ModMoltenRock {
    private static final DeferredRegister<FluidType> TYPES = DeferredRegister.create(
            NeoForgeRegistries.Keys.FLUID_TYPES, "myorderliness");

    private static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "myorderliness");

    /**
     * The type is hot and bright, and it cannot renew itself: canConvertToSource(false) stops two
     * sources from creating a third. The lava path types make mobs route around the liquid and its
     * edges.
     */
    public static final DeferredHolder<FluidType, FluidType> TYPE = TYPES.register("molten_rock",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.myorderliness.molten_rock")
                    .density(3000)
                    .viscosity(6000)
                    .temperature(1600)
                    .lightLevel(15)
                    .canSwim(false)
                    .canDrown(false)
                    .canExtinguish(false)
                    .canHydrate(false)
                    .canConvertToSource(false)
                    .pathType(PathType.LAVA)
                    .adjacentPathType(PathType.DANGER_FIRE)) {});

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> SOURCE =
            FLUIDS.register("molten_rock", () -> new BaseFlowingFluid.Source(properties()));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING =
            FLUIDS.register("flowing_molten_rock", () -> new BaseFlowingFluid.Flowing(properties()));

    /**
     * noCollission lets entities move into the block, and that is what triggers entityInside
     * below.
     */
    public static final DeferredBlock<LiquidBlock> BLOCK = ModBlocks.BLOCKS.register("molten_rock",
            () -> new LiquidBlock(SOURCE.get(), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.FIRE)
                    .noCollission()
                    .strength(100.0f)
                    .noLootTable()
                    .replaceable()
                    .liquid()
                    .lightLevel(state -> 15)
                    .pushReaction(PushReaction.DESTROY)) {
                @Override
                protected void entityInside(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Entity entity) {
                    super.entityInside(state, level, pos, entity);
                    // This runs after the normal liquid handling, so anything inside also takes
                    // lava damage for each tick it stays.
                    entity.lavaHurt();
                }
            });

    public static final DeferredItem<BucketItem> BUCKET = ModItems.ITEMS.register("molten_rock_bucket",
            () -> new BucketItem(SOURCE.get(), new Item.Properties().stacksTo(1).craftRemainder(Items.BUCKET)));

    /**
     * A fresh Properties object is built for each variant's supplier. With
     * levelDecreasePerBlock(2), a level 8 source feeds its neighbours at 6, then 4, then 2, so the
     * flow stops about three blocks out. tickRate(40) means one spread step every 40 ticks.
     */
    private static BaseFlowingFluid.Properties properties() {
        return new BaseFlowingFluid.Properties(TYPE, SOURCE, FLOWING)
                .block(BLOCK)
                .bucket(BUCKET)
                .tickRate(40)
                .slopeFindDistance(2)
                .levelDecreasePerBlock(2)
                .explosionResistance(100.0f);
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        FLUIDS.register(bus);
    }
}
