/*
 * Client-side hooks for the ammo box: one opens a fresh MilitaryAmmoScreen, and the other passes a
 * server snapshot to that screen if it is the one showing.
 */
package com.lorrovia.myorderliness.common.client.screen.ammo;

import com.lorrovia.myorderliness.common.network.ammo.MilitaryAmmoSyncPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class MilitaryAmmoClient {

    private MilitaryAmmoClient() {
    }

    public static void openBox() {
        Minecraft.getInstance().setScreen(new MilitaryAmmoScreen());
    }

    public static void accept(MilitaryAmmoSyncPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // This runs on the client thread, and a snapshot that arrives after the screen has closed
        // or changed is dropped.
        mc.execute(() -> {
            Screen currentScreen = mc.screen;
            if (currentScreen instanceof MilitaryAmmoScreen screen) {
                screen.applySnapshot(payload.rows());
            }
        });
    }
}
