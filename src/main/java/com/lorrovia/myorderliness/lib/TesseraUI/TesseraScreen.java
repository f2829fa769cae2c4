package com.lorrovia.myorderliness.lib.TesseraUI;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A screen drawn by a TesseraUI panel tree. Subclasses return their root panel from tesseraRoot();
 * input reaches the root (and the focused input), and open overlays are drawn over it. A subclass that
 * draws the tree itself calls renderTesseraOverlays, and the tree is then not drawn again here.
 */
public abstract class TesseraScreen extends Screen {
    /** Set when a subclass drew the tree and overlays this frame, so render does not draw them twice. */
    private boolean drawnThisFrame;

    protected TesseraScreen(Component title) {
        super(title);
    }

    /** The root panel, or null before the first build. */
    protected abstract TesseraPanel tesseraRoot();

    /** Drops focus and open overlays left from the previous layout. */
    protected void beforeInit() {
        TesseraFocusManager.clear();
        TesseraOverlays.clear();
    }

    @Override
    protected void init() {
        beforeInit();
    }

    /** Draws the open overlays (the inventory picker) over everything drawn so far. */
    protected void renderTesseraOverlays(GuiGraphics g, int mx, int my) {
        TesseraOverlays.render(g, mx, my);
        drawnThisFrame = true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        boolean drawn = drawnThisFrame;
        drawnThisFrame = false;
        super.render(g, mx, my, partialTick);
        if (drawn) return;
        TesseraPanel root = tesseraRoot();
        if (root != null) root.render(g, mx, my);
        TesseraOverlays.render(g, mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        TesseraPanel root = tesseraRoot();
        if (root != null ? root.mouseClicked(mx, my, btn) : TesseraOverlays.mouseClicked(mx, my, btn)) return true;
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        TesseraPanel root = tesseraRoot();
        if (root != null && root.mouseScrolled(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        TesseraPanel root = tesseraRoot();
        if (root != null ? root.keyPressed(key, scan, mods) : TesseraOverlays.keyPressed(key, scan, mods)) return true;
        TesseraWidget focused = TesseraFocusManager.focused();
        if (focused != null && focused.keyPressed(key, scan, mods)) return true;
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (TesseraOverlays.active()) return true;
        TesseraWidget focused = TesseraFocusManager.focused();
        if (focused != null && focused.charTyped(c, mods)) return true;
        TesseraPanel root = tesseraRoot();
        if (root != null && root.charTyped(c, mods)) return true;
        return super.charTyped(c, mods);
    }

    @Override
    public void removed() {
        TesseraFocusManager.clear();
        TesseraOverlays.clear();
        super.removed();
    }
}
