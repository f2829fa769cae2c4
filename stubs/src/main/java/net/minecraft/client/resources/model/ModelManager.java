// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.resources.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ModelManager {
    /** Vanilla parents the stand-in does not ship: the generated item shapes and the custom-renderer marker. */
    private static final Set<String> BUILTIN = Set.of("minecraft:item/generated", "minecraft:item/handheld", "minecraft:builtin/entity");
    /**
     * The game's missing model draws the magenta-and-black cube; this one has no quads, so an
     * unbaked location draws nothing.
     */
    private final BakedModel missingModel = (state, side, random, data, renderType) -> List.of();
    private final Map<ModelResourceLocation, BakedModel> models = new ConcurrentHashMap<>();
    private final TextureAtlas blockAtlas = new TextureAtlas();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public TextureAtlas getBlockAtlas() {
        return blockAtlas;
    }

    /**
     * The model bakery at a resource reload: the additional models, the item models and the block states of the mod's own
     * items and blocks (the stand-in ships no vanilla or other mods' art) with every model they name, then the block atlas
     * stitched from the textures they use plus the extra sprites. A missing model, parent, texture reference or image fails.
     */
    public void reload(ResourceManager resources, String namespace, Collection<ModelResourceLocation> additional,
            Collection<ResourceLocation> sprites) {
        models.clear();
        Set<ResourceLocation> textures = new LinkedHashSet<>(sprites);
        for (ModelResourceLocation id : additional) models.put(id, bake(resources, id.id(), textures));
        for (ResourceLocation item : BuiltInRegistries.ITEM.keySet())
            if (item.getNamespace().equals(namespace))
                models.put(ModelResourceLocation.inventory(item), bake(resources, item.withPath("item/" + item.getPath()), textures));
        for (ResourceLocation block : BuiltInRegistries.BLOCK.keySet()) {
            if (!block.getNamespace().equals(namespace)) continue;
            JsonObject variants = read(resources, block.withPath("blockstates/" + block.getPath() + ".json"), block).getAsJsonObject("variants");
            for (Map.Entry<String, JsonElement> variant : variants.entrySet()) {
                // Only the first of weighted variants is baked and its x/y rotation is dropped,
                // and multipart block states are not read; the game handles all three.
                JsonElement choice = variant.getValue().isJsonArray() ? variant.getValue().getAsJsonArray().get(0) : variant.getValue();
                models.put(new ModelResourceLocation(block, variant.getKey()),
                        bake(resources, ResourceLocation.parse(choice.getAsJsonObject().get("model").getAsString()), textures));
            }
        }
        blockAtlas.stitch(resources, textures);
    }

    private static JsonObject read(ResourceManager resources, ResourceLocation file, ResourceLocation owner) {
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) throw new IllegalStateException("Missing " + file + " (for " + owner + ")");
        try (Reader reader = resource.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable " + file, e);
        }
    }

    /** Follows the parents, the child's textures winning; elements give a quad per face, generated items a quad per layer. */
    private static BakedModel bake(ResourceManager resources, ResourceLocation id, Set<ResourceLocation> sprites) {
        Map<String, String> textures = new HashMap<>();
        JsonArray elements = null;
        String root = null;
        for (ResourceLocation model = id; model != null; ) {
            if (BUILTIN.contains(model.toString())) {
                root = model.toString();
                break;
            }
            JsonObject json = read(resources, model.withPath("models/" + model.getPath() + ".json"), id);
            if (json.has("textures"))
                for (Map.Entry<String, JsonElement> texture : json.getAsJsonObject("textures").entrySet())
                    textures.putIfAbsent(texture.getKey(), texture.getValue().getAsString());
            if (elements == null && json.has("elements")) elements = json.getAsJsonArray("elements");
            model = json.has("parent") ? ResourceLocation.parse(json.get("parent").getAsString()) : null;
        }
        if (textures.containsKey("particle")) sprite(textures, "particle", id, sprites);
        if ("minecraft:builtin/entity".equals(root)) return new Baked(List.of(), true);
        List<BakedQuad> quads = new ArrayList<>();
        if (root != null) {
            // The game builds each layer from front and back faces plus per-pixel edge faces; here
            // each layer is one flat south-facing quad at depth 0.5.
            for (int layer = 0; textures.containsKey("layer" + layer); layer++)
                quads.add(quad(sprite(textures, "layer" + layer, id, sprites), Direction.SOUTH, 0, 0, 0.5F, 1, 1, 0.5F, new float[]{0, 0, 16, 16}));
        } else if (elements != null) {
            for (JsonElement element : elements) {
                JsonObject box = element.getAsJsonObject();
                JsonArray from = box.getAsJsonArray("from"), to = box.getAsJsonArray("to");
                for (Map.Entry<String, JsonElement> face : box.getAsJsonObject("faces").entrySet()) {
                    JsonObject spec = face.getValue().getAsJsonObject();
                    JsonArray uv = spec.has("uv") ? spec.getAsJsonArray("uv") : null;
                    quads.add(quad(sprite(textures, spec.get("texture").getAsString().substring(1), id, sprites), Direction.valueOf(face.getKey().toUpperCase()),
                            from.get(0).getAsFloat() / 16, from.get(1).getAsFloat() / 16, from.get(2).getAsFloat() / 16,
                            to.get(0).getAsFloat() / 16, to.get(1).getAsFloat() / 16, to.get(2).getAsFloat() / 16,
                            uv == null ? new float[]{0, 0, 16, 16} : new float[]{uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), uv.get(2).getAsFloat(), uv.get(3).getAsFloat()}));
                }
            }
        }
        return new Baked(quads, false);
    }

    private static ResourceLocation sprite(Map<String, String> textures, String key, ResourceLocation model, Set<ResourceLocation> sprites) {
        String value = "#" + key;
        for (int depth = 0; value.startsWith("#"); depth++) {
            value = depth < 16 ? textures.get(value.substring(1)) : null;
            if (value == null) throw new IllegalStateException("Unresolved texture #" + key + " in model " + model);
        }
        ResourceLocation sprite = ResourceLocation.parse(value);
        sprites.add(sprite);
        return sprite;
    }

    /** Eight ints a vertex (position, colour, uv, light, normal) as the game packs a baked quad. */
    private static BakedQuad quad(ResourceLocation sprite, Direction side, float x0, float y0, float z0, float x1, float y1, float z1, float[] uv) {
        float[][] corners = ModelPart.Cube.face(side, x0, y0, z0, x1, y1, z1);
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            data[i * 8] = Float.floatToRawIntBits(corners[i][0]);
            data[i * 8 + 1] = Float.floatToRawIntBits(corners[i][1]);
            data[i * 8 + 2] = Float.floatToRawIntBits(corners[i][2]);
            data[i * 8 + 3] = -1;
            // UVs stay in the sprite's own 0-1 range; the game maps them to the sprite's place on
            // the block atlas.
            data[i * 8 + 4] = Float.floatToRawIntBits((i < 2 ? uv[0] : uv[2]) / 16);
            data[i * 8 + 5] = Float.floatToRawIntBits((i == 0 || i == 3 ? uv[1] : uv[3]) / 16);
        }
        // Tint index is always -1 and shade true; element and face rotation, tintindex and
        // cullface from the JSON are not applied, unlike the game.
        return new BakedQuad(data, -1, side, true);
    }

    private record Baked(List<BakedQuad> quads, boolean isCustomRenderer) implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState state, Direction side,
                net.minecraft.util.RandomSource random, net.neoforged.neoforge.client.model.data.ModelData data,
                net.minecraft.client.renderer.RenderType renderType) {
            // All quads come under the null side and none under a direction, so no face is culled
            // against a neighbour as the game does with cullface faces.
            return side == null ? quads : List.of();
        }
    }
}
