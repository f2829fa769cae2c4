// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class VehicleWeaponUtils {
    private VehicleWeaponUtils() {}

    private static float yawError(Vec3 aim, Vec3 barrel) {
        return Mth.wrapDegrees((float) (VehicleVecUtils.getYRotFromVector(aim) - VehicleVecUtils.getYRotFromVector(barrel)));
    }

    private static float pitchError(Vec3 aim, Vec3 barrel) {
        return Mth.wrapDegrees((float) (VehicleVecUtils.getXRotFromVector(barrel) - VehicleVecUtils.getXRotFromVector(aim)));
    }

    public static void turretAutoAimFromVector(VehicleEntity vehicle, Vec3 aim) {
        Vec3 barrel = vehicle.getBarrelVector(1);
        float ys = vehicle.getTurretTurnYSpeed(), xs = vehicle.getTurretTurnXSpeed();
        vehicle.setTurretYRot(Mth.clamp(vehicle.getTurretYRot() + Mth.clamp(yawError(aim, barrel), -ys, ys), -vehicle.getTurretMaxYaw(), -vehicle.getTurretMinYaw()));
        vehicle.setTurretXRot(Mth.clamp(vehicle.getTurretXRot() + Mth.clamp(pitchError(aim, barrel), -xs, xs), -vehicle.getTurretMaxPitch(), -vehicle.getTurretMinPitch()));
    }

    public static void passengerWeaponAutoAimFormVector(VehicleEntity vehicle, Vec3 aim) {
        Vec3 barrel = vehicle.getPassengerWeaponStationVector(1);
        float ys = vehicle.getPassengerWeaponYSpeed(), xs = vehicle.getPassengerWeaponXSpeed();
        vehicle.setGunYRot(Mth.clamp(vehicle.getGunYRot() + Mth.clamp(yawError(aim, barrel), -ys, ys), -vehicle.getPassengerWeaponMaxYaw(), -vehicle.getPassengerWeaponMinYaw()));
        vehicle.setGunXRot(Mth.clamp(vehicle.getGunXRot() + Mth.clamp(pitchError(aim, barrel), -xs, xs), -vehicle.getPassengerWeaponMaxPitch(), -vehicle.getPassengerWeaponMinPitch()));
    }
}
