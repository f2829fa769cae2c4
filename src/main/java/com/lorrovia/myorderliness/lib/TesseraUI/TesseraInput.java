/*
 * A single-line editable text field. Text, caret and selection anchor live in a TesseraInputState
 * that callers may share, so rebuilding the widget tree keeps the edit; current() clamps the caret
 * and anchor to the text before each use. Rendering scrolls horizontally to keep the caret in
 * view, draws the selection and a blinking caret, and scales glyphs by fontSize / 8. Keys and
 * typed characters act only while this widget holds focus in TesseraFocusManager, and every edit
 * goes through replaceSelection, which enforces maxLength and reports onChange.
 */
package com.lorrovia.myorderliness.lib.TesseraUI;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field. Its text and caret live in a {@link TesseraInputState}, so a rebuilt input
 * given the same state shows the same text; a rebuilt input with the focused input's id takes the focus.
 */
public class TesseraInput extends TesseraWidget {
    private TesseraInputState state = new TesseraInputState();
    private String inputId;
    private int maxLength = 32;
    private int padX = 2, padY = 2;
    private Font font;
    private float fontSize = 8f;
    private String placeholder = "";
    private Consumer<String> onChange;
    private Consumer<String> onSubmit;

    public TesseraInput(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public TesseraInput state(TesseraInputState state) {
        this.state = state;
        return this;
    }

    public TesseraInput inputId(String id) {
        this.inputId = id;
        // When the focused widget is another input with the same id, focus moves here, so focus
        // survives replacing the old instance with a new one.
        if (id != null && TesseraFocusManager.focused() instanceof TesseraInput f && f != this && id.equals(f.inputId)) {
            TesseraFocusManager.focus(this);
        }
        return this;
    }

    public TesseraInput maxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public TesseraInput padding(int x, int y) {
        this.padX = x;
        this.padY = y;
        return this;
    }

    /** font may be null for the game font; size is the glyph height in pixels (8 = vanilla). */
    public TesseraInput font(Font font, float size) {
        this.font = font;
        this.fontSize = size;
        return this;
    }

    public TesseraInput placeholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder;
        return this;
    }

