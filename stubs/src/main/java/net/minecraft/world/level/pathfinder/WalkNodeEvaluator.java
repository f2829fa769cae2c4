// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class WalkNodeEvaluator extends NodeEvaluator {
    /** Each horizontal side: level, one block up (a step or jump), or down a drop of up to 3 blocks. */
    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        boolean headroom = fits(node.x, node.y + 1, node.z);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int x = node.x + d.getStepX(), z = node.z + d.getStepZ();
            Node next = null;
            if (fits(x, node.y, z)) {
                for (int y = node.y; y >= node.y - 3 && next == null; y--) {
                    if (!fits(x, y, z)) break;
                    if (getPathType(currentContext, x, y, z) != PathType.OPEN) next = accept(x, y, z);
                }
            } else if (headroom && fits(x, node.y + 1, z)) next = accept(x, node.y + 1, z);
            if (next != null) out[count++] = next;
        }
        return count;
    }

    /** Solid blocks block, water is water, and air is walkable over a block with a collision box, else open. */
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z), below = pos.below();
        if (!context.getBlockState(pos).getFluidState().isEmpty()) return PathType.WATER;
        if (!context.getBlockState(pos).getCollisionShape(context.level(), pos).isEmpty()) return PathType.BLOCKED;
        return context.getBlockState(below).getCollisionShape(context.level(), below).isEmpty() && context.getBlockState(below).getFluidState().isEmpty()
                ? PathType.OPEN : PathType.WALKABLE;
    }
}
