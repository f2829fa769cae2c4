/*
 * Boots a client-side world and checks what the client set-up has registered. It checks renderers
 * for the entity types, screens for the menus, the single key mapping, the shader set, and the B-2
 * and T800 meshes. It also checks molten rock's render layer and sprites, that every item has an
 * inventory model, and the skin reload listener. The counts are exact, so adding or removing a
 * registration means changing them here. The test owns its server and stops it at the end.
 */
package com.lorrovia.myorderliness.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.b2.B2MeshCache;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.common.client.model.SoldierModel;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.nuclear.ModMoltenRock;
import com.lorrovia.myorderliness.rts.client.RtsKeys;
import com.lorrovia.myorderliness.t800.client.CombatRobitMeshCache;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ClientSetup;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the client set-up registers, loaded from the mod's own resources. */
class ClientSetupTest {
    /**
     * An instance field, so JUnit gives this test its own folder.
     */
    @TempDir
    Path dir;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("myorderliness", path);
    }

    @Test
    void clientSetUpRegistersRenderersScreensKeyShadersAndSkins() {
        // Booting on the client side runs the client set-up and the resource loading this test
        // reads.
        MinecraftServer server = SoldierWorld.boot(dir, 8, Dist.CLIENT);
        Minecraft mc = Minecraft.getInstance();

        // Every registered entity type has a renderer. The total of 9 also rules out renderers for
        // other types.
        for (DeferredHolder<EntityType<?>, ? extends EntityType<?>> type : ModEntities.ENTITIES.getEntries())
            assertTrue(ClientSetup.RENDERERS.containsKey(type.get()), type.getId().toString());
        assertEquals(9, ClientSetup.RENDERERS.size());
        assertTrue(ClientSetup.LAYERS.containsKey(SoldierModel.LAYER_LOCATION));
        ModMenus.MENUS.getEntries().forEach(menu -> assertTrue(ClientSetup.SCREENS.containsKey(menu.get()), menu.getId().toString()));
        assertEquals(11, ClientSetup.SCREENS.size());
        assertEquals(List.of(RtsKeys.TOGGLE), ClientSetup.KEYS);
        // Shader names lose their "myorderliness:" prefix before being compared as a set, so their
        // order does not matter.
        assertEquals(java.util.Set.of("nuclear_smoke", "nuclear_smoke_ring", "nuclear_cloud_clearing", "b2_surface", "robit_flame", "robit_flame_volume", "robit_metal"),
                ClientSetup.SHADERS.stream().map(e -> e.getKey().getName().substring("myorderliness:".length())).collect(java.util.stream.Collectors.toSet()));
        // The shaders' owners got them: the B-2 and T800 meshes are loaded with every part their renderers name.
        assertEquals(14, B2MeshCache.parts().size());
        assertTrue(CombatRobitMeshCache.available());
        assertEquals(30, CombatRobitMeshCache.uploadedParts());

        // Molten rock: translucent layers and its still/flowing sprites in the block atlas; every item has a model.
        assertSame(RenderType.translucent(), ItemBlockRenderTypes.getRenderLayer(ModMoltenRock.SOURCE.get()));
        assertTrue(mc.getModelManager().getBlockAtlas().hasSprite(id("block/molten_rock_still")));
        assertTrue(mc.getModelManager().getBlockAtlas().hasSprite(id("block/molten_rock_flow")));
        // An item passes if it uses a custom renderer or its baked inventory model has at least
        // one quad.
        ModItems.ITEMS.getEntries().forEach(item -> {
            var model = mc.getModelManager().getModel(ModelResourceLocation.inventory(item.getId()));
            assertTrue(model.isCustomRenderer() || !model.getQuads(null, null, null, null, null).isEmpty(), item.getId().toString());
        });
        assertTrue(mc.getModelManager().getModel(ModelResourceLocation.inventory(id("atomic_bomb"))).isCustomRenderer());
        // The hydrogen bomb's item renderer is some class other than the plain
        // BlockEntityWithoutLevelRenderer.
        assertFalse(IClientItemExtensions.of(new net.minecraft.world.item.ItemStack(ModItems.HYDROGEN_BOMB.get())).getCustomRenderer().getClass()
                .equals(net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer.class));

        // The skin reload listener found each type's shipped skins; a soldier wears one of its own type's.
        assertEquals(1, ClientSetup.RELOAD_LISTENERS.size());
        for (var type : List.of(ModEntities.RECRUIT.get(), ModEntities.ARMY.get(), ModEntities.AIR_FORCE.get(), ModEntities.ROCKET.get())) {
            AbstractSoldier soldier = SoldierWorld.spawn(server.overworld(), type, 0.5, 0.5);
            // The expected skin is soldier1.png in a folder named after the soldier type's enum
            // name in lower case.
            assertEquals(id("textures/entity/" + soldier.getSoldierType().name().toLowerCase() + "/soldier1.png"), soldier.getEffectiveTextureLocation());
        }
        // This server is local to the test, so the test stops it itself.
        server.stop();
    }
}
