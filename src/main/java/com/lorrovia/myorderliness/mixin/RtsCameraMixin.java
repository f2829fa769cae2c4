/*
 * After the camera sets itself up, an active RTS view whose camera entity is the entity being
 * followed gets its pose reset to that entity's eye position and rotation.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.rts.client.RtsClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class RtsCameraMixin {

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch, float roll);

    @Inject(method = "setup", at = @At("RETURN"))
    private void myorderliness$useFrameCameraPose(
            BlockGetter level, Entity entity,
            boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo ci
    ) {
        if (RtsClient.active() && entity == RtsClient.camera()) {
            // Setting the pose at RETURN overrides any detached or third-person offset the setup
            // applied; roll is forced to zero.
            setPosition(entity.position().add(0.0D, entity.getEyeHeight(), 0.0D));
            setRotation(entity.getYRot(), entity.getXRot(), 0.0F);
        }
    }
}
