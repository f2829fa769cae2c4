package com.lorrovia.myorderliness.lib.TesseraUI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A container that places its children in a column, a row or a grid, inside its padding and border.
 * Children keep their own sizes; a row centres them vertically, a grid uses the largest child as its
 * cell. When the children are taller than the panel, the panel clips them and scrolls with the wheel.
 */
public class TesseraPanel extends TesseraWidget {
    private enum Kind { COLUMN, ROW, GRID }

    private static final int SCROLL_STEP = 12;

    private final Kind kind;
    private final int cols;
    private final List<TesseraElement> children = new ArrayList<>();
    private int bg;
    private int borderW;
    private int borderColor;
    private int pad;
    private int gap;
    private int scroll;
    /** Height of the laid-out children, without padding and border; set by layout(). */
    private int contentH;

    private TesseraPanel(Kind kind, int cols, int x, int y, int w, int h) {
        super(x, y, w, h);
        this.kind = kind;
        this.cols = Math.max(1, cols);
    }

    public static TesseraPanel column(int x, int y, int w, int h) {
        return new TesseraPanel(Kind.COLUMN, 1, x, y, w, h);
    }

    public static TesseraPanel row(int x, int y, int w, int h) {
        return new TesseraPanel(Kind.ROW, 1, x, y, w, h);
    }

    public static TesseraPanel grid(int cols, int x, int y, int w, int h) {
        return new TesseraPanel(Kind.GRID, cols, x, y, w, h);
    }

    public TesseraPanel background(int color) {
        this.bg = color;
        return this;
    }

    public TesseraPanel border(int width, int color) {
        this.borderW = width;
        this.borderColor = color;
        return this;
    }

    public TesseraPanel padding(int padding) {
        this.pad = padding;
        return this;
    }

    public TesseraPanel gap(int gap) {
        this.gap = gap;
        return this;
    }

    public void add(TesseraElement child) {
        children.add(child);
    }

    private int inset() {
        return borderW + pad;
    }

    private int maxScroll() {
        return Math.max(0, contentH - (height - 2 * inset()));
    }

    /** Height the panel needs to show all its visible children, padding and border included. */
    public int fitContentHeight() {
        int n = 0, sum = 0, max = 0;
        for (TesseraElement c : children) {
            if (!c.visible) continue;
            n++;
            sum += c.height;
            max = Math.max(max, c.height);
        }
        int inner = switch (kind) {
            case COLUMN -> sum + gap * Math.max(0, n - 1);
            case ROW -> max;
            case GRID -> {
                int rows = (n + cols - 1) / cols;
                yield rows * max + gap * Math.max(0, rows - 1);
            }
        };
        return inner + 2 * inset();
    }

    /** Places the children from this panel's position and scroll, then lays out child panels. */
    public void layout() {
        int ix = x + inset(), iy = y + inset(), ih = height - 2 * inset();
        contentH = fitContentHeight() - 2 * inset();
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        int cellW = 0, cellH = 0;
        for (TesseraElement c : children) {
            if (!c.visible) continue;
            cellW = Math.max(cellW, c.width);
            cellH = Math.max(cellH, c.height);
        }
        int cx = ix, cy = iy - scroll, k = 0;
        for (TesseraElement c : children) {
            if (!c.visible) continue;
            switch (kind) {
                case COLUMN -> {
                    c.x = cx;
                    c.y = cy;
                    cy += c.height + gap;
                }
                case ROW -> {
                    c.x = cx;
                    c.y = cy + Math.max(0, (ih - c.height) / 2);
                    cx += c.width + gap;
                }
                case GRID -> {
                    c.x = ix + (k % cols) * (cellW + gap);
                    c.y = cy + (k / cols) * (cellH + gap);
                    k++;
                }
            }
            if (c instanceof TesseraPanel p) p.layout();
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my) {
        if (!visible) return;
        // An open overlay is modal, so nothing below it shows hover.
        if (TesseraOverlays.active()) mx = my = Integer.MIN_VALUE;
        if (bg != 0) g.fill(x, y, x + width, y + height, bg);
        if (borderW > 0) frame(g, x, y, width, height, borderW, borderColor);
        boolean clip = maxScroll() > 0;
        int top = y + borderW, bottom = y + height - borderW;
        if (clip) g.enableScissor(x + borderW, top, x + width - borderW, bottom);
        for (TesseraElement c : children) {
            if (c.visible && (!clip || (c.y + c.height > top && c.y < bottom))) c.render(g, mx, my);
        }
        if (clip) {
            g.disableScissor();
            // Scroll bar along the right edge, inside the border.
            int trackH = bottom - top;
            int barH = Math.max(8, trackH * trackH / (contentH + 2 * pad));
            int barY = top + (trackH - barH) * scroll / maxScroll();
            g.fill(x + width - borderW - 2, barY, x + width - borderW, barY + barH, 0x80FFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (TesseraOverlays.active()) return TesseraOverlays.mouseClicked(mx, my, btn);
        if (!visible) return false;
        // A click anywhere but on the focused widget takes its focus away.
        TesseraWidget f = TesseraFocusManager.focused();
        if (f != null && !f.isHovered((int) mx, (int) my)) TesseraFocusManager.clear();
        // Children scrolled out of view cannot be clicked.
        if (maxScroll() > 0 && !isHovered((int) mx, (int) my)) return false;
        for (int i = children.size() - 1; i >= 0; i--) {
            TesseraElement c = children.get(i);
            if (c.visible && c.mouseClicked(mx, my, btn)) return true;
        }
        return false;
    }

    /** dy is the wheel amount, positive for up. The innermost scrollable panel under the mouse takes it. */
    public boolean mouseScrolled(double mx, double my, double dy) {
        if (TesseraOverlays.active()) return true;
        if (!isHovered((int) mx, (int) my)) return false;
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i) instanceof TesseraPanel p && p.visible && p.mouseScrolled(mx, my, dy)) return true;
        }
        int next = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(dy * SCROLL_STEP)));
        if (next == scroll) return false;
        scroll = next;
        layout();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (TesseraOverlays.active()) return TesseraOverlays.keyPressed(key, scan, mods);
        for (TesseraElement c : children) {
            if (c.visible && c instanceof TesseraWidget w && w.keyPressed(key, scan, mods)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (TesseraOverlays.active()) return true;
        for (TesseraElement e : children) {
            if (e.visible && e instanceof TesseraWidget w && w.charTyped(c, mods)) return true;
        }
        return false;
    }

    /** A one-line tooltip near the mouse, kept on screen and drawn above items. */
    public static void renderTooltipBox(GuiGraphics g, String text, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        int w = font.width(text) + 8, h = 14;
        int sw = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int tx = mx + 10 + w > sw ? Math.max(0, mx - 6 - w) : mx + 10;
        int ty = Math.max(0, my - h - 2);
        g.pose().pushPose();
        g.pose().translate(0f, 0f, 400f);
        g.fill(tx, ty, tx + w, ty + h, 0xF0140F0A);
        frame(g, tx, ty, w, h, 1, 0xFFA0642C);
        g.drawString(font, text, tx + 4, ty + 3, 0xFFF3E7D3, false);
        g.pose().popPose();
    }

    /** A border of width bw drawn inside the rectangle. */
    static void frame(GuiGraphics g, int x, int y, int w, int h, int bw, int color) {
        g.fill(x, y, x + w, y + bw, color);
        g.fill(x, y + h - bw, x + w, y + h, color);
        g.fill(x, y + bw, x + bw, y + h - bw, color);
        g.fill(x + w - bw, y + bw, x + w, y + h - bw, color);
    }
}
