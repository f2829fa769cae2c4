/*
 * Keeps the set of held movement keys, fed by press and release events or by synchronize() against
 * the live key state, and turns it into axis values of -1, 0 or 1. Six directions are tracked,
 * with both shift keys sharing the down direction. A direction is boosted when pressed again
 * within 300 ms of its previous press, and the boost lasts until the direction is released.
 */
package com.lorrovia.myorderliness.rts.client;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntPredicate;

import org.lwjgl.glfw.GLFW;

/**
 * Camera flight derived directly from physical key events, with a speed boost
 * started by double-tapping a direction.
 */
public final class RtsFlightInput {
    private static final long DOUBLE_TAP_NANOS = 300_000_000L;

    /** W, S, A, D, SPACE, LEFT SHIFT, RIGHT SHIFT. */
    private static final int[] KEYS = {
            GLFW.GLFW_KEY_W,
            GLFW.GLFW_KEY_S,
            GLFW.GLFW_KEY_A,
            GLFW.GLFW_KEY_D,
            GLFW.GLFW_KEY_SPACE,
            GLFW.GLFW_KEY_LEFT_SHIFT,
            GLFW.GLFW_KEY_RIGHT_SHIFT
    };

    private final Set<Integer> held = new HashSet<>();
    /**
     * Per direction: nanoTime of the last press, whether a press was recorded since clear(), and
     * whether the boost is on.
     */
    private final long[] lastPress = new long[6];
    private final boolean[] tapped = new boolean[6];
    private final boolean[] boosted = new boolean[6];

    private static int direction(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_W -> 0;
            case GLFW.GLFW_KEY_S -> 1;
            case GLFW.GLFW_KEY_A -> 2;
            case GLFW.GLFW_KEY_D -> 3;
            case GLFW.GLFW_KEY_SPACE -> 4;
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> 5;
            default -> -1;
        };
    }

    private boolean active(int direction) {
        return switch (direction) {
            case 0 -> held.contains(GLFW.GLFW_KEY_W);
            case 1 -> held.contains(GLFW.GLFW_KEY_S);
            case 2 -> held.contains(GLFW.GLFW_KEY_A);
            case 3 -> held.contains(GLFW.GLFW_KEY_D);
            case 4 -> held.contains(GLFW.GLFW_KEY_SPACE);
            case 5 -> held.contains(GLFW.GLFW_KEY_LEFT_SHIFT)
                    || held.contains(GLFW.GLFW_KEY_RIGHT_SHIFT);
            default -> false;
        };
    }

    public void press(int key, long now) {
        var direction = direction(key);
        // Unmapped keys and repeats of a key already held are ignored.
        if (direction < 0 || held.contains(key)) return;

        var alreadyHeld = active(direction);
        held.add(key);
        // Pressing the second shift while the first is held neither restarts the timer nor changes
        // the boost.
        if (alreadyHeld) return;

        var elapsed = now - lastPress[direction];
        // W pressed at 0 ms, released, then pressed at 250 ms gives elapsed 250 ms, within 300 ms,
        // so W is boosted; a negative elapsed never boosts.
        boosted[direction] = tapped[direction] && elapsed >= 0 && elapsed <= DOUBLE_TAP_NANOS;
        lastPress[direction] = now;
        tapped[direction] = true;
    }

    public void release(int key) {
        var direction = direction(key);
        // The boost ends only when the last key of that direction is released.
        if (direction < 0 || !held.remove(key) || active(direction)) return;

        boosted[direction] = false;
    }

    /** Brings the held keys in line with the actual key state. */
    public void synchronize(IntPredicate down, long now) {
        // Releases run before presses, so a key seen down but not held counts as a fresh press and
        // can start a boost.
        for (var key : KEYS) {
            if (!down.test(key)) release(key);
        }
        for (var key : KEYS) {
            if (down.test(key)) press(key, now);
        }
    }

    public double forward() {
        // Opposite keys cancel, so W and S together give 0.
        return (active(0) ? 1 : 0) - (active(1) ? 1 : 0);
    }

    public double right() {
        return (active(3) ? 1 : 0) - (active(2) ? 1 : 0);
    }

    public double vertical() {
        return (active(4) ? 1 : 0) - (active(5) ? 1 : 0);
    }

    /**
     * Triple speed while a boosted direction is held and its opposite
     * direction is not.
     */
    public double speedMultiplier() {
        for (var direction = 0; direction < boosted.length; direction++) {
            // direction ^ 1 pairs 0 with 1, 2 with 3 and 4 with 5, the opposite directions.
            if (boosted[direction] && active(direction) && !active(direction ^ 1)) {
                return 3.0;
            }
        }
        return 1.0;
    }

    public void clear() {
        held.clear();
        // lastPress is kept, but with tapped cleared the next press cannot boost.
        Arrays.fill(tapped, false);
        Arrays.fill(boosted, false);
    }
}
