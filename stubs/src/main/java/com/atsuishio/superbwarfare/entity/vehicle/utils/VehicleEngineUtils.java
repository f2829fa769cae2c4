// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.phys.Vec3;

public final class VehicleEngineUtils {
    private VehicleEngineUtils() {}

    public static void aircraftEngine(VehicleEntity vehicle, EngineInfo.Aircraft engine) {
        if (!vehicle.onGround()) return;
        Vec3 motion = vehicle.getDeltaMovement();
        vehicle.setDeltaMovement(motion.x * 0.97, motion.y, motion.z * 0.97);
    }
}
