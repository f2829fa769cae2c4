// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        for (int attempt = 0; attempt < 10; attempt++) {
            BlockPos pos = DefaultRandomPos.pick(mob, horizontal, vertical);
            if (pos != null && mob.level().getFluidState(pos.below()).isEmpty()) return Vec3.atBottomCenterOf(pos);
        }
        return null;
    }
}
