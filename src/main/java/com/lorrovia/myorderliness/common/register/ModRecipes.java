/*
 * Registers the mod's one recipe serializer, which parses and encodes bulk ammo recipes.
 * register(bus) must be called during mod setup before BULK_AMMO_CRAFTING can be resolved.
 */
package com.lorrovia.myorderliness.common.register;

import com.lorrovia.myorderliness.common.recipe.BulkAmmoRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 本模组的配方序列化器，{@code myorderliness:} 命名空间下。
 * 目前只注册 {@code bulk_ammo_crafting}（{@link BulkAmmoRecipe}）。
 */
public final class ModRecipes {
    /**
     * Private, so the serializer is reachable only through the public holder.
     */
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "myorderliness");

    /** {@code myorderliness:bulk_ammo_crafting} 序列化器。 */
    public static final DeferredHolder<RecipeSerializer<?>, BulkAmmoRecipe.Serializer>
            BULK_AMMO_CRAFTING = SERIALIZERS.register("bulk_ammo_crafting", BulkAmmoRecipe.Serializer::new);

    /** 把序列化器注册器挂到模组总线。 */
    public static void register(final IEventBus bus) {
        SERIALIZERS.register(bus);
    }

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ModRecipes() {}
}
