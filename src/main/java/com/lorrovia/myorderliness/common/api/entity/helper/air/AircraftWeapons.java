/*
 * Weapon helper for aircraft that adds nothing of its own and passes the vehicle and its air-force
 * pilot unchanged to the VehicleWeapons constructor.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.air;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.vehicle.VehicleWeapons;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public class AircraftWeapons extends VehicleWeapons {
    public AircraftWeapons(VehicleEntity vehicle, AirForceEntity pilot) {
        super(vehicle, pilot);
    }
}
