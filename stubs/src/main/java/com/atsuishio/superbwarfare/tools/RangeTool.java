// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.phys.Vec3;

public final class RangeTool {
    private RangeTool() {}

    public static Vec3 calculateFiringSolution(Vec3 muzzle, Vec3 target, Vec3 targetVelocity, double velocity, double gravity) {
        Vec3 aim = target;
        Vec3 launch = null;
        for (int i = 0; i < 4 && velocity > 0; i++) {
            launch = TrajectoryCalculator.calculateLaunchVector(muzzle, aim, velocity, gravity, true);
            if (launch == null) break;
            double horizontal = launch.horizontalDistance();
            double time = horizontal < 1.0E-9 ? aim.distanceTo(muzzle) / velocity : aim.subtract(muzzle).horizontalDistance() / horizontal;
            aim = target.add(targetVelocity.scale(time));
        }
        return (launch == null ? aim.subtract(muzzle) : launch).normalize();
    }
}
