// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    public static final float RAD_TO_DEG = (float) (180 / Math.PI);

    /**
     * These are exact Math.sin and Math.cos results, while the game's Mth reads both from a
     * precomputed sine table, so values can differ slightly from in-game ones.
     */
    public static float sin(double v) { return (float) Math.sin(v); }

    public static float cos(double v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static int wrapDegrees(int deg) { int d = deg % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }

    public static float wrapDegrees(float deg) { float d = deg % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }

    public static double wrapDegrees(double deg) { double d = deg % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }

    public static float approach(float from, float to, float step) { step = Math.abs(step); return from < to ? clamp(from + step, from, to) : clamp(from - step, to, from); }

    public static float approachDegrees(float from, float to, float step) { return approach(from, from + degreesDifference(from, to), step); }

    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
}
