/*
 * On the client only, re-posts each Forge client tick and render tick on the Forge event bus as
 * this mod's own Pre or Post event, chosen by the tick's phase.
 */
package com.lorrovia.myorderliness.compat.forge.tick;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class ClientTickBridge {
    @SubscribeEvent
    public static void client(TickEvent.ClientTickEvent event) {
        // START becomes Pre; the other phase, END, becomes Post.
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
                ? new ClientTickEvent.Pre()
                : new ClientTickEvent.Post());
    }

    @SubscribeEvent
    public static void render(TickEvent.RenderTickEvent event) {
        // renderTickTime is passed through as the new event's partial tick.
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
                ? new RenderFrameEvent.Pre(event.renderTickTime)
                : new RenderFrameEvent.Post(event.renderTickTime));
    }
}
