// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    private ResourceLocation resolve(ResourceLocation id) { return byLocation.containsKey(id) ? id : aliases.getOrDefault(id, id); }

    public T get(ResourceLocation id) { Holder.Reference<T> h = byLocation.get(resolve(id)); return h == null || !h.isBound() ? null : h.value(); }

    public ResourceLocation getKey(T value) { Holder.Reference<T> h = byValue.get(value); return h == null ? null : h.key().location(); }

    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(resolve(id)); }

    public Set<ResourceLocation> keySet() { return byLocation.keySet(); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return Optional.ofNullable(byLocation.get(resolve(key.location()))); }

    public void addAlias(ResourceLocation from, ResourceLocation to) { if (!from.equals(to)) aliases.put(from, to); }

    /**
     * Only a duplicate key is refused here; Minecraft also throws on a duplicate value, on a null
     * key or value, and on any register after the registry is frozen.
     */
    public Holder.Reference<T> register(ResourceKey<T> key, T value) {
        if (byLocation.containsKey(key.location())) throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        Holder.Reference<T> h = new Holder.Reference<>(key, value);
        byLocation.put(key.location(), h);
        byValue.put(value, h);
        return h;
    }

    public Iterator<T> iterator() { return byLocation.values().stream().filter(Holder.Reference::isBound).map(Holder.Reference::value).iterator(); }

    public String toString() { return "Registry[" + key.location() + "]"; }
}
