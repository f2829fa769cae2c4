/*
 * Turns formation slot indices into block positions. computePosition lays indices out as a square
 * that grows in L-shaped rings behind and to the right of an anchor. The other methods wrap it for
 * block-centred coordinates and north-facing gather slots, or give a separate one-block march
 * grid. resolveStandable then moves a target to a nearby block with solid ground under it and free
 * space at feet and head. Only the standability methods read the Level; the rest is pure
 * arithmetic.
 */
package com.lorrovia.myorderliness.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 队形 / 编队坐标的计算工具。级联 {@link #computeCenteredPosition}、分队归拢
 * {@link #gatherSlot} 等入口都走 {@link #computePosition} 的同一套编号换算。
 *
 * <p>阵型方式：同心方阵。编号 N 落第 ⌊√N⌋ 圈，每个逻辑格占 2 格。
 * 格子朝向由调用方传入的 facing 决定。
 */
public final class FormationUtils {

    /** 集结线上限。 */
    public static final int RALLY_LINE_CAP = 100;

    /** 集结线间距。 */
    public static final int RALLY_LINE_GAP = 1;

    private FormationUtils() {}

    /**
     * 编号 → 方阵绝对格子。纯数学,无 Level 依赖,使用调用方传入的 facing;
     * 世界中可落脚的格子见 {@link #resolveStandable}。
     */
    public static BlockPos computePosition(BlockPos anchor, int index, Direction facing) {
        // Negative indices are clamped to 0, so they land on the anchor itself.
        index = Math.max(0, index);
        // Ring r holds indices r*r through r*r+2r. For example, index 5 gives ring 2 with offset
        // 1.
        int ring = (int) Math.sqrt(index);
        int off = index - ring * ring;            // 0..2*ring,圈内偏移;圈 r 共 2r+1 格
        int r = ring, c = ring;                   // off=0 为该圈的角格
        if (off > 0) {
            // Offsets 1 and 2 share n = 0, offsets 3 and 4 share n = 1, and so on. Odd offsets
            // fill the outer column and even offsets the outer row. For example, index 5 (offset
            // 1) gives row 0, column 2, and index 6 (offset 2) gives row 2, column 0.
            int n = (off - 1) / 2;
            if ((off & 1) == 1) {                 // 奇:列固定在外圈,行取 n
                r = n;
            } else {                              // 偶:行固定在外圈,列取 n
                c = n;
            }
        }
        // Columns grow toward the facing's right and rows toward its back, so the whole square
        // sits behind the anchor.
        Direction right = facing.getClockWise();
        Direction backward = facing.getOpposite();
        // 每个逻辑格占 2 格:同排同列间隔 2
        return new BlockPos(
            anchor.getX() + 2 * (right.getStepX() * c + backward.getStepX() * r),
            anchor.getY(),
            anchor.getZ() + 2 * (right.getStepZ() * c + backward.getStepZ() * r)
        );
    }

    /** 编号 → 该格子底面中心的世界坐标。 */
    public static Vec3 computeCenteredPosition(BlockPos anchor, int index, Direction facing) {
        return Vec3.atBottomCenterOf(computePosition(anchor, index, facing));
    }

    /**
     * 行军队形偏移:col 沿指挥官身后方向,line 沿右侧方向,均以 1 格为单位。
     */
    public static BlockPos computeMarchOffset(BlockPos officerPos, Direction facing, int line, int col) {
        Direction back = facing.getOpposite();
        Direction right = facing.getClockWise();
        int along = col;
        // Unlike computePosition, spacing here is one block on both axes, with no doubling.
        int lat = line * 1;     // 同排相邻间隔 1 格
        return new BlockPos(
            officerPos.getX() + back.getStepX() * along + right.getStepX() * lat,
            officerPos.getY(),
            officerPos.getZ() + back.getStepZ() * along + right.getStepZ() * lat
        );
    }

    /** 集结点格子:朝北的方阵编号换算。 */
    public static BlockPos gatherSlot(BlockPos center, int index) {
        return computePosition(center, index, Direction.NORTH);
    }

    /**
     * 把目标格落到世界上能站人的格子。原列不可站时,按切比雪夫环(半径 1..5)扩散找最近可站立格;
     * 全都找不到则原样返回。
     */
    public static BlockPos resolveStandable(net.minecraft.world.level.Level level, BlockPos want) {
        BlockPos here = standableColumn(level, want.getX(), want.getZ(), want.getY());
        if (here != null) return here;
        // Rings with Chebyshev radius 1 to 5 are searched in turn, and each pass visits only the
        // cells on that ring's border, so a nearer ring always wins. Within a ring, the first hit
        // in dx-then-dz order is taken, not the Euclidean nearest.
        for (int r = 1; r <= 5; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos p = standableColumn(level, want.getX() + dx, want.getZ() + dz, want.getY());
                    if (p != null) return p;
                }
            }
        }
        return want;
    }

    /** (x,z) 列:从参照高度上 1 格到下 6 格依次查找第一个可站立格。 */
    private static BlockPos standableColumn(net.minecraft.world.level.Level level, int x, int z, int refY) {
        // The scan runs from dy = +1 down to -6, so a higher spot wins. A standable block one
        // above the reference height beats one at the height itself.
        for (int dy = 1; dy >= -6; dy--) {
            BlockPos feet = new BlockPos(x, refY + dy, z);
            if (standable(level, feet)) return feet;
        }
        return null;
    }

    /** 可站立:脚下有碰撞、脚/头格无碰撞。 */
    public static boolean standable(net.minecraft.world.level.Level level, BlockPos feet) {
        // The test uses collision shapes, so any block with a non-empty shape counts as ground.
        // Any block with an empty shape counts as free space.
        if (level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) return false;
        if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) return false;
        return level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
    }
}
