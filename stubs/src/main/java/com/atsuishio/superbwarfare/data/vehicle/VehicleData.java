// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.vehicle;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class VehicleData {
    private static final Map<EntityType<?>, DefaultVehicleData> DEFAULTS = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();

    public static DefaultVehicleData getDefault(EntityType<?> type) { return DEFAULTS.computeIfAbsent(type, VehicleData::load); }

    /** A vehicle's data is read from data/NAMESPACE/vehicles/PATH.json (its fields by name); without a file, the defaults. */
    private static DefaultVehicleData load(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        String file = id == null ? null : "data/" + id.getNamespace() + "/vehicles/" + id.getPath() + ".json";
        try (InputStream in = file == null ? null : VehicleData.class.getClassLoader().getResourceAsStream(file)) {
            return in == null ? new DefaultVehicleData() : GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), DefaultVehicleData.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
