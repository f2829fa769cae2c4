package com.lorrovia.myorderliness.mixin;

import com.atsuishio.superbwarfare.entity.projectile.TaserBulletEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A taser bullet may carry an empty pickup stack, which {@code ItemStack.save} cannot
 *  encode; an empty tag is written instead and the "item" key is dropped afterwards.
 *  Other arrows keep vanilla saving. */
@Mixin(AbstractArrow.class)
public abstract class TaserArrowSaveMixin {
    /**
     * Only the ItemStack.save call inside addAdditionalSaveData is replaced; other arrows and
     * non-empty stacks still use vanilla save.
     */
    @Redirect(method = "addAdditionalSaveData",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;save(Lnet/minecraft/core/HolderLookup$Provider;)"
                            + "Lnet/minecraft/nbt/Tag;"))
    private Tag myorderliness$saveTaserPickup(ItemStack stack, HolderLookup.Provider registryAccess) {
        return (Object) this instanceof TaserBulletEntity && stack.isEmpty()
                ? new CompoundTag()
                : stack.save(registryAccess);
    }

    /**
     * At TAIL the "item" entry holding the empty tag is removed, so an empty taser pickup leaves
     * no item key in the saved data.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void myorderliness$omitEmptyTaserPickup(CompoundTag compound, CallbackInfo ci) {
        if ((Object) this instanceof TaserBulletEntity
                && ((AbstractArrow) (Object) this).getPickupItemStackOrigin().isEmpty()) {
            compound.remove("item");
        }
    }
}
