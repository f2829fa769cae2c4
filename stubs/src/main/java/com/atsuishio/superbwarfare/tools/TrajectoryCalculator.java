// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.phys.Vec3;

public final class TrajectoryCalculator {
    private TrajectoryCalculator() {}

    public static Vec3 calculateLaunchVector(Vec3 start, Vec3 target, double velocity, double gravity, boolean depressed) {
        Vec3 d = target.subtract(start);
        double x = d.horizontalDistance(), y = d.y;
        if (velocity <= 0) return null;
        if (gravity <= 1.0E-9 || x < 1.0E-9) return d.normalize().scale(velocity);
        double v2 = velocity * velocity;
        double root = v2 * v2 - gravity * (gravity * x * x + 2 * y * v2);
        if (root < 0) return null;
        double angle = Math.atan((v2 + (depressed ? -1 : 1) * Math.sqrt(root)) / (gravity * x));
        double h = Math.cos(angle) * velocity / x;
        return new Vec3(d.x * h, Math.sin(angle) * velocity, d.z * h);
    }
}
