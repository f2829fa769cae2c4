/*
 * Classifies vehicles as tracked or ground-type, reads numeric engine parameters, and derives a
 * padded footprint profile from a vehicle's collision hull. isTank takes either an entity, using
 * its computed data, or an entity type, using the registered default data. canOperate combines
 * isTank with canDrive. of() prefers the collision OBB and falls back to the entity bounding box,
 * then pads and clamps each dimension so the profile never drops below fixed minimums.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.JsonElement;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * halfWidth and halfLength carry 0.30 of padding, fall is the step clamped into 1.5..2.5, and
 * speed is a forward-speed fraction clamped into 0.12..0.75.
 */
public record GroundVehicleProfile(double halfWidth, double halfLength, double height, double bottom,
                                   double step, double fall, boolean amphibious, double speed) {
    public static boolean isTank(Entity entity) {
        // Needs a VehicleEntity. A tracked engine qualifies whatever the vehicle type; any other
        // engine qualifies only when the type is one of the ground types.
        return entity instanceof VehicleEntity v
                && (v.computed().getEngineType() == EngineType.TRACK || groundType(v.getVehicleType()));
    }

    public static boolean isTank(EntityType<?> type) {
        // Works from the type alone through its default data, without any instance's computed
        // values.
        DefaultVehicleData data = VehicleData.getDefault(type);
        return data.getEngineType() == EngineType.TRACK || groundType(data.getType());
    }

    private static boolean groundType(VehicleType type) {
        return type == VehicleType.TANK || type == VehicleType.APC || type == VehicleType.AA || type == VehicleType.ARTILLERY || type == VehicleType.DEFENSE;
    }

    public static boolean canOperate(VehicleEntity vehicle) { return isTank(vehicle) || canDrive(vehicle); }
    public static boolean canDrive(VehicleEntity vehicle) { return vehicle.computed().getEngineType() == EngineType.TRACK || vehicle.computed().getEngineType() == EngineType.WHEEL; }

    /** Alive, not wrecked, above 10% health and, if it uses energy, with enough energy left. */
    public static boolean canControl(VehicleEntity vehicle) {
        // Example: with max health 200 the health must exceed 20. Energy must be strictly greater
        // than EnergyCostRate (default 1.0), and vehicles whose max energy is 0 or less skip the
        // energy check.
        return vehicle.isAlive() && !vehicle.isWreck()
                && vehicle.getHealth() > vehicle.getMaxHealth() * 0.1
                && (vehicle.getMaxEnergy() <= 0 || vehicle.getEnergy() > parameter(vehicle, "EnergyCostRate", 1.0));
    }

    public static double parameter(VehicleEntity v, String key, double fallback) {
        JsonElement value = v.computed().getEngineInfo().get(key);
        // A missing key or a non-primitive value (object, array or JSON null) gives the fallback;
        // a primitive string that isn't numeric makes getAsDouble throw.
        return value == null || !value.isJsonPrimitive() ? fallback : value.getAsDouble();
    }

    public static GroundVehicleProfile of(VehicleEntity v) {
        OBBInfo hull = v.getCollisionOBBInfo();
        // OBB size is used as half-extents: x and z are taken directly, y is doubled for height,
        // and bottom is center y minus half height. Without a hull, width is half the bbox width
        // and length copies it.
        double w = hull == null ? v.getBbWidth() * 0.5 : hull.getSize().x;
        double l = hull == null ? w : hull.getSize().z;
        double h = hull == null ? v.getBbHeight() : hull.getSize().y * 2;
        double bottom = hull == null ? 0.0 : hull.getPosition().y - hull.getSize().y;
        double step = Math.max(0, v.maxUpStep());
        // Example: hull x 0.4 and step 1.0 give halfWidth max(0.6,0.4)+0.3=0.9 and fall
        // max(1.5,min(2.5,1.0))=1.5. The default speed rate 0.7*0.68=0.476 stays inside the clamp.
        // Any Buoyancy above 0 marks the vehicle amphibious.
        return new GroundVehicleProfile(Math.max(0.60, w) + 0.30, Math.max(0.80, l) + 0.30, Math.max(1.50, h), bottom, step, Math.max(1.5, Math.min(2.5, step)), parameter(v, "Buoyancy", 0.0) > 0, Mth.clamp(parameter(v, "MaxForwardSpeedRate", 0.7) * 0.68, 0.12, 0.75));
    }

    /**
     * Distance from center to a corner of the padded footprint: halves 0.9 and 1.1 give about
     * 1.42.
     */
    public double radius() { return Math.hypot(halfWidth, halfLength); }
}
