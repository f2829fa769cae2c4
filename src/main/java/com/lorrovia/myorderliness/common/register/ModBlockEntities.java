/*
 * Declares the block entity types for the gun library and ammo depot in the "myorderliness"
 * namespace, each bound to its block from ModBlocks. Nothing is created until register attaches
 * the deferred register to the mod event bus.
 */
package com.lorrovia.myorderliness.common.register;

import com.lorrovia.myorderliness.common.register.blocks.ammodepot.AmmoDepotBlockEntity;
import com.lorrovia.myorderliness.common.register.blocks.gunlibrary.GunLibraryBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "myorderliness");

    /**
     * The builder reads the block from ModBlocks only when this supplier runs during registration;
     * build(null) supplies no data-fixer type.
     */
    public static final Supplier<BlockEntityType<GunLibraryBlockEntity>> GUN_LIBRARY = BLOCK_ENTITY_TYPES.register("gun_library",
            () -> BlockEntityType.Builder.of(GunLibraryBlockEntity::new, ModBlocks.GUN_LIBRARY.get()).build(null));
    public static final Supplier<BlockEntityType<AmmoDepotBlockEntity>> AMMO_DEPOT = BLOCK_ENTITY_TYPES.register("ammo_depot",
            () -> BlockEntityType.Builder.of(AmmoDepotBlockEntity::new, ModBlocks.AMMO_DEPOT.get()).build(null));

    /**
     * Must be called with the mod event bus during setup, or the suppliers above never resolve.
     */
    public static void register(IEventBus eventBus) {
        BLOCK_ENTITY_TYPES.register(eventBus);
    }
}
