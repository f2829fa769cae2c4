/*
 * Steps a dropped bomb's flight one tick at a time: advanceVelocity applies drag then gravity,
 * advanceAttitude turns yaw and pitch part way toward the velocity direction, and advanceRollSpeed
 * eases a spin rate toward a speed-dependent target. A FlightProfile scales the turning and spin
 * blends, and uniformDensityProfile derives one from dimensions relative to ATOMIC. orientation
 * and halfExtents turn the resulting angles into a render rotation and an axis-aligned box.
 */
package com.lorrovia.myorderliness.nuclear.physics;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Flight, attitude and spin helpers for dropped bombs. */
public final class BombFlightPhysics {
    public static final double GRAVITY = 0.05000000074505806;
    public static final float ATTITUDE_BLEND = 0.2F;
    public static final float MAX_ROLL_SPEED = 18.0F;
    private static final float ROLL_ACCEL = 0.12F;
    private static final float ROLL_SPLASH = 0.25F;
    public static final FlightProfile ATOMIC = new FlightProfile(1.0, 3.0F, 2.0F, 1.0F, 1.0F);

    public record FlightProfile(double mass, float length, float diameter, float pitchResponse, float rollResponse) {
        /**
         * Solid-cylinder moment about a transverse axis, m(3r² + L²)/12 with r = diameter/2;
         * ATOMIC gives 1·(3 + 9)/12 = 1.
         */
        public double pitchInertia() {return mass * (3.0F * diameter * diameter / 4.0F + length * length) / 12.0;}
        /**
         * Moment about the long axis, m·r²/2 with r = diameter/2; ATOMIC gives 0.5.
         */
        public double rollInertia() {return mass * diameter * diameter / 8.0;}
        /**
         * The spin cap grows with the square root of rollResponse, so a response of 1 keeps it at
         * 18.
         */
        public float maxRollSpeed() {return MAX_ROLL_SPEED * (float) Math.sqrt(rollResponse);}
    }

    /** Torque scales with dimensions; mass scales with volume at a constant density relative to ATOMIC. */
    public static FlightProfile uniformDensityProfile(float length, float diameter, double density) {
        if (!Float.isFinite(length) || !Float.isFinite(diameter) || !Double.isFinite(density)
                || length <= 0 || diameter <= 0 || density <= 0) {
            throw new IllegalArgumentException("Invalid bomb dimensions/mass");
        }
        // Mass is density times volume relative to ATOMIC's 3×2×2, so ATOMIC's sizes at density 1
        // give mass 1 and both responses 1; doubling length to 6 gives mass 2, pitch inertia 6.5,
        // pitch torque 2 and pitch response 2·1/6.5 ≈ 0.31.
        double mass = density * length * diameter * diameter / (ATOMIC.length * ATOMIC.diameter * ATOMIC.diameter);
        double pitch = mass * (3.0F * diameter * diameter / 4.0F + length * length) / 12.0;
        double roll = mass * diameter * diameter / 8.0;
        // Torque grows with cross-section area times lever length, and each response is torque
        // over inertia, scaled so ATOMIC maps to 1.
        double area = (double) (diameter / ATOMIC.diameter) * (diameter / ATOMIC.diameter);
        double pitchTorque = area * length / ATOMIC.length;
        double rollTorque = area * (diameter / ATOMIC.diameter);
        return new FlightProfile(mass, length, diameter,
                (float) (pitchTorque * ATOMIC.pitchInertia() / pitch),
                (float) (rollTorque * ATOMIC.rollInertia() / roll));
    }

    public record Attitude(float yaw, float pitch) {}

    public static Vec3 advanceVelocity(Vec3 motion, boolean noGravity, boolean submerged) {
        // Drag scales before gravity is added, so in air (1, 0, 0) becomes (0.99, −GRAVITY, 0).
        float drag = submerged ? 0.8F : 0.99F;
        return motion.scale(drag).add(0, noGravity ? 0 : -GRAVITY, 0);
    }

