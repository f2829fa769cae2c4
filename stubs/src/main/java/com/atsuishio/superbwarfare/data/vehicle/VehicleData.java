// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.vehicle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;

public class VehicleData {
    private static final Map<EntityType<?>, DefaultVehicleData> DEFAULTS = new ConcurrentHashMap<>();

    public static DefaultVehicleData getDefault(EntityType<?> type) { return DEFAULTS.computeIfAbsent(type, t -> new DefaultVehicleData()); }
}
