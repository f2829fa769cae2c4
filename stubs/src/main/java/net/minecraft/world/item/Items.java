// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    /**
     * AIR is a plain Item here, tied to no block, unlike Minecraft, which registers an AirItem
     * bound to the air block.
     */
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item BUCKET = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("bucket"),
            new BucketItem(net.minecraft.world.level.material.Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties().fireResistant());
    public static final Item SHULKER_SHELL = register("shulker_shell", new Item.Properties());
    public static final Item CARVED_PUMPKIN = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("carved_pumpkin"),
            new BlockItem(net.minecraft.world.level.block.Blocks.CARVED_PUMPKIN, new Item.Properties()));

    private static Item register(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item(properties));
    }
}
