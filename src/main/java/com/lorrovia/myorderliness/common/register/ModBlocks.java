/*
 * Declares two blocks, each with strength 2.0, in a deferred block register, and gives each a
 * plain block item in ModItems.ITEMS. The fields only queue entries; register must attach BLOCKS
 * to the mod event bus so the blocks are built when the registry event fires.
 */
package com.lorrovia.myorderliness.common.register;

import com.lorrovia.myorderliness.common.register.blocks.ammodepot.AmmoDepotBlock;
import com.lorrovia.myorderliness.common.register.blocks.gunlibrary.GunLibraryBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    /**
     * Every block id lives under the myorderliness namespace; the block items go through
     * ModItems.ITEMS so they share its register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.Blocks.createBlocks("myorderliness");

    public static final DeferredBlock<GunLibraryBlock> GUN_LIBRARY = BLOCKS.register("gun_library",
            () -> new GunLibraryBlock(BlockBehaviour.Properties.of().strength(2.0f)));
    public static final DeferredBlock<AmmoDepotBlock> AMMO_DEPOT = BLOCKS.register("ammo_depot",
            () -> new AmmoDepotBlock(BlockBehaviour.Properties.of().strength(2.0f)));

    /**
     * The items hold the DeferredBlock handles, not blocks, so they can be declared before the
     * blocks exist. ModItems.ITEMS is not attached by register, so it needs its own attachment to
     * the bus.
     */
    public static final DeferredItem<BlockItem> GUN_LIBRARY_ITEM = ModItems.ITEMS.registerSimpleBlockItem(GUN_LIBRARY);
    public static final DeferredItem<BlockItem> AMMO_DEPOT_ITEM = ModItems.ITEMS.registerSimpleBlockItem(AMMO_DEPOT);

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
