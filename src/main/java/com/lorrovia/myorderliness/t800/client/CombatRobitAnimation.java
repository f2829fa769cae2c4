/*
 * Builds procedural joint-angle poses for a fifteen-part rig from a deployment value between 0 and
 * 1, gait state and head angles. Locomotion turns per-tick travel into eased blends and a stride
 * phase. Its sample output feeds the main sample method, which unfolds the body by deployment and
 * then layers a two-leg gait on top. Each leg mixes keyframe walk curves with a two-link IK run.
 * The attack, kick and swim methods then overlay or remap that Pose: the overlays write into its
 * arrays in place, while swim returns a new Pose.
 */
package com.lorrovia.myorderliness.t800.client;

import net.minecraft.util.Mth;

/**
 * Procedural poses for the combat robit's deployment, gait and attacks.
 * Angles are in degrees, indexed by the part constants below.
 */
public final class CombatRobitAnimation {
    public static final int HIPS = 0;
    public static final int BODY = 1;
    public static final int HEAD = 2;
    public static final int THIGH_L = 3;
    public static final int SHIN_L = 4;
    public static final int FOOT_L = 5;
    public static final int UPPER_L = 6;
    public static final int FORE_L = 7;
    public static final int HAND_L = 8;
    public static final int THIGH_R = 9;
    public static final int SHIN_R = 10;
    public static final int FOOT_R = 11;
    public static final int UPPER_R = 12;
    public static final int FORE_R = 13;
    public static final int HAND_R = 14;

    /**
     * x, y and z hold per-part angles. lift and floorBlend both come from the sprint-times-walk
     * product, and swim drives them toward -1.14 and 1.
     */
    public record Pose(float scale, float lift,
                       float[] x, float[] y, float[] z, float floorBlend) {}

    /** Entity-independent locomotion sample. */
    public record Motion(float stride, float amount, float sprint,
                         float airborne) {}

    /** Keyframe times and joint angles (degrees) over one gait cycle. */
    private static final float[] TIMES = {0f, .25f, .58f, .75f, .9f, 1f};
    /**
     * Each key array pairs with TIMES and has equal first and last values, so the cycle closes
     * without a jump.
     */
    private static final float[] WALK_THIGH = {-23, 1, 25, 8, -19, -23};
    private static final float[] RUN_THIGH = {-53, -12, 37, 12, -43, -53};
    private static final float[] WALK_KNEE = {5, 8, 13, 43, 28, 5};
    private static final float[] RUN_KNEE = {38, 12, 27, 110, 80, 38};
    private static final float[] WALK_TOE = {0, -3, 24, -20, -10, 0};
    private static final float[] RUN_TOE = {-12, 0, 34, -32, -18, -12};
    /** Blocks of travel per full gait cycle. */
    private static final float WALK_BLOCKS_PER_CYCLE = 2.05f;
    private static final float RUN_BLOCKS_PER_CYCLE = 6.4f;
    public static final float RUN_STRIDE = 6.4f;
    public static final float MAX_CYCLES_PER_TICK = 0.09f;

    /** Gait cycles per tick for the given travel per tick. */
    public static float cadence(final float blocksPerTick, final float sprint) {
        // Example: walking at 0.1 blocks per tick gives 0.1 / 2.05 ≈ 0.049 cycles per tick; 0.2
        // would give 0.098 and is capped at 0.09; negative travel yields 0.
        final float blocksPerCycle = Mth.lerp(
                sprint, WALK_BLOCKS_PER_CYCLE, RUN_BLOCKS_PER_CYCLE);
        return Math.min(MAX_CYCLES_PER_TICK,
                Math.max(0f, blocksPerTick) / blocksPerCycle);
    }

    /**
     * Gait state. Callers feed one travel sample per game tick; rendering
     * samples between the previous and current tick values.
     */
    public static final class Locomotion {
        /**
         * Stride phase in radians. Each value here has a previous copy so sample can interpolate
         * between ticks.
         */
        private float phase;
        private float previousPhase;
        private float amount;
        private float previousAmount;
        private float sprint;
        private float previousSprint;
        private float airborne;
        private float previousAirborne;

