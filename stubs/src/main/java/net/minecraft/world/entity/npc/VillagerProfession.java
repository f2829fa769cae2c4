// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.npc;

import java.util.function.Predicate;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
                                 ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, SoundEvent workSound) {
    /**
     * Only none and nitwit are registered by this stub; the game also registers each working
     * profession with its job site.
     */
    public static final VillagerProfession NONE = register("none");
    public static final VillagerProfession NITWIT = register("nitwit");

    /** The game's own professions are in the profession registry under minecraft:NAME. */
    private static VillagerProfession register(String name) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name),
                new VillagerProfession(name, h -> false, h -> false, ImmutableSet.of(), ImmutableSet.of(), null));
    }

    @Override
    public String toString() { return name; }
}
