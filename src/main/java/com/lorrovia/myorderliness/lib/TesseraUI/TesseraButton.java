/*
 * A clickable element drawn as a filled rectangle with a one-pixel frame and a centred label, cut
 * with an ellipsis to fit. Settings are applied through chained setters. A button without a click
 * handler draws dimmed text, never shows hover and ignores clicks, which gives it a disabled look.
 */
package com.lorrovia.myorderliness.lib.TesseraUI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** A flat button with a centred label; a left click inside runs its handler. */
public class TesseraButton extends TesseraElement {
    private static final int BORDER = 0xFF4A3B28;
    private static final int BORDER_HOVER = 0xFFA0642C;
    private static final int TEXT = 0xFFF3E7D3;
    private static final int TEXT_OFF = 0xFF7A6A55;

    private String label = "";
    private Runnable onClick;
    private int bg = 0xFF2A2118;
    /**
     * Null means hovering uses brighten(bg).
     */
    private Integer hoverBg;

    public TesseraButton(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public TesseraButton label(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    public TesseraButton onClick(Runnable onClick) {
        this.onClick = onClick;
        return this;
    }

    public TesseraButton bgColor(int color) {
        this.bg = color;
        return this;
    }

    /** Without it, hovering brightens bgColor. */
    public TesseraButton hoverBgColor(int color) {
        this.hoverBg = color;
        return this;
    }

    @Override
    public boolean hasClickHandler() {
        return onClick != null;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my) {
        if (!visible) return;
        // The hover highlight applies only to buttons that have a handler.
        boolean hot = hasClickHandler() && isHovered(mx, my);
        g.fill(x, y, x + width, y + height, hot ? (hoverBg != null ? hoverBg : brighten(bg)) : bg);
        TesseraPanel.frame(g, x, y, width, height, 1, hot ? BORDER_HOVER : BORDER);
        Font font = Minecraft.getInstance().font;
        // Four pixels narrower than the button, leaving a two-pixel margin on each side for the
        // frame.
        String text = TesseraLabel.fit(font, label, width - 4);
        // (height - 8) / 2 centres the 8-pixel glyph row; in a 20-pixel button the text starts 6
        // pixels down.
        g.drawString(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2,
                hasClickHandler() ? TEXT : TEXT_OFF, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Only the left button (0) counts, and only inside the bounds.
        if (btn != 0 || onClick == null || !isHovered((int) mx, (int) my)) return false;
        onClick.run();
        return true;
    }

    private static int brighten(int argb) {
        // Each colour channel rises by 32 and is capped at 255, with alpha kept: 0xFF2A2118
        // becomes 0xFF4A4138.
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 0x20);
        int gr = Math.min(255, ((argb >> 8) & 0xFF) + 0x20);
        int b = Math.min(255, (argb & 0xFF) + 0x20);
        return (argb & 0xFF000000) | r << 16 | gr << 8 | b;
    }
}
