/*
 * After a server player's save data is written, overwrites its NoGravity flag with the value
 * TeamOnboarding or RtsSessions kept for that player, so the saved player carries that gravity
 * setting rather than the current one.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.api.team.TeamOnboarding;
import com.lorrovia.myorderliness.rts.RtsSessions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class RtsPlayerSaveMixin {

    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void myorderliness$saveOriginalGravity(CompoundTag tag, CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (TeamOnboarding.pending(player)) {
            tag.putBoolean("NoGravity", TeamOnboarding.savedNoGravity(player));
        }
        // The RTS check runs second, so when both apply the RTS saved value is the one written.
        if (RtsSessions.active(player)) {
            tag.putBoolean("NoGravity", RtsSessions.savedNoGravity(player));
        }
    }
}
