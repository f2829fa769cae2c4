// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): only the members the mod calls, written from its calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public final class EntityCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final java.util.Map<net.minecraft.world.entity.EntityType<?>, java.util.function.BiFunction<net.minecraft.world.entity.Entity, C, T>> providers = new java.util.HashMap<>();

    private EntityCapability(ResourceLocation name, Class<T> typeClass) {
        this.name = name;
        this.typeClass = typeClass;
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new EntityCapability<>(name, typeClass);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    void register(net.minecraft.world.entity.EntityType<?> type, java.util.function.BiFunction<net.minecraft.world.entity.Entity, C, T> provider) {
        // Registering a second provider for the same entity type replaces the first here, whereas
        // NeoForge keeps every provider and returns the first non-null result.
        providers.put(type, provider);
    }

    /** What the provider registered for the entity's type gives, or null. */
    public T getCapability(net.minecraft.world.entity.Entity entity, C context) {
        var provider = providers.get(entity.getType());
        return provider == null ? null : provider.apply(entity, context);
    }
}