        /** Advance one tick; while offline the motion blends are cleared. */
        public void tick(final float blocksPerTick, final boolean sprinting,
                         final boolean grounded, final boolean online) {
            previousPhase = phase;
            previousAmount = amount;
            previousSprint = sprint;
            previousAirborne = airborne;
            // Going offline clears the blends and their previous copies, so nothing fades out.
            // Phase stays frozen, with previous equal to current.
            if (!online) {
                airborne = 0;
                sprint = 0;
                amount = 0;
                previousAirborne = 0;
                previousSprint = 0;
                previousAmount = 0;
                return;
            }
            // Non-finite travel, or a jump of two blocks or more in one tick, counts as standing
            // still.
            final float travel = Float.isFinite(blocksPerTick) && blocksPerTick < 2f
                    ? Math.max(0f, blocksPerTick)
                    : 0f;
            final float target = smooth(.006f, .025f, travel);
            amount = Mth.lerp(.35f, amount, target);
            // Sprint eases toward 1 when the flag is set and travel exceeds 0.015. Otherwise, fast
            // travel alone ramps it in between 0.10 and 0.19 blocks per tick.
            sprint = Mth.lerp(.25f, sprint,
                    sprinting && travel > .015f ? 1f : smooth(.10f, .19f, travel));
            airborne = Mth.lerp(.35f, airborne, grounded ? 0f : 1f);
            // Example: 0.1 blocks per tick at sprint 0 adds 0.049 × 2π ≈ 0.31 radians. Travel at
            // or below 0.008 leaves the phase still.
            if (travel > .008f) phase += cadence(travel, sprint) * (float) (2 * Math.PI);
            // Wrap after 256 full cycles.
            if (phase > 256 * (float) (2 * Math.PI)) {
                phase -= 256 * (float) (2 * Math.PI);
                // Shifting previousPhase by the same amount keeps the interpolated phase
                // continuous across the wrap.
                previousPhase -= 256 * (float) (2 * Math.PI);
            }
            if (amount < .001f) amount = 0f;
        }

        /** Sample one interpolated update frame between two logic ticks. */
        public Motion sample(final float partialTick) {
            return new Motion(
                    Mth.lerp(partialTick, previousPhase, phase),
                    Mth.lerp(partialTick, previousAmount, amount),
                    Mth.lerp(partialTick, previousSprint, sprint),
                    Mth.lerp(partialTick, previousAirborne, airborne));
        }
    }

    /** Sample on the ground, with sprint following the movement amount. */
    public static Pose sample(final float deployment, final float stride,
                              final float motion, final float headYaw,
                              final float headPitch, final float ageTicks) {
        // The clamped motion serves as both amount and sprint, so faster motion also means a more
        // running gait; airborne is fixed at 0.
        final float amount = Mth.clamp(motion, 0f, 1f);
        return sample(deployment, new Motion(stride, amount, amount, 0f),
                headYaw, headPitch, ageTicks);
    }

