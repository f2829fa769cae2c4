/*
 * Declares the key mapping that toggles the RTS view, bound by default to Control plus the grave
 * accent key and limited to in-game use, and registers it on the mod event bus when key mappings
 * are collected.
 */
package com.lorrovia.myorderliness.rts.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "myorderliness", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RtsKeys {
    public static final KeyMapping TOGGLE = new KeyMapping(
            "key.myorderliness.rts",
            KeyConflictContext.IN_GAME,
            KeyModifier.CONTROL,
            InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_GRAVE_ACCENT),
            "key.categories.myorderliness");

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE);
    }
}
