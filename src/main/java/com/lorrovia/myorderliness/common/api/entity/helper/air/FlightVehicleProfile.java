/*
 * Static lookups that classify flying vehicles by engine type and read tuning numbers from the
 * vehicle's engine info. These numbers are clamped into ranges that the flight helpers depend on.
 * Entity overloads use the vehicle's computed data, and EntityType overloads use the type's
 * default data.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.air;

import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class FlightVehicleProfile {
    private FlightVehicleProfile() {
    }

    public static boolean isHelicopter(Entity entity) {
        return entity instanceof VehicleEntity v
                && v.computed().getEngineType() == EngineType.HELICOPTER;
    }

    public static boolean isHelicopter(EntityType<?> type) {
        return VehicleData.getDefault(type).getEngineType() == EngineType.HELICOPTER;
    }

    /**
     * Both the AIRCRAFT and TOM6 engine types count as fixed-wing. Any non-vehicle entity is not.
     */
    public static boolean isFixedWing(Entity entity) {
        if (entity instanceof VehicleEntity v) {
            EngineType engine = v.computed().getEngineType();
            return engine == EngineType.AIRCRAFT || engine == EngineType.TOM6;
        }
        return false;
    }

    public static boolean isFixedWing(EntityType<?> type) {
        EngineType engine = VehicleData.getDefault(type).getEngineType();
        return engine == EngineType.AIRCRAFT || engine == EngineType.TOM6;
    }

    /**
     * This is wider than the two checks above, because it also includes AIRSHIP.
     */
    public static boolean isAircraft(EntityType<?> type) {
        EngineType engine = VehicleData.getDefault(type).getEngineType();
        return engine == EngineType.HELICOPTER || engine == EngineType.AIRCRAFT
                || engine == EngineType.TOM6 || engine == EngineType.AIRSHIP;
    }

    /**
     * Looks up the key in the engine info JSON. The fallback is used when the key is absent or its
     * value is not a primitive.
     */
    public static double parameter(VehicleEntity vehicle, String key, double fallback) {
        var value = vehicle.computed().getEngineInfo().get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
    }

    public static double lift(VehicleEntity vehicle) {
        return Mth.clamp(parameter(vehicle, "LiftSpeed", 1), 0.2, 8);
    }

    /**
     * The configured Speed is scaled by 1.5 and clamped. A Speed of 1 gives 1.5, and any value
     * above 1.6 caps at 2.4.
     */
    public static double cruiseSpeed(VehicleEntity vehicle) {
        return Mth.clamp(parameter(vehicle, "Speed", 1) * 1.5, 0.7, 2.4);
    }

    /**
     * Half the wider of the bounding width and box size, plus 0.8 of clearance, kept within 1.8 to
     * 9. A width of 3 gives 2.3.
     */
    public static double radius(VehicleEntity vehicle) {
        return Mth.clamp(Math.max(vehicle.getBbWidth(), vehicle.getBoundingBox().getXsize()) * 0.5 + 0.8,
                1.8, 9);
    }

    /**
     * Control requires the vehicle to be alive, not a wreck and above 10% health. If it uses
     * energy, the stored energy must also exceed the EnergyCostRate parameter, which defaults to
     * 1.
     */
    public static boolean canControl(VehicleEntity vehicle) {
        return vehicle.isAlive() && !vehicle.isWreck()
                && vehicle.getHealth() > vehicle.getMaxHealth() * 0.1
                && (vehicle.getMaxEnergy() <= 0
                || vehicle.getEnergy() > parameter(vehicle, "EnergyCostRate", 1));
    }
}
