package com.lorrovia.myorderliness.lib.TesseraUI;

/** The one widget with keyboard focus, shared by all Tessera screens (only one screen is open at a time). */
public final class TesseraFocusManager {
    private static TesseraWidget focused;

    private TesseraFocusManager() {
    }

    public static TesseraWidget focused() {
        return focused;
    }

    static void focus(TesseraWidget widget) {
        focused = widget;
    }

    public static void clear() {
        focused = null;
    }
}
