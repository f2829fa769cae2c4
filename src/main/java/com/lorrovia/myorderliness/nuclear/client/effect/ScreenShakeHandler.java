/*
 * Keeps one camera shake in static state. startShake begins a shake, clientTick counts it down
 * once per tick, computeShakeOffset turns it into yaw and pitch offsets that decay linearly, and
 * reset clears it.
 */
package com.lorrovia.myorderliness.nuclear.client.effect;

/**
 * Stores a short-lived, stronger-wins camera shake.
 */
public class ScreenShakeHandler {

    private static int shakeTicks = 0;
    private static int maxShakeTicks = 0;
    private static float shakeIntensity = 0f;

    public static void startShake(int duration, float intensity) {
        if (duration <= 0 || !Float.isFinite(intensity) || intensity <= 0f) return;
        // A new shake is ignored if it is weaker than the current shake's remaining strength. For
        // example, intensity 10 over 40 ticks with 20 ticks left gives 5, so a new 4 is dropped
        // and a new 6 replaces it.
        if (shakeTicks > 0 && intensity < shakeIntensity * shakeTicks / Math.max(1, maxShakeTicks)) return;
        maxShakeTicks = duration;
        shakeTicks = duration;
        shakeIntensity = intensity;
    }

    public static float[] computeShakeOffset(float partialTick) {
        if (shakeTicks <= 0) return new float[]{0f, 0f};
        // The remaining fraction is interpolated within the tick. For example, with max 40, 20
        // ticks left and partial 0.5, it is 19.5/40 ≈ 0.49.
        float remaining = ((float) (shakeTicks - 1) + partialTick) / (float) maxShakeTicks;
        float strength = shakeIntensity * remaining;
        // The seed changes every tick, so the oscillation phase jumps each tick. Pitch swings at
        // half the yaw amplitude.
        long seed = 31L * shakeTicks;
        float yaw = (float) (Math.sin(seed + partialTick * 25.0) * strength);
        float pitch = (float) (Math.cos(seed + 7L + partialTick * 20.0) * strength * 0.5);
        return new float[]{yaw, pitch};
    }

    public static void reset() {
        shakeTicks = 0;
        maxShakeTicks = 0;
        shakeIntensity = 0f;
    }

    /** Called once per client tick to age out the shake. */
    public static void clientTick() {
        if (shakeTicks > 0) shakeTicks--;
    }

}
