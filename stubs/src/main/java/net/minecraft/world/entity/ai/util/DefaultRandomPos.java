// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        BlockPos pos = pick(mob, horizontal, vertical);
        return pos == null ? null : Vec3.atBottomCenterOf(pos);
    }

    static BlockPos pick(PathfinderMob mob, int horizontal, int vertical) {
        Level level = mob.level();
        // Takes the first try that is air over non-air; the game scores its tries by walk-target
        // value and checks restriction.
        for (int attempt = 0; attempt < 10; attempt++) {
            BlockPos pos = mob.blockPosition().offset(mob.getRandom().nextInt(2 * horizontal + 1) - horizontal,
                    mob.getRandom().nextInt(2 * vertical + 1) - vertical, mob.getRandom().nextInt(2 * horizontal + 1) - horizontal);
            for (int up = 0; up < vertical && !level.getBlockState(pos).isAir(); up++) pos = pos.above();
            for (int down = 0; down < vertical && level.getBlockState(pos.below()).isAir(); down++) pos = pos.below();
            if (level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir()) return pos;
        }
        return null;
    }
}
