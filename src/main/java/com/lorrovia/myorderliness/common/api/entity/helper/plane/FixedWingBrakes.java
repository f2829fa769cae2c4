/*
 * Handles brake requests on the server. request stores the current game tick per vehicle in a weak
 * map. friction returns the stronger 0.86 only when the vehicle is grounded, its down input is
 * held, and a request came within the last two ticks; otherwise it returns base.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Map;
import java.util.WeakHashMap;

public final class FixedWingBrakes {
  private static final Map<VehicleEntity, Long> REQUESTS = new WeakHashMap<>();
  private FixedWingBrakes() {}

  public static void request(VehicleEntity vehicle) {
    if (!vehicle.level().isClientSide) REQUESTS.put(vehicle, vehicle.level().getGameTime());
  }

  public static double friction(VehicleEntity vehicle, double base) {
    if (vehicle.level().isClientSide || !vehicle.onGround()
        || !vehicle.getEntityData().get(VehicleEntity.DOWN_INPUT_DOWN)) return base;
    Long tick = REQUESTS.get(vehicle);
    if (tick == null || vehicle.level().getGameTime() - tick < 0
        || vehicle.level().getGameTime() - tick > 2) return base;
    // 最近两刻内请求过刹车：使用更强的地面摩擦。
    return .86;
  }
}
