/*
 * When the recipe book places a recipe into a crafting table, passes bulk ammo recipes to the
 * recipe's own fillPlacedRecipe before the menu finishes placing it.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.recipe.BulkAmmoRecipe;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CraftingMenu.class)
public abstract class BulkAmmoRecipeBookMixin {

    @Shadow
    @Final
    private Player player;

    @Shadow
    @Final
    private CraftingContainer craftSlots;

    @Inject(method = "finishPlacingRecipe", at = @At("HEAD"))
    private void myorderliness$placeBulkAmmo(
            RecipeHolder<CraftingRecipe> holder, CallbackInfo ci
    ) {
        // Runs only on the server, only for bulk ammo recipes, and only when the player's recipe
        // book holds that recipe; any other case gets the normal placement alone.
        if (player instanceof ServerPlayer server
                && holder.value() instanceof BulkAmmoRecipe recipe
                && server.getRecipeBook().contains(holder)) {
            recipe.fillPlacedRecipe(player, craftSlots);
        }
    }
}
