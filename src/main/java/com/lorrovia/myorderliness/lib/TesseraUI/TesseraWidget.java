package com.lorrovia.myorderliness.lib.TesseraUI;

/** An element that can hold keyboard focus (see {@link TesseraFocusManager}) and take keys and characters. */
public abstract class TesseraWidget extends TesseraElement {
    protected TesseraWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public boolean isFocused() {
        return TesseraFocusManager.focused() == this;
    }

    public boolean keyPressed(int key, int scan, int mods) {
        return false;
    }

    public boolean charTyped(char c, int mods) {
        return false;
    }
}
