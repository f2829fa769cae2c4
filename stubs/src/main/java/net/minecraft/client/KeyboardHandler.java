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
        // Without a screen the key goes to the key mappings, a press counting as a click.
        if (minecraft.screen == null) {
            if (action == 1) KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(key));
            return;
        }
        if (action != 0) minecraft.screen.keyPressed(key, scanCode, modifiers);
        else minecraft.screen.keyReleased(key, scanCode, modifiers);
    }
}
