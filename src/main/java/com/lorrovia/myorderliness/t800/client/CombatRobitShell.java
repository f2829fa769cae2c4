/*
 * Places each shell panel and each connecting link for a deployment value from 0 to 1. matrix()
 * blends a panel through staged interpolations: native to boxed, a per-panel swing open, then
 * toward a stored pose. It also moves the panel's frame from the model origin onto the body
 * attachment. linkMatrix() reuses that panel matrix to stretch a link mesh from a body anchor to
 * the panel. The renderer calls both with the same attachment for every part in each frame.
 */
package com.lorrovia.myorderliness.t800.client;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Deployment kinematics of the shell panels and the links that tie them to the body.
 */
public final class CombatRobitShell {
    private CombatRobitShell() {}

    /**
     * Each pose holds nine floats (position, rotation in degrees, scale). openedRotation holds
     * three angles in degrees, and unlock is the deployment value at which the panel starts
     * swinging open.
     */
    public record Part(String name, float[] nativePose, float[] boxedPose, float[] storedPose,
                       float[] openedRotation, float unlock) {}

    private static float[] p(float x, float y, float z, float rx, float ry, float rz,
                             float sx, float sy, float sz) {
        return new float[] {x, y, z, rx, ry, rz, sx, sy, sz};
    }

    /** Panel poses as position, rotation in degrees and scale. */
    public static final Part[] PARTS = {
            new Part("shell_lid", p(0, 1, -0.5F, 0, 0, 0, 1, 1, 1),
                    p(0, 0.725F, -1.345F, 0, 0, 0, 1.12F, 1, 1.59F),
                    p(0, 2.4F, -0.8F, 0, 0, 0, 0.7F, 0.7F, 0.5F), new float[] {-110, 0, 0}, 0.38F),
            new Part("shell_side_left", p(-0.5F, 0, -0.5F, 0, 0, 0, 1, 1, 1),
                    p(-0.56F, 0.032F, -1.345F, 0, 0, 0, 1.12F, 0.69F, 1.59F),
                    p(-0.35F, 1.7F, -0.8F, 0, 0, 0, 0.7F, 0.7F, 0.5F), new float[] {0, -105, 0}, 0.41F),
            new Part("shell_side_right", p(0.5F, 0, -0.5F, 0, 0, 0, 1, 1, 1),
                    p(0.56F, 0.032F, -1.345F, 0, 0, 0, 1.12F, 0.69F, 1.59F),
                    p(0.35F, 1.7F, -0.8F, 0, 0, 0, 0.7F, 0.7F, 0.5F), new float[] {0, 105, 0}, 0.41F),
            new Part("shell_front_left", p(-0.5F, 0, 0.5F, 0, 0, 0, 1, 1, 1),
                    p(-0.54F, 0.032F, 0.245F, 0, 0, 0, 1.12F, 0.69F, 1),
                    p(-0.35F, 1.7F, -0.3F, 0, 0, 0, 0.7F, 0.7F, 0.5F), new float[] {0, -105, 0}, 0.44F),
            new Part("shell_front_right", p(0.5F, 0, 0.5F, 0, 0, 0, 1, 1, 1),
                    p(0.54F, 0.032F, 0.245F, 0, 0, 0, 1.12F, 0.69F, 1),
                    p(0.35F, 1.7F, -0.3F, 0, 0, 0, 0.7F, 0.7F, 0.5F), new float[] {0, 105, 0}, 0.44F),
            new Part("shell_floor", p(0, 0, -0.5F, 0, 0, 0, 1, 1, 1),
                    p(0, 0, -1.345F, 0, 0, 0, 1.12F, 1, 1.59F),
                    p(0, 1.7F, -0.8F, 0, 0, 0, 0.7F, 0.7F, 0.5F), new float[] {0, 0, 0}, 0.56F)
    };

    /** Link from an anchor point on the body to one of the panels. */
    public record Link(String name, int panel, float x, float y, float z) {}

    /**
     * panel indexes PARTS. The anchor x, y, z are in the body frame before the attachment is
     * applied.
     */
    public static final Link[] LINKS = {
            new Link("shell_link_lid", 0, 0, 2.15F, -0.18F),
            new Link("shell_link_left", 1, -0.20F, 1.94F, -0.16F),
            new Link("shell_link_right", 2, 0.20F, 1.94F, -0.16F),
            new Link("shell_link_front_left", 3, -0.18F, 1.84F, -0.12F),
            new Link("shell_link_front_right", 4, 0.18F, 1.84F, -0.12F)
    };

    public static Matrix4f linkMatrix(Link link, float deployment, Matrix4f attachment) {
        // The anchor is moved by the attachment into the same space as the panel matrix.
        Vector3f parent = attachment.transformPosition(new Vector3f(link.x, link.y, link.z));
        Matrix4f panel = matrix(PARTS[link.panel], deployment, attachment);
        Vector3f child = panel.getTranslation(new Vector3f());
        Vector3f direction = child.sub(parent);
        // Clamping the length avoids dividing by zero below; a near-zero direction keeps the
        // identity rotation.
        float length = Math.max(0.001F, direction.length());
        Quaternionf align = direction.lengthSquared() < 1e-8F
                ? new Quaternionf()
                : new Quaternionf().rotationTo(new Vector3f(0, 1, 0), direction.div(length));
        // A zero scale collapses the link entirely outside human form.
        float visible = CombatRobitAnimation.human(deployment) ? 1.0F : 0.0F;
        return new Matrix4f().translation(parent).rotate(align).scale(visible, length * visible, visible);
    }

    public static Matrix4f matrix(Part part, float deployment, Matrix4f attachment) {
        // pack runs over deployment 0.04–0.28 and stored over 0.66–0.97; unlock depends on the
        // panel.
        float pack = CombatRobitAnimation.smooth(0.04F, 0.28F, deployment);
        // The lid (unlock 0.38) swings over 0.38–0.56, the side panels over 0.41–0.59, and the
        // floor over 0.56–0.74.
        float unlock = CombatRobitAnimation.smooth(part.unlock, part.unlock + 0.18F, deployment);
        float stored = CombatRobitAnimation.smooth(0.66F, 0.97F, deployment);
        float[] pose = new float[9];
        for (int i = 0; i < 9; i++) {
            float boxed = Mth.lerp(pack, part.nativePose[i], part.boxedPose[i]);
            // Only slots 3–5 (rotation) move toward openedRotation; position and scale pass
            // through from the boxed pose.
            float opened = i >= 3 && i < 6
                    ? Mth.lerp(unlock, boxed, part.openedRotation[i - 3]) : boxed;
            pose[i] = Mth.lerp(stored, opened, part.storedPose[i]);
        }
        // At 0 the panel frame is the model origin; by 0.97 it follows the body attachment.
        float attached = CombatRobitAnimation.smooth(0.68F, 0.97F, deployment);
        Vector3f position = attachment.getTranslation(new Vector3f()).mul(attached);
        Quaternionf rotation = new Quaternionf()
                .slerp(attachment.getUnnormalizedRotation(new Quaternionf()), attached);
        // Pose rotation applies in Z, Y, X order like the bones. Scale is applied last, so it does
        // not change the panel's position.
        return new Matrix4f().translation(position).rotate(rotation)
                .translate(pose[0], pose[1], pose[2])
                .rotateZ(pose[5] * Mth.DEG_TO_RAD)
                .rotateY(pose[4] * Mth.DEG_TO_RAD)
                .rotateX(pose[3] * Mth.DEG_TO_RAD)
                .scale(pose[6], pose[7], pose[8]);
    }

}
