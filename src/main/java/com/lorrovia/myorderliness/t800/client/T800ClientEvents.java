/*
 * Client mod-bus handlers that register the robot entity renderers and shader programs. The brain
 * entity gets the full robot renderer. The vehicle entity gets a bare renderer that supplies only
 * a texture path from the superbwarfare namespace. Three shader programs are loaded from this
 * mod's namespace, and each callback passes its finished instance to the flame renderer or the
 * mesh cache.
 */
package com.lorrovia.myorderliness.t800.client;

import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.t800.T800VehicleEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class T800ClientEvents {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.T800_BRAIN.get(), CombatRobitRenderer::new);
        // The anonymous subclass overrides only the texture lookup, and the base EntityRenderer
        // draws no model, so the vehicle shows no body of its own.
        event.registerEntityRenderer(ModEntities.T800.get(), context -> new EntityRenderer<T800VehicleEntity>(context) {
            @Override
            public ResourceLocation getTextureLocation(T800VehicleEntity entity) {
                return ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/bedrock/block/container.png");
            }
        });
    }

    /** Registers the flame and metal shaders; the mesh cache is cleared before the metal shader is reloaded. */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Each vertex format must match the attributes its shader program declares: the flame
        // program takes position, texture and color; the volume program adds a normal; the metal
        // program uses the full entity format. A missing or unreadable shader resource throws
        // IOException out of this handler.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("myorderliness", "robit_flame"),
                DefaultVertexFormat.POSITION_TEX_COLOR), CombatRobitFlameRender::shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("myorderliness", "robit_flame_volume"),
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL), CombatRobitFlameRender::volumeShader);
        CombatRobitMeshCache.clear();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("myorderliness", "robit_metal"),
                DefaultVertexFormat.NEW_ENTITY), CombatRobitMeshCache::shader);
    }
}
