// Stand-in for Minecraft 1.21.1 (net.minecraft): data-driven registries filled from data/<ns>/<registry>/<name>.json on every classpath root.
package net.minecraft.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;

public final class RegistryDataLoader {
    private RegistryDataLoader() {}

    /**
     * Reads each namespace's folder named by the registry path on every classpath data root
     * straight from disk or jar, sorted by path, and decodes each JSON file with the caller's
     * function; the game instead loads data-driven registries through its resource manager and
     * codecs.
     */
    public static <T> MappedRegistry<T> load(ResourceKey<? extends Registry<T>> key, Function<JsonObject, T> decoder) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        String dir = key.location().getPath();
        try {
            for (URL url : Collections.list(RegistryDataLoader.class.getClassLoader().getResources("data"))) {
                try (Stream<Path> namespaces = Files.list(root(url))) {
                    for (Path ns : namespaces.toList()) {
                        Path folder = ns.resolve(dir);
                        if (!Files.isDirectory(folder)) continue;
                        try (Stream<Path> files = Files.walk(folder)) {
                            for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                                String path = folder.relativize(file).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), path.substring(0, path.length() - 5));
                                registry.register(ResourceKey.create(key, id), decoder.apply(JsonParser.parseString(Files.readString(file)).getAsJsonObject()));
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
        return registry;
    }

    /** The data folder of one classpath root (a folder or a jar); RecipeManager reads recipes from it too. */
    public static Path root(URL url) throws IOException, URISyntaxException {
        if (!"jar".equals(url.getProtocol())) return Path.of(url.toURI());
        URI uri = url.toURI();
        try {
            return FileSystems.getFileSystem(uri).getPath("/data");
        } catch (FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of()).getPath("/data");
        }
    }
}
