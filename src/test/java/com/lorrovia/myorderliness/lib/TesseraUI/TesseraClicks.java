package com.lorrovia.myorderliness.lib.TesseraUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Finds TesseraUI elements on an open screen and clicks them through the screen's own input handler. */
public final class TesseraClicks {
    private TesseraClicks() {
    }

    private static Object read(Object target, Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void collect(TesseraElement e, List<TesseraElement> out) {
        out.add(e);
        if (e instanceof TesseraPanel p) for (TesseraElement c : (List<TesseraElement>) read(p, TesseraPanel.class, "children")) collect(c, out);
    }

    private static List<TesseraElement> all(TesseraScreen screen) {
        List<TesseraElement> out = new ArrayList<>();
        collect(screen.tesseraRoot(), out);
        return out;
    }

    /** The button whose label is this text (untranslated labels read as their lang key). */
    public static TesseraElement button(TesseraScreen screen, String label) {
        return all(screen).stream().filter(e -> e instanceof TesseraButton b && label.equals(read(b, TesseraButton.class, "label")))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
    }

    /** The element of this class (simple name) whose field holds the value, e.g. ("AmmoSlot", "ammoId", id). */
    public static TesseraElement element(TesseraScreen screen, String type, String field, Object value) {
        return all(screen).stream().filter(e -> e.getClass().getSimpleName().equals(type) && Objects.equals(value, read(e, e.getClass(), field)))
                .findFirst().orElseThrow(() -> new AssertionError("no " + type + " with " + field + " = " + value));
    }

    /** The first element of this class (simple name). */
    public static TesseraElement element(TesseraScreen screen, String type) {
        return all(screen).stream().filter(e -> e.getClass().getSimpleName().equals(type)).findFirst().orElseThrow();
    }

    /** A private field of a screen or element, e.g. the counts a screen shows. */
    public static Object field(Object target, String name) {
        return read(target, target.getClass(), name);
    }

    public static boolean click(TesseraScreen screen, TesseraElement e, int button) {
        return screen.mouseClicked(e.x + e.width / 2.0, e.y + e.height / 2.0, button);
    }

    /** Clicks an inventory slot (0-35) of the open inventory picker. */
    public static void pick(TesseraScreen screen, int slot) {
        @SuppressWarnings("unchecked")
        List<TesseraWidget> open = (List<TesseraWidget>) read(null, TesseraOverlays.class, "OPEN");
        TesseraWidget picker = open.get(open.size() - 1);
        try {
            Method sx = picker.getClass().getDeclaredMethod("slotX", int.class), sy = picker.getClass().getDeclaredMethod("slotY", int.class);
            sx.setAccessible(true);
            sy.setAccessible(true);
            screen.mouseClicked((int) sx.invoke(picker, slot) + 9, (int) sy.invoke(picker, slot) + 9, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
