/*
 * Lets the server drive the flight of fixed-wing vehicles and airships crewed by an authorized
 * AirForceEntity, and stops clients from simulating that flight themselves. Each server tick
 * decides a flag and syncs it through entity data; on the client a set flag cancels travel, skips
 * the move call in baseTick, restores the velocity held at the start of the tick, and caps
 * position interpolation. The saved motion is captured at the head of baseTick and cleared at its
 * tail, so it lives only within one client tick.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.FixedWingAiView;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VehicleEntity.class)
public abstract class FixedWingAiSyncMixin implements FixedWingAiView {

    /**
     * Synced boolean, true while the server counts the first passenger as flying the vehicle;
     * defined as false in defineSynchedData and written only on the server side.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> MYORDERLINESS_AI_FLIGHT =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);

    @Shadow
    private int interpolationSteps;

    @Unique
    private Vec3 myorderliness$serverMotion;

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void myorderliness$defineFlightOwner(
            SynchedEntityData.Builder builder, CallbackInfo ci
    ) {
        builder.define(MYORDERLINESS_AI_FLIGHT, false);
    }

    @Override
    public boolean myorderliness$isAiFlight() {
        return ((VehicleEntity) (Object) this).getEntityData().get(MYORDERLINESS_AI_FLIGHT);
    }

    /**
     * True only on the client for a vehicle the server flags as AI-flown; on the server this is
     * always false.
     */
    @Unique
    private boolean myorderliness$remoteAi() {
        return ((VehicleEntity) (Object) this).level().isClientSide && myorderliness$isAiFlight();
    }

    @Inject(method = "baseTick", at = @At("HEAD"))
    private void myorderliness$flightAuthority(CallbackInfo ci) {
        VehicleEntity v = (VehicleEntity) (Object) this;
        if (!v.level().isClientSide) {
            Entity first = v.getFirstPassenger();
            // The crew must be a living, vehicle-authorized AirForceEntity with AI enabled, riding
            // as first passenger of a fixed-wing or airship vehicle, and if bound to a vehicle,
            // bound to this one; any failed test clears the flag on that tick.
            boolean ai = (FlightVehicleProfile.isFixedWing(v)
                    || v.computed().getEngineType() == EngineType.AIRSHIP)
                    && first instanceof AirForceEntity crew
                    && crew.isAlive() && crew.isVehicleAuthorized() && !crew.isNoAi()
                    && (crew.getBoundVehicleUuid() == null
                    || crew.getBoundVehicleUuid().equals(v.getUUID()));
            v.getEntityData().set(MYORDERLINESS_AI_FLIGHT, ai);
        } else {
            // Captured before the rest of baseTick can change velocity, so the tail injection can
            // put back the start-of-tick value.
            myorderliness$serverMotion = myorderliness$remoteAi() ? v.getDeltaMovement() : null;
        }
    }

    @Inject(method = "lerpTo", at = @At("TAIL"))
    private void myorderliness$interpolateAi(
            double x, double y, double z, float yaw, float pitch, int steps, CallbackInfo ci
    ) {
        // For example, a lerp of 10 steps becomes 3 and one of 0 becomes 1, so the vehicle reaches
        // each new server position within three ticks.
        if (myorderliness$remoteAi()) {
            // Keep client interpolation of AI-flown vehicles between 1 and 3 steps.
            interpolationSteps = Math.max(1, Math.min(3, steps));
        }
    }

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void myorderliness$serverOwnsFlightPhysics(CallbackInfo ci) {
        // Cancelling travel stops client-side flight physics, leaving position to server updates
        // and interpolation.
        if (myorderliness$remoteAi()) {
            ci.cancel();
        }
    }

    @Redirect(method = "baseTick",
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"))
    private void myorderliness$moveFromAuthoritativePositions(
            VehicleEntity vehicle, MoverType type, Vec3 movement
    ) {
        // The move call is skipped only for remote AI flight; every other vehicle and the server
        // move as before.
        if (!myorderliness$remoteAi()) {
            vehicle.move(type, movement);
        }
    }

    @Inject(method = "baseTick", at = @At("TAIL"))
    private void myorderliness$keepServerVelocity(CallbackInfo ci) {
        // Restores the start-of-tick velocity for AI flight, and the field is cleared every time
        // so no value carries into a later tick.
        if (myorderliness$serverMotion != null && myorderliness$remoteAi()) {
            ((VehicleEntity) (Object) this).setDeltaMovement(myorderliness$serverMotion);
        }
        myorderliness$serverMotion = null;
    }
}
