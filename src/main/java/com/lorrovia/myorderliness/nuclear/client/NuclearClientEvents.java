/*
 * Wires the nuclear client content into the mod event bus at startup. The two bomb renderers'
 * extra models are registered so they get loaded, and the same renderers are bound to the atomic
 * and hydrogen bomb entity types. Shader loading is handed to NuclearBlastShaders, and any
 * IOException it throws passes up to the event.
 */
package com.lorrovia.myorderliness.nuclear.client;

import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.nuclear.client.render.PhysicsAtomicBombRenderer;
import com.lorrovia.myorderliness.nuclear.client.effect.NuclearBlastShaders;
import com.lorrovia.myorderliness.nuclear.client.render.PhysicsHydrogenBombRenderer;

import java.io.IOException;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "myorderliness", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NuclearClientEvents {

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        // Models registered here are loaded alongside block and item models even though no block
        // or item refers to them.
        event.register(PhysicsAtomicBombRenderer.MODEL);
        event.register(PhysicsHydrogenBombRenderer.MODEL);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Constructor references let the game build each renderer later, when it supplies the
        // renderer context.
        event.registerEntityRenderer(ModEntities.ATOMIC_BOMB.get(), PhysicsAtomicBombRenderer::new);
        event.registerEntityRenderer(ModEntities.HYDROGEN_BOMB.get(), PhysicsHydrogenBombRenderer::new);
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        NuclearBlastShaders.register(event);
    }
}
