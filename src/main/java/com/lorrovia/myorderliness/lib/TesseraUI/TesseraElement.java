package com.lorrovia.myorderliness.lib.TesseraUI;

import net.minecraft.client.gui.GuiGraphics;

/** Base of every TesseraUI node: a rectangle that draws itself and may take clicks. Panels place it. */
public abstract class TesseraElement {
    protected int x, y, width, height;
    protected boolean visible = true;

    protected TesseraElement(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isHovered(int mx, int my) {
        return visible && mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /** True when a click on this element does something (buttons use it to draw themselves disabled). */
    public boolean hasClickHandler() {
        return false;
    }

    public void render(GuiGraphics g, int mx, int my) {
    }

    public boolean mouseClicked(double mx, double my, int btn) {
        return false;
    }
}
