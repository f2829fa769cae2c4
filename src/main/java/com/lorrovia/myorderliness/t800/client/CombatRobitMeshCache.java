/*
 * Uploads the robit's binary mesh parts into static GPU vertex buffers keyed by part name, draws
 * them with one shared shader, and lazily parses a table of contact points per part. shader must
 * be called before render, because render uses the stored shader without checking it. shader also
 * preloads every part named by the renderer bones, shell parts, shell links and the two swim
 * parts. Any other part loads on its first render, and clear closes all buffers so the next calls
 * load them again.
 */
package com.lorrovia.myorderliness.t800.client;

import com.lorrovia.myorderliness.utils.Modutils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.joml.Matrix4f;

public final class CombatRobitMeshCache {
    /**
     * Maps part names to uploaded buffers; its size is what uploadedParts reports.
     */
    private static final Map<String, VertexBuffer> BUFFERS = new HashMap<>();
    private static final Map<String, float[][]> CONTACTS = new HashMap<>();
    private static final ResourceLocation METAL = ResourceLocation
            .fromNamespaceAndPath("myorderliness", "textures/entity/combat_robit.png");
    private static final ResourceLocation EYE = ResourceLocation
            .fromNamespaceAndPath("myorderliness", "textures/entity/combat_robit_eye.png");
    private static final ResourceLocation SHELL = ResourceLocation.fromNamespaceAndPath("superbwarfare",
            "textures/bedrock/block/container.png");
    private static ShaderInstance shader;
    /**
     * Running total of triangle vertices uploaded. It equals the summed index counts, since meshes
     * are expanded from their indices.
     */
    private static int uploadedVertices;

    /**
     * Stores the shader and uploads each listed part not yet cached. computeIfAbsent skips cached
     * parts, so a repeat call only swaps the shader. The log reports cache totals and the time
     * spent in this call.
     */
    public static void shader(ShaderInstance value) {
        shader = value;
        long started = System.nanoTime();
        for (CombatRobitRenderer.Bone bone : CombatRobitRenderer.BONES) {
            for (String part : bone.parts()) {
                BUFFERS.computeIfAbsent(part, CombatRobitMeshCache::load);
            }
        }
        for (CombatRobitShell.Part part : CombatRobitShell.PARTS) {
            BUFFERS.computeIfAbsent(part.name(), CombatRobitMeshCache::load);
        }
        for (CombatRobitShell.Link link : CombatRobitShell.LINKS) {
            BUFFERS.computeIfAbsent(link.name(), CombatRobitMeshCache::load);
        }
        for (String part : new String[]{"swim_housing", "swim_rotor"}) {
            BUFFERS.computeIfAbsent(part, CombatRobitMeshCache::load);
        }
        Modutils.LOGGER.info("Robit original geometry cached: {} parts, {} triangle vertices, {} ms",
                BUFFERS.size(), uploadedVertices, (System.nanoTime() - started) / 1_000_000L);
    }

    public static boolean available() {
        return shader != null;
    }

    public static int uploadedParts() {
        return BUFFERS.size();
    }

    public static int uploadedVertices() {
        return uploadedVertices;
    }

