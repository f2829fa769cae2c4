/*
 * Stores where a fixed-wing vehicle stood on the ground and which way it faced, in its persistent
 * NBT data, and reads both back.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class PlaneHome {
    public static final String POSITION = "MyOrderlinessDeparturePos", HEADING = "MyOrderlinessDepartureYaw";

    private PlaneHome() {}

    public static void recordDeparture(VehicleEntity vehicle) {
        // Only a fixed-wing vehicle on the ground is recorded, so a call while airborne keeps the
        // earlier record.
        if (!FlightVehicleProfile.isFixedWing(vehicle) || !vehicle.onGround()) return;
        CompoundTag data = vehicle.getPersistentData();
        data.putLong(POSITION, vehicle.blockPosition().asLong());
        data.putFloat(HEADING, vehicle.getYRot());
    }

    public static BlockPos departure(VehicleEntity vehicle) {
        CompoundTag data = vehicle.getPersistentData();
        // Null when no departure was ever recorded.
        return data.contains(POSITION) ? BlockPos.of(data.getLong(POSITION)) : null;
    }

    public static double heading(VehicleEntity vehicle) {
        CompoundTag data = vehicle.getPersistentData();
        // Without a stored yaw it falls back to the pilot's boarding yaw, and to 0 when the
        // vehicle has no pilot.
        if (data.contains(HEADING)) return data.getFloat(HEADING);
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(vehicle);
        return pilot == null ? 0 : pilot.getBoardYaw();
    }
}
