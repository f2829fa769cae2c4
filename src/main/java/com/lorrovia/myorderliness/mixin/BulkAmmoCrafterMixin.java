/*
 * Makes the crafter block handle bulk ammo recipes, which use 32 ammo items per slot instead of
 * one. When the grid holds ammo, the recipe lookup returns a fresh recipe-manager match for the
 * current input instead of the method's usual result. When a bulk ammo recipe is dispensed, 31
 * items are taken from each ammo slot just before the crafter reads its items, so the crafter's
 * own one-per-slot shrink brings the total to 32.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.recipe.BulkAmmoRecipe;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrafterBlock.class)
public abstract class BulkAmmoCrafterMixin {

    /**
     * Grids with ammo are always matched against the current input here, and grids without ammo
     * fall through to the original method.
     */
    @Inject(method = "getPotentialResults", at = @At("HEAD"), cancellable = true)
    private static void myorderliness$countAwareCache(
            Level level, CraftingInput input,
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir
    ) {
        if (!BulkAmmoRecipe.containsAmmo(input)) {
            return;
        }

        cir.setReturnValue(level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level));
    }

    @Inject(method = "dispenseFrom", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/entity/CrafterBlockEntity;getItems()Lnet/minecraft/core/NonNullList;"))
    private void myorderliness$consumeAdditionalAmmo(
            BlockState state, ServerLevel level, BlockPos pos, CallbackInfo ci
    ) {
        // Nothing is removed unless the block entity is a crafter and its current grid matches a
        // bulk ammo recipe.
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)
                || BulkAmmoRecipe.find(level, crafter.asCraftInput()) == null) {
            return;
        }

        for (int i = 0; i < crafter.getContainerSize(); i++) {
            ItemStack stack = crafter.getItem(i);
            if (BulkAmmoRecipe.isAmmo(stack)) {
                // Each ammo stack loses 31 here; a stack holding fewer than 31 items just shrinks
                // to empty.
                stack.shrink(31);
            }
        }
    }
}
