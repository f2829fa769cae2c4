// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private int drawnVertices;

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat vertexFormat) throws IOException {
        this.name = shaderLocation.toString();
        ResourceLocation json = shaderLocation.withPath("shaders/core/" + shaderLocation.getPath() + ".json");
        // Samplers, attributes and blend settings in the JSON are not read, unlike Minecraft.
        try (Reader reader = provider.getResourceOrThrow(json).openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // The programs it names are read (compiling is the GPU's part, which the stand-in has not).
            for (String stage : new String[]{"vertex", "fragment"}) {
                ResourceLocation program = ResourceLocation.parse(root.get(stage).getAsString());
                provider.getResourceOrThrow(program.withPath("shaders/core/" + program.getPath() + (stage.equals("vertex") ? ".vsh" : ".fsh"))).open().close();
            }
            if (root.has("uniforms")) {
                for (JsonElement element : root.getAsJsonArray("uniforms")) {
                    String uniform = element.getAsJsonObject().get("name").getAsString();
                    uniforms.put(uniform, new Uniform(uniform));
                }
            }
        }
    }

    /** Counts what was drawn with this program (the stand-in's frame statistics; nothing reaches a GPU). */
    public void recordDraw(int vertexCount) {
        drawnVertices += vertexCount;
    }

    public int drawnVertices() {
        return drawnVertices;
    }

    public String getName() {
        return name;
    }

    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    public Uniform safeGetUniform(String name) {
        Uniform uniform = uniforms.get(name);
        // A missing uniform gives a fresh Uniform on each call, where Minecraft returns one shared
        // dummy uniform.
        return uniform != null ? uniform : new Uniform(name);
    }

    /**
     * Closing does nothing here; Minecraft's close releases the GPU program and its uniforms.
     */
    @Override
    public void close() {
    }
}
