// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        // Text goes in as given; the real box first strips characters chat disallows, such as the
        // section sign, which charTyped also lets through here.
        String next = value.substring(0, start) + text + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = start + text.length();
        onValueChange(value);
    }

    private void deleteBack() {
        if (cursorPos != highlightPos) {
            insertText("");
        } else if (cursorPos > 0) {
            String next = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
            if (!filter.test(next)) return;
            value = next;
            cursorPos = highlightPos = cursorPos - 1;
            onValueChange(value);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        cursorPos = Math.min(cursorPos, value.length());
        highlightPos = Math.min(highlightPos, value.length());
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.clamp(position, 0, value.length());
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The cursor stays where it was; the real box moves it to the clicked character.
        setFocused(true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean over = super.mouseClicked(mouseX, mouseY, button);
        if (!over) setFocused(false);
        return over;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!active || !isFocused() || codePoint < ' ' || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !isFocused()) return false;
        // Only backspace, left, right, home and end are handled, with no shift selection, delete
        // key or clipboard shortcuts, which the real box supports.
        switch (keyCode) {
            case 259 -> deleteBack();
            case 263 -> cursorPos = highlightPos = Math.max(0, cursorPos - 1);
            case 262 -> cursorPos = highlightPos = Math.min(value.length(), cursorPos + 1);
            case 268 -> cursorPos = highlightPos = 0;
            case 269 -> cursorPos = highlightPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }
}
