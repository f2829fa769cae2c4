/*
 * Every function maps its inputs straight to an angle in degrees and keeps no state, so renderers
 * can call them each frame.
 */
package com.lorrovia.myorderliness.b2;

/** Pure geometry and timing for the bomber's animated parts. */
public final class B2Kinematics {
    public static final double HALF_SPAN = 25.256998125D;
    public static final double PIVOT_HEIGHT = 3.5297626473D;

    private B2Kinematics() {
    }

    public static float smooth(float start, float end, float value) {
        // Smoothstep, 3t^2-2t^3 on the clamped fraction; smooth(0,1,.5)=.25*2=.5, and values
        // outside start..end return 0 or 1.
        float t = Math.clamp((value - start) / (end - start), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** Smoothly interpolates the bay door keyframes for a progress between zero and one. */
    public static float bayDegrees(float progress) {
        float[] times = { 0F, .10F, .25F, .50F, .75F, .88F, 1F };
        float[] angles = { 0F, 1.08F, 11.7F, 54F, 84.6F, 92.25F, 90F };
        progress = Math.clamp(progress, 0F, 1F);
        // Finds the first keyframe at or after progress and eases between it and the previous one;
        // progress .375 gives t=.5, so 11.7+(54-11.7)*.5=32.85 degrees. The 92.25 key at .88 makes
        // the door pass 90 before settling back.
        for (int i = 1; i < times.length; i++) {
            if (progress <= times[i]) {
                float t = smooth(times[i - 1], times[i], progress);
                return angles[i - 1] + (angles[i] - angles[i - 1]) * t;
            }
        }
        // Fallback when no segment matched.
        return 90F;
    }

    public static float gearDegrees(String group, float progress) {
        // The timing windows stage retraction: legs swing over roughly .10 to .82, bogies tilt
        // over .30 to .76, and doors close last over .84 to 1. Side names pick the sign; a bogie
        // with neither side name gets -17, and unknown groups get 0.
        if (group.startsWith("gear_door_")) {
            return (group.endsWith("right") ? -85 : 85) * smooth(.84F, 1F, progress);
        }
        if (group.endsWith("_bogie")) {
            return (group.contains("left") ? -22 : group.contains("right") ? 22 : -17)
                * smooth(.30F, .76F, progress);
        }
        if (group.equals("gear_nose")) return 95F * smooth(.10F, .82F, progress);
        if (group.equals("gear_left")) return 112F * smooth(.12F, .82F, progress);
        if (group.equals("gear_right")) return -112F * smooth(.12F, .82F, progress);
        return 0F;
    }

    /** Elevon deflection; tip segments also split apart for yaw and braking drag. */
    public static float surfaceDegrees(String group, float left, float right, float yaw, float brake) {
        if (!group.startsWith("elevon_")) return 0F;
        float angle = group.contains("_left_") ? left : right;
        if (group.contains("_tip_")) {
            // Tips on the side opposite the yaw sign spread open, adding brake; for a left upper
            // tip with left=10, yaw=-5 and brake=4, drag=5*.32+4=5.6 and the angle is
            // 4.5+5.6=10.1.
            float drag = Math.max(0F, group.contains("_left_") ? -yaw : yaw) * .32F + brake;
            angle = angle * .45F + (group.endsWith("_upper") ? drag : -drag);
        }
        return Math.clamp(angle, -32F, 32F);
    }
}
