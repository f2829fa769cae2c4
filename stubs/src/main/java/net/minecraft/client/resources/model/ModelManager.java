// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelManager {
    private final BakedModel missingModel = (state, side, random, data, renderType) -> List.of();
    private final Map<ModelResourceLocation, BakedModel> models = new ConcurrentHashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }
}
