/*
 * Converts Forge's phased server, player and level tick events into this mod's separate Pre and
 * Post events and posts them on the Forge event bus, with START mapping to Pre and the other phase
 * to Post. Unlike ClientTickBridge, it registers with no Dist restriction.
 */
package com.lorrovia.myorderliness.compat.forge.tick;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myorderliness")
public final class TickBridge {
    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent event) {
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
                ? new ServerTickEvent.Pre(event.getServer())
                : new ServerTickEvent.Post(event.getServer()));
    }

    @SubscribeEvent
    public static void player(TickEvent.PlayerTickEvent event) {
        // Only the player is carried over; the source event's other fields are dropped, so
        // listeners must get any side information from the player.
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
                ? new PlayerTickEvent.Pre(event.player)
                : new PlayerTickEvent.Post(event.player));
    }

    @SubscribeEvent
    public static void level(TickEvent.LevelTickEvent event) {
        // Likewise only the level is kept, so a listener tells client from server levels through
        // the level itself.
        MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START
                ? new LevelTickEvent.Pre(event.level)
                : new LevelTickEvent.Post(event.level));
    }
}