    /** Sample from locomotion state. */
    public static Pose sample(final float deployment, final Motion motion,
                              final float headYaw, final float headPitch,
                              final float ageTicks) {
        final float[] x = new float[15], y = new float[15], z = new float[15];
        // Each weight ramps from 0 to 1 over its own window of deployment, so the parts unfold in
        // sequence: thighs from 0.40, feet 0.43, shins and torso 0.46, arms 0.60, head 0.68, and
        // head tracking only from 0.90.
        final float lock = smooth(.40f, .66f, deployment);
        final float floor = smooth(.46f, .75f, deployment);
        final float ankleLock = smooth(.43f, .70f, deployment);
        final float torso = smooth(.46f, .81f, deployment);
        final float arm = smooth(.60f, .88f, deployment);
        final float head = smooth(.68f, .90f, deployment);
        final float faceLock = smooth(.90f, 1f, deployment);

        // At deployment 0 these give a folded pose (thighs 90, shins 180, feet 90, body and head
        // -90, forearms -180); at deployment 1 they all reach 0.
        x[THIGH_L] = x[THIGH_R] = 90 * (1 - lock);
        x[SHIN_L] = x[SHIN_R] = 180 * (1 - floor);
        x[FOOT_L] = x[FOOT_R] = 90 * (1 - ankleLock);
        x[BODY] = -90 * (1 - torso);
        x[HEAD] = -90 * (1 - head)
                + Mth.clamp(headPitch, -25, 30) * faceLock;
        x[FORE_L] = x[FORE_R] = -180 * (1 - arm);

        // A pulse weight reaches 1 at its peak and is 0 outside its window, so the squat, reach
        // and the arm and hand flourishes appear only during deployment.
        final float squat = pulse(.43f, .55f, .77f, deployment);
        final float reach = pulse(.52f, .68f, .90f, deployment);
        y[THIGH_L] = -12 * squat;
        y[THIGH_R] = 12 * squat;
        y[SHIN_L] = 25 * squat;
        y[SHIN_R] = -25 * squat;
        z[UPPER_L] = -30 * reach;
        z[UPPER_R] = 30 * reach;
        x[UPPER_L] = x[UPPER_R] = -24 * pulse(.66f, .79f, .94f, deployment);
        y[UPPER_L] = -45 * reach;
        y[UPPER_R] = 45 * reach;
        y[FORE_L] = -90 * pulse(.62f, .75f, .92f, deployment);
        y[FORE_R] = -y[FORE_L];
        x[HAND_L] = x[HAND_R] =
                -18 * pulse(.67f, .79f, .93f, deployment);

        y[HEAD] = 22 * pulse(.75f, .82f, .94f, deployment)
                + Mth.clamp(headYaw, -50, 50) * faceLock;

        final float settle = pulse(.90f, .94f, .99f, deployment);
        x[BODY] += 3 * settle;
        x[SHIN_L] += 2 * settle;
        x[SHIN_R] += 2 * settle;

        // The gait applies only from 0.85 deployment; stand also gates the idle head bob.
        final float stand = smooth(.85f, 1f, deployment);
        final float sprint = Mth.clamp(motion.sprint, 0, 1);
        final float amount = Mth.clamp(motion.amount, 0, 1) * stand;
        final float airborne = Mth.clamp(motion.airborne, 0, 1);
        final float walk = amount * (1 - airborne);
        // Phase advances only from travel; sampling it does not consume time.
        final float phase = motion.stride / (float) (2 * Math.PI);
        // Stride is converted to cycles, and the two legs run half a cycle apart.
        leg(phase, THIGH_L, SHIN_L, FOOT_L, UPPER_L, FORE_L, HAND_L,
                sprint, walk, x);
        leg(phase + .5f, THIGH_R, SHIN_R, FOOT_R, UPPER_R, FORE_R, HAND_R,
                sprint, walk, x);
        final float swing = Mth.sin(motion.stride);
        x[BODY] += Mth.lerp(sprint, 3f, 10f) * walk;
        // sin(stride) sways the hips and body in opposite directions, scaled by walk.
        y[HIPS] += swing * 3f * walk;
        y[BODY] -= swing * Mth.lerp(sprint, 5f, 7f) * walk;
        z[HIPS] += swing * Mth.lerp(sprint, 1.5f, .4f) * walk;
        z[BODY] -= swing * Mth.lerp(sprint, 1.0f, 1.2f) * walk;
        // Arm spread uses amount rather than walk, so it persists while airborne.
        z[UPPER_L] += Mth.lerp(sprint, 3f, 7f) * amount;
        z[UPPER_R] -= Mth.lerp(sprint, 3f, 7f) * amount;
        x[HEAD] -= Mth.lerp(sprint, 2f, 8f) * walk;
        x[HEAD] += Mth.sin(ageTicks * .06f) * .7f * (1 - amount) * stand;
        // In the air the legs tuck and the forearms lift, scaled by amount, so falling in place
        // keeps the standing pose.
        x[THIGH_L] -= 18 * airborne * amount;
        x[THIGH_R] -= 10 * airborne * amount;
        x[SHIN_L] += 32 * airborne * amount;
        x[SHIN_R] += 24 * airborne * amount;
        x[FORE_L] -= 35 * airborne * amount;
        x[FORE_R] -= 35 * airborne * amount;
        // The lift bobs with running height only as far as sprint and walk are both present;
        // floorBlend uses the same product.
        return new Pose(1, runningHeight(phase) * sprint * walk, x, y, z,
                sprint * walk);
    }

