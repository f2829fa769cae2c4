// Stand-in for Minecraft 1.21.1 (net.minecraft): the window's key callback; keeps the key state and hands presses to the screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** action: 1 press, 0 release, 2 repeat (GLFW's values). */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != 0);
        if (minecraft.screen == null) return;
        if (action != 0) minecraft.screen.keyPressed(key, scanCode, modifiers);
        else minecraft.screen.keyReleased(key, scanCode, modifiers);
    }
}
