// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import net.minecraft.world.phys.Vec3;

public final class VehicleVecUtils {
    private VehicleVecUtils() {}

    public static double getYRotFromVector(Vec3 vec) { return -Math.toDegrees(Math.atan2(vec.x, vec.z)); }

    public static double getXRotFromVector(Vec3 vec) { return Math.toDegrees(Math.atan2(vec.y, vec.horizontalDistance())); }
}
