// Stand-in for Minecraft 1.21.1 (net.minecraft): tags read from data/<ns>/tags/<registry>/<path>.json, merged over every classpath root.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    private static final Map<TagKey<?>, Set<ResourceLocation>> TAGS = new ConcurrentHashMap<>();

    private TagLoader() {}

    public static boolean contains(TagKey<?> tag, ResourceLocation id) { return id != null && entries(tag).contains(id); }

    private static Set<ResourceLocation> entries(TagKey<?> tag) {
        Set<ResourceLocation> known = TAGS.get(tag);
        if (known != null) return known;
        Set<ResourceLocation> out = new HashSet<>();
        TAGS.put(tag, out);
        String file = "data/" + tag.location().getNamespace() + "/tags/" + tag.registry().location().getPath() + "/" + tag.location().getPath() + ".json";
        try {
            for (URL url : Collections.list(TagLoader.class.getClassLoader().getResources(file))) {
                JsonObject root;
                try (InputStream in = url.openStream()) { root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject(); }
                if (root.has("replace") && root.get("replace").getAsBoolean()) out.clear();
                for (JsonElement value : root.getAsJsonArray("values")) {
                    // An object entry gives only its id here; the game also reads its required
                    // flag and fails the load when a required entry is missing, a check this stub
                    // never makes.
                    String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                    if (entry.startsWith("#")) out.addAll(entries(TagKey.create(tag.registry(), ResourceLocation.parse(entry.substring(1)))));
                    else out.add(ResourceLocation.parse(entry));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
