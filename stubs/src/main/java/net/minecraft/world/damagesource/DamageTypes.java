// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt");
    ResourceKey<DamageType> DROWN = register("drown");
    ResourceKey<DamageType> MAGIC = register("magic");
    ResourceKey<DamageType> EXPLOSION = register("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion");
    ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
    ResourceKey<DamageType> GENERIC = register("generic");
    ResourceKey<DamageType> LAVA = register("lava");
    ResourceKey<DamageType> FALL = register("fall");

    private static ResourceKey<DamageType> register(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
