/*
 * Blends client sky colour, cloud colour and daylight darkening toward fixed dark values by the
 * hydrogen aftermath intensity. Each injection takes the vanilla return value and interpolates
 * linearly, so an intensity of 0 leaves vanilla unchanged and 1 gives the fixed value.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.nuclear.client.effect.HydrogenAftermathClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class HydrogenSkyMixin {

    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void myorderliness$ashenSky(
            Vec3 atPosition, float tickDelta, CallbackInfoReturnable<Vec3> callback
    ) {
        // Sky intensity is sampled at the queried position, while clouds and daylight use the
        // camera's intensity.
        Vec3 vanilla = callback.getReturnValue();
        callback.setReturnValue(vanilla.lerp(
                new Vec3(0.035, 0.033, 0.030),
                HydrogenAftermathClient.intensity(atPosition)
        ));
    }

    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void myorderliness$sootClouds(float tickDelta, CallbackInfoReturnable<Vec3> callback) {
        Vec3 vanilla = callback.getReturnValue();
        callback.setReturnValue(vanilla.lerp(
                new Vec3(0.085, 0.080, 0.075),
                HydrogenAftermathClient.cameraIntensity()
        ));
    }

    @Inject(method = "getSkyDarken(F)F", at = @At("RETURN"), cancellable = true)
    private void myorderliness$dimDaylight(float partialTick, CallbackInfoReturnable<Float> callback) {
        // For example, a vanilla darken of 0.2 at intensity 0.5 becomes 0.2 + 0.5 × (0.08 − 0.2) =
        // 0.14.
        callback.setReturnValue(
                Mth.lerp(HydrogenAftermathClient.cameraIntensity(),
                        callback.getReturnValue(), 0.08f)
        );
    }
}
