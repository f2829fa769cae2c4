/*
 * Extends the gun mod's inventory counting and consuming so items and rounds held in
 * MilitaryAmmoStore boxes are included. Both count methods add the box total to the original
 * result on return. Both consume methods ask at their head whether the box store can cover the
 * request; if it can, they return the full requested count and skip the original method, otherwise
 * the original runs.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoStore;
import com.atsuishio.superbwarfare.data.gun.Ammo;
import com.atsuishio.superbwarfare.tools.InventoryTool;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryTool.class)
public class InventoryToolAmmoMixin {

    @Inject(method = "countItem(Lnet/neoforged/neoforge/items/IItemHandler;Ljava/util/function/Predicate;)I",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void myorderliness$countBoxAmmoItems(
            IItemHandler handler, Predicate<ItemStack> predicate,
            CallbackInfoReturnable<Integer> cir
    ) {
        // A box total of zero leaves the original result untouched; for example 20 loose items
        // plus 64 in boxes reports 84.
        int fromBox = MilitaryAmmoStore.boxItemCount(handler, predicate);
        if (fromBox > 0) {
            cir.setReturnValue(cir.getReturnValueI() + fromBox);
        }
    }

    @Inject(method = "consumeItem(Lnet/neoforged/neoforge/items/IItemHandler;Ljava/util/function/Predicate;I)I",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void myorderliness$consumeBoxAmmoItems(
            IItemHandler handler, Predicate<ItemStack> predicate, int count,
            CallbackInfoReturnable<Integer> cir
    ) {
        // A true result means the boxes covered all of count, so the original consumption is
        // skipped and count is reported as consumed; false lets the original method run.
        if (MilitaryAmmoStore.coverItems(handler, predicate, count)) {
            cir.setReturnValue(count);
        }
    }

    @Inject(method = "countAmmoItem(Lnet/neoforged/neoforge/items/IItemHandler;Lcom/atsuishio/superbwarfare/data/gun/Ammo;)I",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void myorderliness$countBoxAmmoRounds(
            IItemHandler handler, Ammo type, CallbackInfoReturnable<Integer> cir
    ) {
        int fromBox = MilitaryAmmoStore.boxRounds(handler, type);
        if (fromBox > 0) {
            cir.setReturnValue(cir.getReturnValueI() + fromBox);
        }
    }

    @Inject(method = "consumeAmmoItem(Lnet/neoforged/neoforge/items/IItemHandler;Lcom/atsuishio/superbwarfare/data/gun/Ammo;I)I",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void myorderliness$consumeBoxAmmoRounds(
            IItemHandler handler, Ammo type, int count, CallbackInfoReturnable<Integer> cir
    ) {
        if (MilitaryAmmoStore.coverRounds(handler, type, count)) {
            cir.setReturnValue(count);
        }
    }
}
