// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, ResourceLocation.withDefaultNamespace("entity.generic.explode")), register("entity.generic.explode"));
    public static final SoundEvent BAMBOO_WOOD_BREAK = register("block.bamboo_wood.break");
    public static final SoundEvent CHAIN_PLACE = register("block.chain.place");
    public static final SoundEvent CHAIN_STEP = register("block.chain.step");
    public static final SoundEvent CHERRY_WOOD_BREAK = register("block.cherry_wood.break");
    public static final SoundEvent IRON_GOLEM_ATTACK = register("entity.iron_golem.attack");
    public static final SoundEvent IRON_GOLEM_REPAIR = register("entity.iron_golem.repair");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("entity.lightning_bolt.thunder");
    public static final SoundEvent NETHER_WOOD_BREAK = register("block.nether_wood.break");
    public static final SoundEvent VILLAGER_WORK_ARMORER = register("entity.villager.work_armorer");
    public static final SoundEvent VILLAGER_WORK_LIBRARIAN = register("entity.villager.work_librarian");
    public static final SoundEvent WOOD_BREAK = register("block.wood.break");

    /**
     * This only builds the event; the game's own registration also enters it in the sound event
     * registry.
     */
    private static SoundEvent register(String id) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id)); }
}
