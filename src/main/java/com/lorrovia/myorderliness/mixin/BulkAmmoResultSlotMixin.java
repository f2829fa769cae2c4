/*
 * Makes taking a bulk ammo result from a crafting grid remove 32 items from each ammo slot instead
 * of one. The head of onTake records whether the grid matches a bulk ammo recipe, the removeItem
 * calls inside it read that flag to raise the amount, and the flag is reset when onTake returns,
 * so the three injections depend on running in that order within one call.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.recipe.BulkAmmoRecipe;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(ResultSlot.class)
public abstract class BulkAmmoResultSlotMixin {

    @Shadow
    @Final
    private CraftingContainer craftSlots;

    /**
     * True only while an onTake call whose grid matched a bulk ammo recipe is running.
     */
    @Unique
    private boolean myorderliness$bulkAmmo;

    @Inject(method = "onTake", at = @At("HEAD"))
    private void myorderliness$matchBulkRecipe(
            Player player, ItemStack result, CallbackInfo ci
    ) {
        myorderliness$bulkAmmo = BulkAmmoRecipe.find(
                player.level(), craftSlots.asCraftInput()
        ) != null;
    }

    @ModifyArgs(method = "onTake",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/CraftingContainer;removeItem(II)Lnet/minecraft/world/item/ItemStack;"))
    private void myorderliness$consumeAmmo(Args args) {
        if (myorderliness$bulkAmmo && BulkAmmoRecipe.isAmmo(
                craftSlots.getItem((Integer) args.get(0))
        )) {
            // Argument 0 is the slot index and argument 1 the amount removed from it; non-ammo
            // slots keep their original amount.
            args.set(1, 32);
        }
    }

    @Inject(method = "onTake", at = @At("RETURN"))
    private void myorderliness$clearBulkRecipe(
            Player player, ItemStack result, CallbackInfo ci
    ) {
        myorderliness$bulkAmmo = false;
    }
}
