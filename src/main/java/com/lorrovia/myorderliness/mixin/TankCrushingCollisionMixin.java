package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.api.entity.helper.tank.TankCrushing;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks SBW's vehicle movement for tank crushing: the motion passed to move() is
 *  adjusted before collision, and terrain tilting is skipped while tank crushing
 *  holds it. */
@Mixin(VehicleEntity.class)
public abstract class TankCrushingCollisionMixin {
    /**
     * With ordinal 0 and argsOnly, this replaces move's first Vec3 argument before any of move's
     * body runs.
     */
    @ModifyVariable(method = "move", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private Vec3 myorderliness$clearBeforeStepUp(Vec3 motion) {
        return TankCrushing.beforeCollision((VehicleEntity) (Object) this, motion);
    }

    /**
     * Cancelling at HEAD skips all terrain tilting for this call while tank crushing holds it.
     */
    @Inject(method = "terrainCompact", at = @At("HEAD"), cancellable = true)
    private void myorderliness$dontTiltIntoAnImpassableWall(List<Vec3> contacts, CallbackInfo ci) {
        if (TankCrushing.holdTerrainTilt((VehicleEntity) (Object) this)) ci.cancel();
    }
}
