/*
 * Overrides the capacity reported by SBW's vehicle energy storage for four aircraft. Two are
 * matched by exact entity type and two by class. For any other vehicle the callback sets nothing,
 * and SBW's own maximum is returned.
 */
package com.lorrovia.myorderliness.mixin;

import com.atsuishio.superbwarfare.capability.energy.VehicleEnergyStorage;
import com.atsuishio.superbwarfare.entity.vehicle.A10Entity;
import com.atsuishio.superbwarfare.entity.vehicle.Ju87Entity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VehicleEnergyStorage.class)
public class VehicleEnergyStorageMixin {
    @Shadow private VehicleEntity vehicle;

    // Overrides the maximum stored energy for selected aircraft.
    @Inject(method = "getMaxEnergyStored", at = @At("HEAD"), cancellable = true, remap = false)
    private void onGetMaxEnergyStored(CallbackInfoReturnable<Integer> cir) {
        // Branches are checked in order and the first match wins. Setting a return value on this
        // cancellable head injection skips the original method body.
        if (this.vehicle.getType() == ModEntities.AH_6.get()) {
            cir.setReturnValue(15000000);
        } else if (this.vehicle.getType() == ModEntities.MI_28.get()) {
            cir.setReturnValue(40000000);
        } else if (this.vehicle instanceof A10Entity) {
            cir.setReturnValue(80000000);
        } else if (this.vehicle instanceof Ju87Entity) {
            cir.setReturnValue(20000000);
        }
    }
}
