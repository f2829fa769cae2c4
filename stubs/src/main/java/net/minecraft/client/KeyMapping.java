// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private final KeyModifier modifier;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        // Conflict context and modifier stay null here, which click treats as active; NeoForge's
        // key mapping defaults them to the universal context and no modifier.
        this(name, null, null, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, KeyModifier modifier, InputConstants.Key key, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.modifier = modifier;
        this.key = key;
        this.category = category;
        // Every instance is kept, even under a repeated name; the real class keys its registry by
        // name, so the last one wins.
        ALL.add(this);
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL) mapping.release();
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL)
            if (mapping.key.equals(key) && (mapping.conflictContext == null || mapping.conflictContext.isActive())
                    && (mapping.modifier == null || mapping.modifier.isActive())) mapping.clickCount++;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }
}
