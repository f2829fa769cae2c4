/*
 * Samples terrain height along a heading, to find the highest obstacle top within a distance.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.air;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TerrainProbe {
    private TerrainProbe() {
    }

    /**
     * 沿 (yawDeg, distance) 方向从 x/z 步进采样 MOTION_BLOCKING 顶部的最大 Y；未加载区块跳过。
     */
    public static double maxTerrainYAhead(Level level, double x, double z,
                                          double yawDeg, double distance, double step) {
        double yawRad = Math.toRadians(yawDeg);
        // Yaw 0 points to +Z and yaw 90 to -X.
        double dirX = -Math.sin(yawRad);
        double dirZ = Math.cos(yawRad);
        double best = Double.NEGATIVE_INFINITY;
        // Sampling starts one step out, so the origin itself is never read. The step must be
        // positive for the loop to advance. If every sample lands in an unloaded chunk, or the
        // distance is less than one step, negative infinity is returned.
        for (double d = step; d <= distance; d += step) {
            double sampleX = x + dirX * d;
            double sampleZ = z + dirZ * d;
            int bx = (int) Math.floor(sampleX);
            int bz = (int) Math.floor(sampleZ);
            if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            if (y > best) best = y;
        }
        return best;
    }
}
