// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }

    /**
     * A new key is made on each call and compared by value here, where the game interns keys so
     * that equal keys are the same object.
     */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return new ResourceKey<>(registry.location, location); }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation name) { return new ResourceKey<>(ResourceLocation.withDefaultNamespace("root"), name); }

    public ResourceLocation location() { return location; }

    @SuppressWarnings("unchecked")
    public ResourceKey<? extends Registry<T>> registryKey() { return (ResourceKey<? extends Registry<T>>) (Object) createRegistryKey(registryName); }

    public boolean equals(Object o) { return this == o || o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.location.equals(location); }

    public int hashCode() { return 31 * registryName.hashCode() + location.hashCode(); }

    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
