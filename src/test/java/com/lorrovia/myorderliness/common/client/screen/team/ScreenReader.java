package com.lorrovia.myorderliness.common.client.screen.team;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Vector3f;

/** Reads the open screen as the player sees it (the strings it draws and where) and clicks on what it shows. */
final class ScreenReader extends GuiGraphics {
    /** A drawn string and the screen point at its middle. */
    record Text(String text, float x, float y) {}

    final List<Text> drawn = new ArrayList<>();

    static ScreenReader read() {
        ScreenReader r = new ScreenReader();
        Minecraft.getInstance().screen.render(r, -1, -1, 0f);
        return r;
    }

    @Override
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector3f at = pose().last().pose().transformPosition(x + font.width(text) / 2f, y + 4, 0f, new Vector3f());
        drawn.add(new Text(text, at.x, at.y));
        return super.drawString(font, text, x, y, color, shadow);
    }

    boolean shows(String part) {
        return drawn.stream().anyMatch(t -> t.text().contains(part));
    }

    /** The strings drawn on the line of the first one containing part. */
    String line(String part) {
        Text t = find(part, "");
        StringBuilder sb = new StringBuilder();
        for (Text d : drawn) if (Math.abs(d.y() - t.y()) < 6) sb.append(d.text()).append(" | ");
        return sb.toString();
    }

    private Text find(String label, String onLineOf) {
        for (Text t : drawn) {
            if (!t.text().equals(label) && !(label.length() > 1 && t.text().startsWith(label))) continue;
            if (onLineOf.isEmpty() || drawn.stream().anyMatch(o -> o.text().contains(onLineOf) && Math.abs(o.y() - t.y()) < 6)) return t;
        }
        fail("no \"" + label + "\" on the line of \"" + onLineOf + "\" in " + drawn.stream().map(Text::text).toList());
        return null;
    }

    /** Left-clicks the shown label (on the line showing onLineOf, when given) through the screen's input handler. */
    static void click(String label, String onLineOf) {
        Text t = read().find(label, onLineOf);
        assertTrue(Minecraft.getInstance().screen.mouseClicked(t.x(), t.y(), 0), "click on " + label);
    }

    static void click(String label) {
        click(label, "");
    }
}