    private static void leg(final float rawPhase, final int hip, final int knee,
                            final int ankle, final int upper, final int fore,
                            final int hand, final float sprint,
                            final float walk, final float[] x) {
        // Phase is wrapped to [0, 1). The first 42 percent of it is stance and the rest is swing.
        final float phase = rawPhase - (float) Math.floor(rawPhase);
        final float duty = .42f;
        final float footX;
        final float footY;
        final float runToe;
        if (phase < duty) {
            final float stance = phase / duty;
            // In stance the foot slides linearly along the ground, from 0.46 ahead of the hip to
            // 0.52 behind it.
            footX = Mth.lerp(stance, .46f, -.52f);
            footY = 0;
            runToe = 0;
        } else {
            final float swing = (phase - duty) / (1 - duty);
            final float start = -.52f;
            final float end = .46f;
            // Both end slopes equal the stance speed (-0.98 per 0.42 of cycle) rescaled to the
            // swing's 0.58 span. The foot therefore leaves and lands with the horizontal speed it
            // had in stance.
            final float startSlope = -.98f / duty * (1 - duty);
            final float endSlope = -.98f / duty * (1 - duty);
            final float swing2 = swing * swing;
            final float swing3 = swing2 * swing;
            footX = (2 * swing3 - 3 * swing2 + 1) * start
                    + (swing3 - 2 * swing2 + swing) * startSlope
                    + (-2 * swing3 + 3 * swing2) * end
                    + (swing3 - swing2) * endSlope;
            final float crest = Mth.sin(swing * (float) Math.PI);
            footY = .34f * crest * crest;
            runToe = -12 * crest;
        }

        // Two-link inverse kinematics for the running foot target.
        final float thigh = .7877959f;
        // The segment lengths sum to about the pelvis base height. With runningHeight near -0.11,
        // the leg stays bent even at full reach.
        final float shin = .63855124f;
        final float pelvisY = 1.4263471f + runningHeight(rawPhase);
        final float localY = pelvisY - footY;
        // Law of cosines for the knee, clamped so acos stays defined when the target is out of
        // reach. Example: at phase 0, footX is 0.46 and localY ≈ 1.328, giving a cosine of about
        // 0.942 and a knee of about 20 degrees.
        final float knee2 = (float) Math.acos(Mth.clamp(
                (localY * localY + footX * footX - thigh * thigh - shin * shin)
                        / (2 * thigh * shin), -.9999f, .9999f));
        // The hip angle is the direction to the foot, less the angle the bent knee opens between
        // the thigh and that direction.
        final float runHip = (float) Math.atan2(-footX, localY)
                - (float) Math.atan2(
                shin * Math.sin(knee2), thigh + shin * Math.cos(knee2));
        final float runKnee = knee2;
        final float h = Mth.lerp(sprint, curve(phase, WALK_THIGH),
                runHip * (180 / (float) Math.PI));
        final float k = Mth.lerp(sprint, curve(phase, WALK_KNEE),
                runKnee * (180 / (float) Math.PI));
        final float walkFoot = curve(phase, WALK_TOE);
        final float runFoot = Mth.lerp(sprint, walkFoot, runToe);
        x[hip] += h * walk;
        x[knee] += k * walk;
        x[ankle] += (runFoot - h - k) * walk;
        // Walking arms swing against the thigh at 65 percent of its angle; running arms follow a
        // 32-degree cosine of the phase.
        x[upper] += Mth.lerp(sprint, -h * .65f,
                32 * Mth.cos((float) (2 * Math.PI) * rawPhase)) * walk;
        // The further the upper arm is raised forward, the more the forearm bends, by up to 12
        // extra degrees walking or 24 running.
        final float springing = smooth(-5, 30, -x[upper]);
        x[fore] -= Mth.lerp(sprint,
                16 + springing * 12,
                72 + springing * 24) * walk;
        x[hand] += Mth.lerp(sprint, 3f, 9f) * walk;
    }

    private static float runningHeight(final float phase) {
        // Pelvis offset that sits near -0.11 and bobs by ±0.012 twice per cycle.
        return -.11f + .012f * Mth.cos(
                (float) (2 * Math.PI) * phase * 2);
    }