    public static Vec3 inheritedVelocity(Entity launcher) {
        Entity vehicle = launcher.getRootVehicle();
        Vec3 motion = vehicle.getKnownMovement();
        // A grounded root vehicle passes on no vertical speed.
        return new Vec3(motion.x, vehicle.onGround() ? 0 : motion.y, motion.z);
    }

    public static Attitude advanceAttitude(float yaw, float pitch, Vec3 motion) {
        return advanceAttitude(yaw, pitch, motion, ATOMIC);
    }

    public static Attitude advanceAttitude(float yaw, float pitch, Vec3 motion, FlightProfile profile) {
        double horizontal = motion.horizontalDistance();
        // Goals are the velocity's heading and elevation in degrees; falling straight down gives
        // goalPitch 90.
        float goalYaw = -(float) (Mth.atan2(motion.x, motion.z) * 180.0 / Mth.PI);
        float goalPitch = -(float) (Mth.atan2(motion.y, horizontal) * 180.0 / Mth.PI);
        // pitchResponse scales both the yaw and the pitch blend.
        float blend = Math.clamp(ATTITUDE_BLEND * profile.pitchResponse, 0.0F, 1.0F);
        return new Attitude(
                -BombFlightPhysics.projectileRotation(-yaw, -goalYaw, blend),
                -BombFlightPhysics.projectileRotation(-pitch, -goalPitch, blend));
    }

    private static float projectileRotation(float current, float goal, float blend) {
        while (goal - current < -180.0F) current -= 360.0F;
        while (goal - current >= 180.0F) current += 360.0F;
        return Mth.lerp(blend, current, goal);
    }

    public static float advanceRollSpeed(float rollSpeed, Vec3 motion, boolean submerged) {
        return advanceRollSpeed(rollSpeed, motion, submerged, ATOMIC);
    }

    public static float advanceRollSpeed(float rollSpeed, Vec3 motion, boolean submerged, FlightProfile profile) {
        float airStability = (float) Math.sqrt(profile.rollResponse);
        // In air the target is speed × 7.5 × √rollResponse, capped: ATOMIC at speed 1 aims at 7.5
        // and from rest reaches 0.9 after one call, while speed 3 would aim at 22.5 and is capped
        // at 18.
        float goal = submerged ? 0.0F : (float) Math.min(profile.maxRollSpeed(), motion.length() * 7.5 * airStability);
        float blend = Math.clamp((submerged ? ROLL_SPLASH : ROLL_ACCEL) * profile.rollResponse, 0, 1);
        return Mth.lerp(blend, rollSpeed, goal);
    }

    /** Vanilla-style projectile orientation followed by the barrel roll. */
    public static Quaternionf orientation(float yaw, float pitch, float roll) {
        // Yaw is offset by 180 degrees and pitch negated, then all three are applied in Y, X, Z
        // order.
        return new Quaternionf().rotationYXZ(
                (180.0F - yaw) * ((float) Math.PI / 180F),
                -pitch * ((float) Math.PI / 180F),
                roll * ((float) Math.PI / 180F));
    }

    /** Half extents of an axis-aligned box enclosing a cylinder pointed along yaw/pitch. */
    public static Vec3 halfExtents(float yaw, float pitch, double length, double diameter) {
        double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRad);
        double axisX = -Math.sin(yawRad) * cosPitch;
        double axisY = -Math.sin(pitchRad);
        double axisZ = Math.cos(yawRad) * cosPitch;
        return new Vec3(
                extent(axisX, length / 2, diameter / 2),
                extent(axisY, length / 2, diameter / 2),
                extent(axisZ, length / 2, diameter / 2));
    }

    private static double extent(double axisComponent, double halfLength, double radius) {
        // Projects the half-length along the axis plus the radius across it; a level bomb with yaw
        // 0, length 3 and diameter 2 gets half extents (1, 1, 1.5).
        return halfLength * Math.abs(axisComponent)
                + radius * Math.sqrt(Math.max(0.0, 1.0 - axisComponent * axisComponent));
    }

    private BombFlightPhysics() {}
}
