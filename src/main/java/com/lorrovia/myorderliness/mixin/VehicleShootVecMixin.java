/*
 * Intercepts the shot-origin lookup on SBW vehicles. It reads the requested weapon's fire
 * direction from its gun data, then scans the passengers in order. It returns the "Passenger"
 * vector for the seat index of the first crewman who qualifies.
 */
package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Weapons fired in the "Passenger" direction aim from the seat of a live, authorized
 *  AI crewman whose seat holds that weapon; otherwise SBW's own logic runs. */
@Mixin(VehicleEntity.class)
public class VehicleShootVecMixin {
    @Inject(method = "getShootVec(Ljava/lang/String;F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void myorderliness$useOwningAiSeat(String type, float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        VehicleEntity vehicle = (VehicleEntity) (Object) this;
        GunData data = vehicle.getGunData(type);
        // If the gun data is missing or the weapon fires in any other direction, the callback does
        // nothing and the original lookup runs.
        if (data == null || !"Passenger".equals(data.fireDirection().getString())) return;
        for (Entity passenger : vehicle.getPassengers()) {
            // Players, other entities and soldiers of neither crew subtype are skipped.
            if (!(passenger instanceof AbstractSoldier crew) || (!(crew instanceof AirForceEntity) && !(crew instanceof ArmyEntity))) continue;
            if (!crew.isAlive() || !crew.isVehicleAuthorized()) continue;
            int seat = vehicle.getSeatIndex(crew);
            SeatInfo info = vehicle.getSeat(seat);
            // Seats with no info, or whose weapon list lacks this type, are skipped. For example,
            // a crewman in seat 2 holding the weapon yields the vector for seat 2.
            if (info == null || !info.weapons().contains(type)) continue;
            cir.setReturnValue(vehicle.getVectorFromString("Passenger", partialTicks, seat));
            // Returning here keeps later passengers from replacing the result. If no passenger
            // qualifies, SBW's own logic runs.
            return;
        }
    }
}
