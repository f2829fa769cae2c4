/*
 * Loads the bomber mesh from a JSON resource into one static vertex buffer per part and draws
 * parts with a custom shader. When shaders are registered, the old buffers are closed, and the
 * registration callback stores the shader and rebuilds the parts. Callers get parts from parts()
 * and pass them to draw. draw either queues a glass part in B2GlassPass or calls drawView at once;
 * B2GlassPass later calls drawView itself.
 */
package com.lorrovia.myorderliness.b2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class B2MeshCache {
    public record Joint(String name, Vector3f pivot, Vector3f axis) {
    }

    public record Part(String name, boolean glass, List<Joint> chain, VertexBuffer buffer) {
    }

    private static final List<Part> PARTS = new ArrayList<>();
    private static ShaderInstance shader;

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Releases the GPU buffers from any earlier load, so a resource reload does not leak them
        // and parts() reloads with the new shader.
        PARTS.forEach(p -> p.buffer.close());
        PARTS.clear();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("myorderliness", "b2_surface"),
            DefaultVertexFormat.NEW_ENTITY), s -> {
                shader = s;
                parts();
            });
    }

    private static Vector3f vector(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    public static List<Part> parts() {
        // Cached after the first successful load; the returned list is the shared static list.
        if (!PARTS.isEmpty()) return PARTS;
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath("myorderliness",
            "meshes/b2_spirit.json");
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(resource)
            .openAsReader()) {
            // Each entry needs a name, a material, a chain of joints with pivot and axis triples,
            // and vertices laid out as x, y, z, nx, ny, nz, u, v. Joint axes are normalized here.
            for (JsonElement value : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject p = value.getAsJsonObject();
                ArrayList<Joint> chain = new ArrayList<>();
                for (JsonElement item : p.getAsJsonArray("chain")) {
                    JsonObject j = item.getAsJsonObject();
                    chain.add(new Joint(j.get("name").getAsString(),
                        vector(j.getAsJsonArray("pivot")), vector(j.getAsJsonArray("axis")).normalize()));
                }
                // TRIANGLES mode makes every three vertices one face; buildOrThrow throws if a
                // part has no vertices.
                BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.NEW_ENTITY);
                for (JsonElement v : p.getAsJsonArray("vertices")) {
                    JsonArray a = v.getAsJsonArray();
                    // Colour is fixed to white and the lightmap to 240,240; real light reaches the
                    // shader through the B2Light uniform instead.
                    builder.addVertex(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat())
                        .setColor(255, 255, 255, 255)
                        .setUv(a.get(6).getAsFloat(), a.get(7).getAsFloat())
                        .setUv1(0, 0).setUv2(240, 240)
                        .setNormal(a.get(3).getAsFloat(), a.get(4).getAsFloat(), a.get(5).getAsFloat());
                }
                VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                buffer.bind();
                try {
                    buffer.upload(builder.buildOrThrow());
                } finally {
                    VertexBuffer.unbind();
                }
                PARTS.add(new Part(p.get("name").getAsString(),
                    p.get("material").getAsString().startsWith("glass"), chain, buffer));
            }
            // Opaque parts sort before glass, and the stable sort keeps file order within each
            // group.
            PARTS.sort(Comparator.comparing(Part::glass));
            return PARTS;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load B2 STL geometry", e);
        }
    }

    public static void draw(Part part, PoseStack.Pose pose, int light, float brightness) {
        // Glass is queued only while a pass is collecting; otherwise it is drawn immediately.
        if (part.glass && B2GlassPass.enqueue(part, pose, light, brightness)) return;
        drawView(part, new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose()), light, brightness);
    }

    static void drawView(Part part, Matrix4f view, int light, float brightness) {
        // The render type only sets up blending, culling and texture state; the vertices
        // themselves are drawn with the custom shader. The shader must already be registered, or
        // shader is still null here.
        RenderType type = part.glass ? RenderType.entityTranslucent(B2Renderer.TEXTURE)
            : RenderType.entityCutoutNoCull(B2Renderer.TEXTURE);
        type.setupRenderState();
        try {
            RenderSystem.setShader(() -> shader);
            // Splits packed light into its low 16 bits (block) and high 16 bits (sky); 0x00F000F0
            // becomes 240, 240.
            shader.safeGetUniform("B2Light").set(light & 65535, light >>> 16 & 65535);
            shader.safeGetUniform("B2Glass").set(part.glass ? 1F : 0F);
            shader.safeGetUniform("B2Brightness").set(brightness);
            part.buffer.bind();
            part.buffer.drawWithShader(view, RenderSystem.getProjectionMatrix(), shader);
        } finally {
            // Unbinding and clearing state in finally restores vanilla render state even if
            // drawing throws.
            VertexBuffer.unbind();
            type.clearRenderState();
        }
    }

    private B2MeshCache() {
    }
}