    private static float curve(final float raw, final float[] keys) {
        final float phase = raw - (float) Math.floor(raw);
        int segment = 0;
        while (segment < TIMES.length - 2 && phase > TIMES[segment + 1]) ++segment;
        final float delta = TIMES[segment + 1] - TIMES[segment];
        final float time = (phase - TIMES[segment]) / delta;
        final float time2 = time * time;
        final float time3 = time2 * time;
        final float startSlope = tangent(segment, keys) * delta;
        final float endSlope = tangent(segment + 1, keys) * delta;
        return (2 * time3 - 3 * time2 + 1) * keys[segment]
                + (time3 - 2 * time2 + time) * startSlope
                + (-2 * time3 + 3 * time2) * keys[segment + 1]
                + (time3 - time2) * endSlope;
    }

    private static float tangent(final int index, final float[] keys) {
        final int last = keys.length - 1;
        // The end keys wrap around the loop, taking the slope from TIMES[4] to TIMES[1] over 0.35
        // of a cycle. For WALK_THIGH this is (1 - (-19)) / 0.35 ≈ 57.
        if (index == 0 || index == last) {
            return (keys[1] - keys[last - 1])
                    / (TIMES[1] + 1 - TIMES[last - 1]);
        }
        return (keys[index + 1] - keys[index - 1])
                / (TIMES[index + 1] - TIMES[index - 1]);
    }

