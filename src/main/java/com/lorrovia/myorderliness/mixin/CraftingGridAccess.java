package com.lorrovia.myorderliness.mixin;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@code craftSlots} field of {@link CraftingMenu}, the crafting grid.
 */
@Mixin(CraftingMenu.class)
public interface CraftingGridAccess {

    /**
     * The mixin prefix keeps this method from clashing with other members added to CraftingMenu.
     */
    @Accessor("craftSlots")
    CraftingContainer myorderliness$grid();
}
