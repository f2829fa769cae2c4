package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.api.fofi.TowerFOFIHook;
import com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redirects the tower hostility decision to the FOFI side map.
 *
 * On server levels, a tower whose owner has a FOFI side asks
 * {@code TowerFOFIHook.isHostileToTower} whether a target is hostile.
 * Ownerless towers, owners without a side and client levels fall through to SBW unchanged.
 */
@Mixin(TowerAI.TeamResolver.class)
public class TowerTeamResolverMixin {

    @Inject(method = "isHostile", at = @At("HEAD"), cancellable = true)
    private static void myorderliness$fofiHostileTeamTarget(
            AutoAimableEntity thisEntity, Entity target,
            CallbackInfoReturnable<Boolean> cir) {
        // On client levels no value is set and SBW's own resolver runs.
        if (!(thisEntity.level() instanceof ServerLevel)) return;
        Entity owner = thisEntity.getOwner();
        // An ownerless tower, or an owner with no FOFI side, also falls through to SBW.
        if (owner == null || FOFISystem.sideOf(owner) == null) return;
        // Setting a return value cancels SBW's check, so for sided owners only the FOFI decision
        // counts.
        cir.setReturnValue(TowerFOFIHook.isHostileToTower(thisEntity, target));
    }
}