    public static float smooth(final float start, final float end, final float value) {
        final float t = Mth.clamp((value - start) / (end - start), 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static float pulse(final float start, final float peak, final float end,
                               final float value) {
        // Rises from 0 at start to 1 at peak and falls back to 0 by end.
        return smooth(start, peak, value) * (1 - smooth(peak, end, value));
    }

    /** Sensor glow intensity for the given deployment progress. */
    public static float sensor(final float deployment) {
        // Example: at deployment 0.85, active ≈ 0.06 + 0.94 × 0.29 ≈ 0.33, and the flicker pulse
        // is at its peak, giving about 0.12; at deployment 1 the result is 1.
        final float active = .06f + .94f * smooth(.80f, .94f, deployment);
        return active * (1 - .65f * pulse(.83f, .85f, .87f, deployment));
    }

    /** Overlay a right-arm strike on the current pose. */
    public static void attack(final Pose pose, final float swing) {
        // Writes into the pose's arrays in place. Progress outside the open range from 0 to 1
        // leaves the pose untouched.
        if (swing <= 0 || swing >= 1) return;
        final float raise = smooth(0, .18f, swing) * (1 - smooth(.18f, .42f, swing));
        final float fire = smooth(.18f, .45f, swing) * (1 - smooth(.55f, 1f, swing));
        final float brace = smooth(0, .16f, swing) * (1 - smooth(.68f, 1f, swing));
        final float arm = Math.max(raise, fire);
        pose.x()[UPPER_R] = Mth.lerp(arm, pose.x()[UPPER_R], Mth.lerp(fire, 14, -84));
        pose.x()[FORE_R] = Mth.lerp(arm, pose.x()[FORE_R], Mth.lerp(fire, -108, -6));
        pose.x()[HAND_R] = Mth.lerp(arm, pose.x()[HAND_R], -8);
        pose.z()[UPPER_R] = Mth.lerp(arm, pose.z()[UPPER_R], -4);
        pose.x()[UPPER_L] = Mth.lerp(brace, pose.x()[UPPER_L], -18);
        pose.x()[FORE_L] = Mth.lerp(brace, pose.x()[FORE_L], -98);
        // The torso twists one way during raise and the other way during fire; the head takes back
        // 70 percent of that twist.
        final float rotate = -8 * raise + 18 * fire;
        pose.x()[BODY] += 5 * fire;
        pose.y()[BODY] += rotate;
        pose.y()[HEAD] -= rotate * .7f;
    }

    /** Overlay a right-leg kick on the current pose. */
    public static void kick(final Pose pose, final float progress) {
        if (progress <= 0 || progress >= 1) return;
        final float chamber = smooth(0, .24f, progress)
                * (1 - smooth(.24f, .44f, progress));
        final float drive = smooth(.22f, .43f, progress)
                * (1 - smooth(.55f, 1f, progress));
        final float brace = smooth(0, .16f, progress)
                * (1 - smooth(.70f, 1f, progress));
        // The right leg folds to the chamber (thigh -75, shin 105), and the shin then extends
        // toward 8 as drive peaks. Meanwhile brace tilts the body and sets both forearms.
        pose.x()[THIGH_R] = Mth.lerp(Math.max(chamber, drive),
                pose.x()[THIGH_R], -75f);
        pose.x()[SHIN_R] = Mth.lerp(Math.max(chamber, drive),
                pose.x()[SHIN_R], Mth.lerp(drive, 105f, 8f));
        pose.x()[FOOT_R] = Mth.lerp(Math.max(chamber, drive),
                pose.x()[FOOT_R], -8f);
        pose.x()[BODY] -= 9 * brace;
        pose.x()[FORE_L] = Mth.lerp(brace, pose.x()[FORE_L], -90f);
        pose.x()[FORE_R] = Mth.lerp(brace, pose.x()[FORE_R], -70f);
    }

    public static Pose swim(final Pose source, final float progress,
                            final float pitch) {
        final float blend = Mth.clamp(progress, 0, 1);
        final float[] targetX = new float[15], targetY = new float[15], targetZ = new float[15];
        // The hips tip 90 degrees plus the clamped pitch. Targets not set here are 0, so at full
        // blend every y angle fades out.
        targetX[HIPS] = 90 + Mth.clamp(pitch, -75, 75);
        targetX[HEAD] = -80;
        targetX[FORE_R] = targetX[FORE_L] = -12;
        targetZ[THIGH_L] = 6;
        targetZ[THIGH_R] = -6;
        targetZ[FOOT_L] = -6;
        targetZ[FOOT_R] = 6;

        // The arrays are cloned, so the source pose is left unchanged.
        final float[] x = source.x().clone();
        final float[] y = source.y().clone();
        final float[] z = source.z().clone();
        for (int i = 0; i < targetX.length; ++i) {
            x[i] = Mth.lerp(blend, x[i], targetX[i]);
            y[i] = Mth.lerp(blend, y[i], targetY[i]);
            z[i] = Mth.lerp(blend, z[i], targetZ[i]);
        }
        return new Pose(source.scale(),
                Mth.lerp(blend, source.lift(), -1.14f), x, y, z,
                Mth.lerp(blend, source.floorBlend(), 1f));
    }

    /** Kick overlay for the swimming pose. */
    public static void swimKick(final Pose pose, final float progress) {
        // kick runs first for its body tilt and forearm brace. The right-leg angles it set are
        // then overwritten with absolute swim values, starting from 0.
        kick(pose, progress);
        if (progress <= 0 || progress >= 1) return;
        final float chamber = smooth(0, .24f, progress)
                * (1 - smooth(.24f, .44f, progress));
        final float drive = smooth(.22f, .43f, progress)
                * (1 - smooth(.55f, 1f, progress));
        final float phase = Math.max(chamber, drive);
        pose.x()[THIGH_R] = Mth.lerp(phase, 0f, -165f);
        pose.x()[SHIN_R] = Mth.lerp(phase, 0f, Mth.lerp(drive, 105f, 8f));
        pose.x()[FOOT_R] = Mth.lerp(phase, 0f, 75f);
    }

    /** Strike overlay for the swimming pose. */
    public static void swimAttack(final Pose pose, final float progress) {
        attack(pose, progress);
        if (progress <= 0 || progress >= 1) return;
        final float raise = smooth(0, .18f, progress)
                * (1 - smooth(.18f, .42f, progress));
        final float thrust = smooth(.18f, .45f, progress)
                * (1 - smooth(.55f, 1f, progress));
        final float phase = Math.max(raise, thrust);
        // As in swimKick, the right arm is rewritten from fixed starts (0, and -12 to match the
        // swim forearm target) toward -170 for the thrust.
        pose.x()[UPPER_R] = Mth.lerp(phase, 0f, Mth.lerp(thrust, 10f, -170f));
        pose.x()[FORE_R] = Mth.lerp(phase, -12f,
                Mth.lerp(thrust, -108f, -6f));
    }

    public static boolean human(final float deployment) {
        // The threshold sits below 0.40, where the earliest deployment blend starts, so this is
        // already true while the pose is still fully folded.
        return deployment >= .32f;
    }

    private CombatRobitAnimation() {}
}
