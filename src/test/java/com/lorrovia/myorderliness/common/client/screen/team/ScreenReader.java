package com.lorrovia.myorderliness.common.client.screen.team;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** Reads the open screen as the player sees it (the strings and items it draws, and where) and clicks on what it shows. */
public final class ScreenReader extends GuiGraphics {
    /** A drawn string or item and the screen point at its middle. */
    record Shown(String text, ItemStack item, float x, float y) {}

    final List<Shown> drawn = new ArrayList<>();

    public static ScreenReader read() {
        ScreenReader r = new ScreenReader();
        Minecraft.getInstance().screen.render(r, -1, -1, 0f);
        return r;
    }

    private Shown at(String text, ItemStack item, float x, float y) {
        Vector3f p = pose().last().pose().transformPosition(x, y, 0f, new Vector3f());
        return new Shown(text, item, p.x, p.y);
    }

    @Override
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(at(text, ItemStack.EMPTY, x + font.width(text) / 2f, y + 4));
        return super.drawString(font, text, x, y, color, shadow);
    }

    @Override
    public void renderItem(ItemStack stack, int x, int y) {
        drawn.add(at("", stack, x + 8, y + 8));
    }

    public boolean shows(String part) {
        return drawn.stream().anyMatch(t -> t.text().contains(part));
    }

    /** The strings drawn on the line of the first one containing part. */
    String line(String part) {
        Shown t = drawn.stream().filter(d -> d.text().contains(part)).findFirst().orElseThrow();
        StringBuilder sb = new StringBuilder();
        for (Shown d : drawn) if (Math.abs(d.y() - t.y()) < 6) sb.append(d.text()).append(" | ");
        return sb.toString();
    }

    /** The string equal to label (else starting with it) on the line of one containing onLineOf; null when none is shown. */
    private Shown find(String label, String onLineOf) {
        for (boolean exact : new boolean[]{true, false}) {
            for (Shown t : drawn) {
                if (!(exact ? t.text().equals(label) : t.text().startsWith(label))) continue;
                if (drawn.stream().anyMatch(o -> o.text().contains(onLineOf) && Math.abs(o.y() - t.y()) < 6)) return t;
            }
        }
        return null;
    }

    /** Left-clicks the shown label (on the line showing onLineOf) through the screen's input handler, scrolling down to it when it is cut off. */
    static void click(String label, String onLineOf) {
        Screen screen = Minecraft.getInstance().screen;
        for (int i = 0; i < 10; i++) {
            Shown t = read().find(label, onLineOf);
            if (t != null && screen.mouseClicked(t.x(), t.y(), 0)) return;
            screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, -1);
        }
        fail("no clickable \"" + label + "\" on the line of \"" + onLineOf + "\" in " + read().drawn.stream().map(Shown::text).toList());
    }

    static void click(String label) {
        click(label, "");
    }
}
