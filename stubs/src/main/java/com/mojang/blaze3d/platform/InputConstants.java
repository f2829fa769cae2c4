// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d): only the members the mod calls, written from its calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** The keys held down, as the window's key callback (KeyboardHandler.keyPress) last reported them. */
    private static final java.util.Set<Integer> HELD = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    /** Where the stand-in keeps what GLFW would report for a key; KeyboardHandler.keyPress sets it. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }

    /** Sets the window's cursor mode (GLFW) and places the cursor; the stand-in has no window. */
    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
    }
}
