package com.lorrovia.myorderliness.lib.TesseraUI;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A line (or with wrap, lines) of text in a fixed box. fontSize is the glyph height in pixels; 8 is the vanilla size. */
public class TesseraLabel extends TesseraElement {
    private String text;
    private int color = 0xFFFFFFFF;
    private float fontSize = 8f;
    private boolean clip;
    private boolean wrap;
    private String align = "left";

    public TesseraLabel(int x, int y, int width, int height, String text) {
        super(x, y, width, height);
        this.text = text == null ? "" : text;
    }

    public TesseraLabel text(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public TesseraLabel color(int color) {
        this.color = color;
        return this;
    }

    public TesseraLabel fontSize(float size) {
        this.fontSize = size;
        return this;
    }

    /** Cuts text that does not fit the width with an ellipsis, and drops wrapped lines below the box. */
    public TesseraLabel clipOverflow(boolean clip) {
        this.clip = clip;
        return this;
    }

    /** "left", "center" or "right". */
    public TesseraLabel textAlign(String align) {
        this.align = align;
        return this;
    }

    public TesseraLabel wrap(boolean wrap) {
        this.wrap = wrap;
        return this;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my) {
        if (!visible || text.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        float s = fontSize / 8f;
        int room = (int) (width / s);
        if (!wrap) {
            String line = clip ? fit(font, text, room) : text;
            drawText(g, font, line, alignX(font.width(line) * s), y + (height - 8 * s) / 2f, s, color);
            return;
        }
        List<FormattedCharSequence> lines = font.split(Component.literal(text), room);
        float lh = font.lineHeight * s;
        for (int i = 0; i < lines.size(); i++) {
            if (clip && (i + 1) * lh > height + 1) break;
            FormattedCharSequence line = lines.get(i);
            g.pose().pushPose();
            g.pose().translate(alignX(font.width(line) * s), y + i * lh, 0f);
            g.pose().scale(s, s, 1f);
            g.drawString(font, line, 0, 0, color, false);
            g.pose().popPose();
        }
    }

    private float alignX(float textWidth) {
        return switch (align) {
            case "right" -> x + width - textWidth;
            case "center" -> x + (width - textWidth) / 2f;
            default -> x;
        };
    }

    /** Draws text at (x, y) scaled by s, without shadow. */
    static void drawText(GuiGraphics g, Font font, String text, float x, float y, float s, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(s, s, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /** The text cut to at most maxWidth unscaled pixels, ending in "…" when cut. */
    static String fit(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + "…") > maxWidth) end--;
        return end == 0 ? "" : text.substring(0, end) + "…";
    }
}
