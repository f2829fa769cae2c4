/*
 * Runs inside auto-aim right after the tower's tracker validates its current target, and on the
 * server drops a target that the FOFI check no longer marks as hostile. It remembers the UUID of
 * the last target that check confirmed as hostile, so a target is cleared only when it was
 * confirmed hostile before and now is not.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.api.fofi.TowerFOFIHook;
import com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AutoAimableEntity.class)
public class AutoAimFofiRetargetMixin {

    /**
     * UUID string of the current target last confirmed hostile by the FOFI check; set on each
     * confirmation and reset to null when that target is cleared.
     */
    @Unique
    private String myorderliness$fofiHostileTarget;

    @Inject(method = "autoAim", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lcom/atsuishio/superbwarfare/entity/vehicle/ai/TowerAI$TargetTracker;validateCurrentTarget(Lnet/minecraft/world/phys/Vec3;)Z"))
    private void myorderliness$dropTargetOnHostilityCancelled(CallbackInfo ci) {
        AutoAimableEntity self = (AutoAimableEntity) (Object) this;
        if (!(self.level() instanceof ServerLevel)) {
            return;
        }

        TowerAI.TargetTracker tracker = self.getTowerAI().getTracker();
        String targetUuid = tracker.getCurrentTargetUUID();
        if (targetUuid == null || targetUuid.isEmpty()) {
            return;
        }

        Entity target = EntityFindUtil.findEntity(self.level(), targetUuid);
        if (target == null || target.isRemoved()) {
            return;
        }

        // Targets with no FOFI side are left to the tower's own logic, unless this same target was
        // flagged hostile earlier, in which case it is rechecked.
        if (FOFISystem.sideOf(target) == null && !targetUuid.equals(myorderliness$fofiHostileTarget)) {
            return;
        }

        if (TowerFOFIHook.isHostileToTower(self, target)) {
            myorderliness$fofiHostileTarget = targetUuid;
            return;
        }

        // Only a target this mixin itself confirmed as hostile is cleared; a target the tower
        // chose without that confirmation is kept.
        if (targetUuid.equals(myorderliness$fofiHostileTarget)) {
            myorderliness$fofiHostileTarget = null;
            tracker.clearTarget();
        }
    }
}
