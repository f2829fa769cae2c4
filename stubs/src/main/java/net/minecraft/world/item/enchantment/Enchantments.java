// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> EFFICIENCY = ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("enchantment")), ResourceLocation.withDefaultNamespace("efficiency"));
}