    /** Called with the new text after each edit by the player. */
    public TesseraInput onChange(Consumer<String> onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Called with the text when Enter is pressed. */
    TesseraInput onSubmit(Consumer<String> onSubmit) {
        this.onSubmit = onSubmit;
        return this;
    }

    /** Replaces the text (caret to the end) without calling onChange. */
    public TesseraInput text(String text) {
        state.text = text == null ? "" : text;
        // Caret and anchor both go to the end, which also clears any selection.
        state.cursor = state.selStart = state.text.length();
        return this;
    }

    private Font font() {
        return font != null ? font : Minecraft.getInstance().font;
    }

    private String current() {
        // The state can be written from outside, so text is normalised and indices clamped: a
        // cursor of 10 on a 4-character text becomes 4.
        if (state.text == null) state.text = "";
        int n = state.text.length();
        state.cursor = Math.max(0, Math.min(state.cursor, n));
        state.selStart = Math.max(0, Math.min(state.selStart, n));
        return state.text;
    }

    /** Index of the first character shown, so the caret stays inside the box. */
    private int scrollStart(String t, float s) {
        // room is the usable width in unscaled font pixels, e.g. width 84, padding 2 and size 16
        // give (84 - 4) / 2 = 40; start advances one character at a time until the text from start
        // to the caret fits.
        int room = (int) ((width - 2 * padX) / s), start = 0;
        while (start < state.cursor && font().width(t.substring(start, state.cursor)) > room) start++;
        return start;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my) {
        if (!visible) return;
        boolean focused = isFocused();
        g.fill(x, y, x + width, y + height, 0xFF0E0B08);
        TesseraPanel.frame(g, x, y, width, height, 1, focused ? 0xFFF0B27A : isHovered(mx, my) ? 0xFF7A5A3A : 0xFF4A3B28);
        Font f = font();
        float s = fontSize / 8f;
        // Vertically centres the scaled 8-pixel glyph row inside the padding, never placing it
        // above the top padding.
        float tx = x + padX, ty = y + padY + Math.max(0, (height - 2 * padY - 8 * s) / 2f);
        String t = current();
        // The placeholder shows only when the field is empty and unfocused; a focused empty field
        // shows the caret instead.
        if (t.isEmpty() && !focused) {
            TesseraLabel.drawText(g, f, TesseraLabel.fit(f, placeholder, (int) ((width - 2 * padX) / s)), tx, ty, s, 0xFF6A5A48);
            return;
        }
        int start = scrollStart(t, s);
        String shown = TesseraLabel.fit(f, t.substring(start), (int) ((width - 2 * padX) / s));
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0f);
        g.pose().scale(s, s, 1f);
        // Selection bounds, with the left end held at start, so a selection reaching left of the
        // visible part is drawn from the box edge.
        int a = Math.max(start, Math.min(state.cursor, state.selStart)), b = Math.max(state.cursor, state.selStart);
        if (focused && b > a) {
            // Drawn in the scaled pose, so positions are unscaled font widths measured from start;
            // it is drawn before the text so the text stays on top.
            g.fill(f.width(t.substring(start, a)), -1, f.width(t.substring(start, b)), 9, 0x805A8FD0);
        }
        g.drawString(f, shown, 0, 0, 0xFFF3E7D3, false);
        // The caret shows during alternating 500 ms periods.
        if (focused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cx = f.width(t.substring(start, state.cursor));
            g.fill(cx, -1, cx + 1, 9, 0xFFF3E7D3);
        }
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (btn != 0 || !isHovered((int) mx, (int) my)) return false;
        TesseraFocusManager.focus(this);
        String t = current();
        float s = fontSize / 8f;
        int start = scrollStart(t, s), i = start;
        // Click position in unscaled font pixels from the text start; the caret lands after every
        // character whose right edge lies at or left of it.
        float rel = (float) (mx - x - padX) / s;
        while (i < t.length() && font().width(t.substring(start, i + 1)) <= rel) i++;
        state.cursor = state.selStart = i;
        return true;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Control characters, DEL and the section sign (the game's formatting-code prefix) are
        // refused.
        if (!isFocused() || c < ' ' || c == 127 || c == '§') return false;
        replaceSelection(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!isFocused()) return false;
        String t = current();
        boolean shift = Screen.hasShiftDown();
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                // With no selection, Backspace selects the character before the caret and Delete
                // the one after, so the shared replace removes it; at either end of the text there
                // is nothing to remove, but the key is still consumed.
                if (state.cursor == state.selStart) {
                    int to = state.cursor + (key == GLFW.GLFW_KEY_DELETE ? 1 : -1);
                    if (to < 0 || to > t.length()) return true;
                    state.selStart = to;
                }
                replaceSelection("");
            }
            case GLFW.GLFW_KEY_LEFT -> moveTo(state.cursor - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveTo(state.cursor + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveTo(t.length(), shift);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter leaves the text as it is and only hands it to onSubmit, when one is set.
                if (onSubmit != null) onSubmit.accept(t);
            }
            default -> {
                // Unhandled keys return false so the parent panel can offer them to other widgets.
                return false;
            }
        }
        return true;
    }

    private void moveTo(int pos, boolean extend) {
        // Without extend, the selection collapses onto the caret; with Shift, the anchor stays and
        // the selection grows.
        state.cursor = Math.max(0, Math.min(pos, state.text.length()));
        if (!extend) state.selStart = state.cursor;
    }

    /** Puts s in place of the selection (or at the caret), within maxLength, then reports the change. */
    private void replaceSelection(String s) {
        String t = current();
        int a = Math.min(state.cursor, state.selStart), b = Math.max(state.cursor, state.selStart);
        // room is how many characters fit once the selection is removed: with maxLength 32, 30
        // characters and 2 selected, room is 4; typing into a full field with nothing selected
        // gives room 0.
        int room = maxLength - (t.length() - (b - a));
        if (s.length() > room) s = s.substring(0, Math.max(0, room));
        // Nothing to insert and nothing selected means no change, so onChange is not called; this
        // also drops typing into a full field.
        if (s.isEmpty() && a == b) return;
        state.text = t.substring(0, a) + s + t.substring(b);
        state.cursor = state.selStart = a + s.length();
        if (onChange != null) onChange.accept(state.text);
    }
}
