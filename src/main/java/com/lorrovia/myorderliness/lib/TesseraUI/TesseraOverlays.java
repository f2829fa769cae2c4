package com.lorrovia.myorderliness.lib.TesseraUI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Modal layers over the panel tree (the inventory picker). While one is open, panels hand their
 * input to the topmost one and every event is taken. Drawn by TesseraScreen.renderTesseraOverlays.
 */
public final class TesseraOverlays {
    private static final List<TesseraWidget> OPEN = new ArrayList<>();

    private TesseraOverlays() {
    }

    static void open(TesseraWidget overlay) {
        OPEN.add(overlay);
    }

    static void close(TesseraWidget overlay) {
        OPEN.remove(overlay);
    }

    /** Drops every overlay without calling back (the screen is going away or being rebuilt). */
    static void clear() {
        OPEN.clear();
    }

    static boolean active() {
        return !OPEN.isEmpty();
    }

    private static TesseraWidget top() {
        return OPEN.get(OPEN.size() - 1);
    }

    static void render(GuiGraphics g, int mx, int my) {
        if (OPEN.isEmpty()) return;
        var win = Minecraft.getInstance().getWindow();
        g.pose().pushPose();
        g.pose().translate(0f, 0f, 400f);
        g.fill(0, 0, win.getGuiScaledWidth(), win.getGuiScaledHeight(), 0x66000000);
        for (TesseraWidget o : List.copyOf(OPEN)) o.render(g, mx, my);
        g.pose().popPose();
    }

    static boolean mouseClicked(double mx, double my, int btn) {
        if (OPEN.isEmpty()) return false;
        top().mouseClicked(mx, my, btn);
        return true;
    }

    static boolean keyPressed(int key, int scan, int mods) {
        if (OPEN.isEmpty()) return false;
        top().keyPressed(key, scan, mods);
        return true;
    }
}
