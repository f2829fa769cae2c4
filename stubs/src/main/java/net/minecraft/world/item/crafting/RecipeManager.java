// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : byName.values()) {
            if (holder.value().getType() != type) continue;
            RecipeHolder<T> typed = (RecipeHolder<T>) holder;
            if (typed.value().matches(input, level)) return Optional.of(typed);
        }
        return Optional.empty();
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> holder : recipes) byName.put(holder.id(), holder);
    }

    /** Each recipe JSON decoded by the codec of the serializer its "type" names; a type nobody registered is skipped. */
    public void apply(Map<ResourceLocation, JsonElement> recipes) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : recipes.entrySet()) {
            JsonObject json = e.getValue().getAsJsonObject();
            // A missing "type" or a decode failure throws out of apply in this stub, whereas the
            // game logs a parsing error for that recipe and loads the rest.
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
            if (serializer != null) out.add(new RecipeHolder<>(e.getKey(), serializer.codec().decode(json)));
        }
        replaceRecipes(out);
    }

    /** The data packs' recipes: data/<namespace>/recipe/<name>.json on every classpath root. */
    public static Map<ResourceLocation, JsonElement> scanClasspath() {
        // The game's RecipeManager has no such method and gets recipe JSON through the resource
        // reload; here data/ns/recipe/a/b.json gets the id ns:a/b.
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(RecipeManager.class.getClassLoader().getResources("data"))) {
                try (Stream<Path> namespaces = Files.list(net.minecraft.resources.RegistryDataLoader.root(url))) {
                    for (Path ns : namespaces.toList()) {
                        Path folder = ns.resolve("recipe");
                        if (!Files.isDirectory(folder)) continue;
                        try (Stream<Path> files = Files.walk(folder)) {
                            for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                                String path = folder.relativize(file).toString().replace('\\', '/');
                                out.put(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), path.substring(0, path.length() - 5)),
                                        JsonParser.parseString(Files.readString(file)));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
