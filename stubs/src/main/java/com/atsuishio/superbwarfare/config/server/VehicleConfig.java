// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.config.server;

import net.neoforged.neoforge.common.ModConfigSpec;

public class VehicleConfig {
    public static final ModConfigSpec.BooleanValue VEHICLE_CHUNK_LOADING = new ModConfigSpec.Builder().define("vehicle_chunk_loading", true);
}
