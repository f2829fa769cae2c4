/*
 * Swaps the cloud render shader for the one NuclearBlastShaders supplies whenever it has one; a
 * null there leaves the vanilla cloud shader in use.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.nuclear.client.effect.NuclearBlastShaders;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class NuclearCloudClearingMixin {

    @Inject(method = "getRendertypeCloudsShader", at = @At("HEAD"), cancellable = true)
    private static void myorderliness$clearPlume(
            CallbackInfoReturnable<ShaderInstance> callback
    ) {
        // Checked on every call, so once this returns null again vanilla clouds come back with no
        // other change.
        ShaderInstance shader = NuclearBlastShaders.cloudShader();
        if (shader != null) {
            callback.setReturnValue(shader);
        }
    }
}
