// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Immutable colour masked to 24 bits, printed by legacy name or as #RRGGBB.
 */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) { this.value = value; this.name = name; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null; }

    public int getValue() { return value; }

    public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }

    public int hashCode() { return value; }

    public String toString() { return name != null ? name : String.format("#%06X", value); }
}
