// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): only the members the mod calls, written from its calls.
package net.neoforged.neoforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

public enum KeyModifier {
    CONTROL(341, 345), SHIFT(340, 344), ALT(342, 346), NONE;

    private final int[] keys;

    KeyModifier(int... keys) {
        this.keys = keys;
    }

    /** Whether the modifier's keys are held (NONE always is). */
    public boolean isActive() {
        for (int key : keys) if (InputConstants.isKeyDown(0L, key)) return true;
        return keys.length == 0;
    }
}
