package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.compat.forge.tick.EntityTickEvent;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Posts an {@link EntityTickEvent.Post} on the Forge event bus after {@link ClientLevel} has ticked a
 * top-level entity.
 */
@Mixin(ClientLevel.class)
public abstract class ForgeClientEntityTickMixin {

    /**
     * Only the top-level tick is hooked here, so this mixin posts nothing for passengers ticked on
     * the client.
     */
    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void myorderliness$entityTick(Entity entity, CallbackInfo ci) {
        // TAIL runs before the final return only, so an early return skips the event.
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }
}
