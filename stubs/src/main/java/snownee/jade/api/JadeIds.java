// Stand-in for Jade (snownee.jade): only the members the mod calls, written from its calls.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public final class JadeIds {
    public static final ResourceLocation MC_ENTITY_HEALTH = ResourceLocation.withDefaultNamespace("entity_health");
    public static final ResourceLocation MC_ENTITY_ARMOR = ResourceLocation.withDefaultNamespace("entity_armor");

    private JadeIds() {}
}
