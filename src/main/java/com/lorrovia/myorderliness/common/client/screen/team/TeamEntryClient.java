/*
 * Caches the latest team-entry state sent to this client and forces TeamEntryScreen open on every
 * post-tick while that state is required and the player is alive in a level. accept replaces the
 * cache and either closes an open entry screen once no choice is required or pushes the new rows
 * into it. logout resets to an empty, not-required state so the screen cannot reopen in the next
 * session.
 */
package com.lorrovia.myorderliness.common.client.screen.team;

import com.lorrovia.myorderliness.common.network.team.TeamEntryState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Caches the last entry state and keeps the entry screen open while a team choice is required. */
@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class TeamEntryClient {
    private static TeamEntryState state = new TeamEntryState(false, List.of(), "");

    public static void accept(TeamEntryState update) {
        state = update;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof TeamEntryScreen screen) {
            // Only an already open entry screen is touched here; if none is open, the next tick
            // opens one from the cached state.
            if (!update.required()) {
                mc.setScreen(null);
            } else {
                screen.update(update);
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Checked every tick, so if another screen replaces this one while a choice is still
        // required, it is reopened on the next tick.
        if (state.required() && mc.player != null && mc.player.isAlive() && mc.level != null
                && !(mc.screen instanceof TeamEntryScreen)) {
            mc.setScreen(new TeamEntryScreen(state));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = new TeamEntryState(false, List.of(), "");
    }
}
