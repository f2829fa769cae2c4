// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.vehicle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atsuishio.superbwarfare.api.event.LoadingJsonEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public class VehicleData {
    private static final Map<EntityType<?>, DefaultVehicleData> DEFAULTS = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Vec3.class, (JsonDeserializer<Vec3>) (json, type, ctx) -> {
        JsonArray a = json.getAsJsonArray();
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }).create();

    public static DefaultVehicleData getDefault(EntityType<?> type) { return DEFAULTS.computeIfAbsent(type, VehicleData::load); }

    /**
     * A vehicle's data ships as data/<namespace>/vehicles/<path>.json; a type without one gets the defaults. Its text goes
     * through LoadingJsonEvent on the game bus, and what the handlers leave there is read.
     */
    private static DefaultVehicleData load(EntityType<?> type) {
        ResourceLocation id = EntityType.getKey(type);
        if (id == null) return new DefaultVehicleData();
        try (InputStream in = VehicleData.class.getResourceAsStream("/data/" + id.getNamespace() + "/vehicles/" + id.getPath() + ".json")) {
            if (in == null) return new DefaultVehicleData();
            LoadingJsonEvent event = NeoForge.EVENT_BUS.post(new LoadingJsonEvent(id.toString(), new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return GSON.fromJson(event.getJsonStr(), DefaultVehicleData.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("vehicle data of " + id, e);
        }
    }
}
