package com.lorrovia.myorderliness.common.api;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registry aliases mapping the former soldier entity types, and their {@code _tag} items, onto the
 * merged {@code army} entries so existing data keeps loading.
 */
public final class SoldierMigration {
    private SoldierMigration() {
    }

    /**
     * This is called for every registry, but only entity types and items get aliases. Items use
     * the suffix: "sniper_tag" maps to "army_tag", and entity "sniper" maps to "army".
     */
    public static void registerAliases(RegisterEvent event) {
        boolean entityTypes = event.getRegistryKey().equals(Registries.ENTITY_TYPE);
        boolean items = event.getRegistryKey().equals(Registries.ITEM);
        if (!entityTypes && !items) return;
        String suffix = items ? "_tag" : "";
        for (String old : new String[]{"infantry", "rifleman", "sniper", "special", "tanker"})
            event.getRegistry().addAlias(id(old + suffix), id("army" + suffix));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("myorderliness", path);
    }
}
