package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.compat.forge.tick.EntityTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Posts an {@link EntityTickEvent.Post} on the Forge event bus after {@link ServerLevel} has ticked an entity,
 * both for top-level entities and for passengers.
 */
@Mixin(ServerLevel.class)
public abstract class ForgeEntityTickMixin {
    /**
     * After a top-level entity has been ticked.
     */
    @Inject(
            method = {"tickNonPassenger"},
            at = {@At("TAIL")}
    )
    private void myorderliness$entityTick(Entity entity, CallbackInfo ci) {
        // Handlers receive the same event type for both hooks and cannot tell passengers from
        // top-level entities.
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    /**
     * After a passenger has been ticked.
     */
    @Inject(method = "tickPassenger", at = @At("TAIL"))
    private void myorderliness$passengerTick(Entity vehicle, Entity entity, CallbackInfo ci) {
        // The event carries the passenger, not the vehicle, so each entity is reported for its own
        // tick.
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }
}
