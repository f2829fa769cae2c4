/*
 * Writes two config files into the temp directory, boots the server from them, and checks what the
 * mod attached during loading. Every deferred register entry must be bound, and named blocks,
 * items, fluid, recipe serializer, menus, entity attributes and network payloads must be present.
 * The "teamhelper" command and the values read from both configs must be present too. The server
 * is a local of the single test and is ticked once, then stopped.
 */
package com.lorrovia.myorderliness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.common.config.AmmoPriceConfig;
import com.lorrovia.myorderliness.common.config.CombatAiConfig;
import com.lorrovia.myorderliness.common.register.ModBlockEntities;
import com.lorrovia.myorderliness.common.register.ModBlocks;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.common.register.ModQuartermaster;
import com.lorrovia.myorderliness.common.register.ModRecipes;
import com.lorrovia.myorderliness.nuclear.ModMoltenRock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Everything the start class attaches is there after the loader has run. */
class ModStartTest {
    /**
     * An instance field, so each test gets its own fresh directory.
     */
    @TempDir
    Path dir;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("myorderliness", path);
    }

    @Test
    void modLoadsFromItsStart() throws Exception {
        // The configs are written before boot because their values are checked afterwards:
        // squadRadius 30.0 and a rifle_ammo price of 7.
        Path config = Files.createDirectories(dir.resolve("config/myorderliness"));
        Files.writeString(config.resolve("combat_ai.toml"), "squadRadius = 30.0\n");
        Files.writeString(config.resolve("ammo_price.toml"), "[prices]\nrifle_ammo = 7\n");
        MinecraftServer server = TestHost.boot(dir, Dist.DEDICATED_SERVER);

        for (DeferredRegister<?> register : List.of(ModItems.ITEMS, ModItems.CREATIVE_TABS, ModBlocks.BLOCKS, ModEntities.ENTITIES,
                ModBlockEntities.BLOCK_ENTITY_TYPES, ModMenus.MENUS, ModQuartermaster.POIS, ModQuartermaster.PROFESSIONS))
            register.getEntries().forEach(holder -> assertTrue(holder.isBound(), holder.getId().toString()));
        assertNotNull(BuiltInRegistries.BLOCK.get(id("gun_library")));
        assertNotNull(BuiltInRegistries.BLOCK.get(id("ammo_depot")));
        assertNotNull(BuiltInRegistries.BLOCK.get(id("molten_rock")));
        assertNotNull(BuiltInRegistries.ITEM.get(id("ammo_depot")));
        assertNotNull(BuiltInRegistries.ITEM.get(id("molten_rock_bucket")));
        assertNotNull(NeoForgeRegistries.FLUID_TYPES.get(id("molten_rock")));
        assertTrue(ModMoltenRock.SOURCE.isBound() && ModMoltenRock.FLOWING.isBound());
        assertNotNull(BuiltInRegistries.RECIPE_SERIALIZER.get(id("bulk_ammo_crafting")));
        assertNotNull(ModRecipes.BULK_AMMO_CRAFTING.get());
        // The menu register is pinned to exactly 11 entries.
        assertEquals(11, ModMenus.MENUS.getEntries().size());

        // Each of the four types must have a default attribute supplier that includes
        // FOLLOW_RANGE; the type is named on failure.
        for (var type : List.of(ModEntities.RECRUIT.get(), ModEntities.ROCKET.get(), ModEntities.AIR_FORCE.get(), ModEntities.ARMY.get()))
            assertTrue(DefaultAttributes.getSupplier(type).hasAttribute(Attributes.FOLLOW_RANGE), type.toString());
        // For T800_BRAIN, only the presence of a default attribute supplier is checked.
        assertTrue(DefaultAttributes.hasSupplier(ModEntities.T800_BRAIN.get()));

        var payloads = NetworkRegistry.payloads();
        // Exactly 44 payloads are registered, and each one must have a server handler, a client
        // handler, or both.
        assertEquals(44, payloads.size());
        payloads.values().forEach(p -> assertTrue(p.serverHandler() != null || p.clientHandler() != null, p.type().id().toString()));
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("teamhelper"));

        assertEquals(30.0, CombatAiConfig.squadRadius);
        // The file's bare key rifle_ammo under [prices] is looked up with the superbwarfare
        // namespace.
        assertEquals(7, AmmoPriceConfig.priceOf(ResourceLocation.fromNamespaceAndPath("superbwarfare", "rifle_ammo")));
        // One tick runs after the checks, and then the server is stopped.
        server.tick();
        server.stop();
    }
}
