/*
 * Collects a standalone model's quads from every face direction plus the unculled set, and caches
 * them by model location. The cache is rebuilt whenever the model manager returns a different
 * model instance. Each render emits the cached quads into the given consumer with a uniform
 * brightness tint, and clear empties the whole cache.
 */
package com.lorrovia.myorderliness.nuclear.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Caches the baked quads of a standalone model and bulk-emits them. */
public final class BakedPartCache {
    /**
     * Keeps the model instance alongside its quads so that a replaced model can be detected by
     * identity.
     */
    private record Mesh(BakedModel model, BakedQuad[] quads) {}
    private static final Map<ModelResourceLocation, Mesh> MESHES = new HashMap<>();

    public static void render(ModelResourceLocation part, PoseStack.Pose pose, VertexConsumer buffer,
                              int light, int overlay, float brightness) {
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(part);
        Mesh mesh = MESHES.get(part);
        if (mesh == null || mesh.model != model) {
            ArrayList<BakedQuad> quads = new ArrayList<>();
            // The seed is reset to 42 before each query, so every direction sees the same random
            // sequence and rebuilds give identical quads.
            RandomSource random = RandomSource.create(42L);
            for (Direction side : Direction.values()) {
                random.setSeed(42L);
                quads.addAll(model.getQuads(null, side, random, ModelData.EMPTY, null));
            }
            random.setSeed(42L);
            // A null side requests the quads that are not culled by any face.
            quads.addAll(model.getQuads(null, null, random, ModelData.EMPTY, null));
            mesh = new Mesh(model, quads.toArray(BakedQuad[]::new));
            MESHES.put(part, mesh);
        }
        // Brightness scales red, green and blue alike. Alpha stays 1.
        for (BakedQuad quad : mesh.quads)
            buffer.putBulkData(pose, quad, brightness, brightness, brightness, 1.0F, light, overlay);
    }

    public static void clear() {
        MESHES.clear();
    }

    private BakedPartCache() {}
}