    /**
     * Parses the contacts file on the first call, while the map is empty. Each top-level key holds
     * an array of [x, y, z] arrays and becomes a float[n][3]. Unknown parts return null, and a
     * read failure becomes an IllegalStateException.
     */
    public static float[][] contacts(String part) {
        if (CONTACTS.isEmpty()) {
            ResourceLocation location = ResourceLocation
                    .fromNamespaceAndPath("myorderliness", "models/entity/combat_robit/transform_contacts.json");
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(location).openAsReader()) {
                JsonObject direction = GsonHelper.parse(reader);
                for (String key : direction.keySet()) {
                    JsonArray values = direction.getAsJsonArray(key);
                    float[][] coordinates = new float[values.size()][3];
                    for (int i = 0; i < values.size(); i++) {
                        for (int axis = 0; axis < 3; axis++) {
                            coordinates[i][axis] = values.get(i).getAsJsonArray().get(axis).getAsFloat();
                        }
                    }
                    CONTACTS.put(key, coordinates);
                }
            } catch (IOException exception) {
                throw new IllegalStateException("Unable to load original Robit foot bounds", exception);
            }
        }
        return CONTACTS.get(part);
    }

    public static ResourceLocation resource(String part) {
        return ResourceLocation.fromNamespaceAndPath("myorderliness",
                "models/entity/combat_robit/" + part + ".mesh");
    }

    /**
     * Reads a big-endian file: an int header, the vertex count, the index count, eight floats per
     * vertex, then one int per index. Counts are bounded (1 to 1,000,000 vertices; 3 to 3,000,000
     * indices forming whole triangles), and each index is range-checked before use.
     */
    private static VertexBuffer load(String part) {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Minecraft.getInstance()
                .getResourceManager().getResourceOrThrow(resource(part)).open(), 65_536))) {
            // File header magic number.
            if (input.readInt() != 0x4d4b4e31) {
                throw new IOException("Invalid Robit mesh " + part);
            }
            int vertexCount = input.readInt();
            int indexCount = input.readInt();
            if (vertexCount < 1 || vertexCount > 1_000_000 || indexCount < 3 || indexCount > 3_000_000
                    || indexCount % 3 != 0) {
                throw new IOException("Invalid Robit mesh dimensions " + part);
            }
            // Each vertex: position (3), normal (3), uv (2).
            float[] vertices = new float[vertexCount * 8];
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = input.readFloat();
            }
            // Triangles are emitted by expanding the indices, so a shared vertex is written once
            // per use. Overlay and lightmap coordinates are fixed here; the real light reaches the
            // shader through the RobitLight uniform in render.
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.NEW_ENTITY);
            for (int i = 0; i < indexCount; i++) {
                int index = input.readInt();
                if (index < 0 || index >= vertexCount) {
                    throw new IOException("Invalid Robit vertex index");
                }
                int offset = index * 8;
                builder.addVertex(vertices[offset], vertices[offset + 1], vertices[offset + 2])
                        .setColor(255, 255, 255, 255)
                        .setUv(vertices[offset + 6], vertices[offset + 7])
                        .setUv1(0, 0)
                        .setUv2(240, 240)
                        .setNormal(vertices[offset + 3], vertices[offset + 4], vertices[offset + 5]);
            }
            // The buffer is bound only for the upload, and the finally block unbinds it even if
            // the upload throws.
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            try {
                buffer.upload(builder.buildOrThrow());
            } finally {
                VertexBuffer.unbind();
            }
            uploadedVertices += indexCount;
            return buffer;
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to load Robit part " + part, exception);
        }
    }

    /**
     * Parts starting with shell_ but not shell_link_ use the shell texture with emissive 2, the
     * eye flag selects the eye texture with emissive 1, and everything else is metal with emissive
     * 0. blockLight holds a packed light value; RobitLight receives its low 16 bits (block) and
     * high 16 bits (sky).
     */
    public static void render(String part, PoseStack.Pose pose, boolean eye, int blockLight, float brightness) {
        VertexBuffer buffer = BUFFERS.computeIfAbsent(part, CombatRobitMeshCache::load);
        boolean shell = part.startsWith("shell_") && !part.startsWith("shell_link_");
        RenderType type = RenderType.entityCutoutNoCull(shell ? SHELL : eye ? EYE : METAL);
        // The render type only sets up state. The draw uses the current model-view matrix times
        // the pose, and the finally block unbinds and clears state even if drawing fails.
        type.setupRenderState();
        try {
            RenderSystem.setShader(() -> shader);
            shader.getUniform("RobitLight").set(blockLight & 0xffff, blockLight >>> 16 & 0xffff);
            shader.getUniform("RobitEmissive").set(shell ? 2.0F : eye ? 1.0F : 0.0F);
            shader.getUniform("RobitBrightness").set(brightness);
            buffer.bind();
            buffer.drawWithShader(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose()),
                    RenderSystem.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.unbind();
            type.clearRenderState();
        }
    }

    /**
     * Closes every buffer, empties both maps and zeroes the counter. Later calls to shader, render
     * or contacts then load everything again.
     */
    public static void clear() {
        BUFFERS.values().forEach(VertexBuffer::close);
        BUFFERS.clear();
        CONTACTS.clear();
        uploadedVertices = 0;
    }

    private CombatRobitMeshCache() {
    }
}
