/*
 * Helicopter type for aircraft weapon handling. It adds no behaviour of its own and passes the
 * vehicle and pilot straight to AircraftWeapons.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.helicopter.attackstrategy;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.AircraftWeapons;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public final class HelicopterWeapons extends AircraftWeapons {
  public HelicopterWeapons(VehicleEntity vehicle, AirForceEntity pilot) {
    super(vehicle, pilot);
  }
}
