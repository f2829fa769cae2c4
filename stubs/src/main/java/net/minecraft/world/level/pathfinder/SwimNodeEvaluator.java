// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class SwimNodeEvaluator extends NodeEvaluator {
    private final boolean allowBreaching;

    public SwimNodeEvaluator(boolean allowBreaching) { this.allowBreaching = allowBreaching; }

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        for (Direction d : Direction.values()) {
            int x = node.x + d.getStepX(), y = node.y + d.getStepY(), z = node.z + d.getStepZ();
            Node next = fits(x, y, z) ? accept(x, y, z) : null;
            if (next != null) out[count++] = next;
        }
        return count;
    }

    /** Water is water; air may be breached when allowed; anything solid blocks. */
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        if (!context.getBlockState(pos).getFluidState().isEmpty()) return PathType.WATER;
        return allowBreaching && context.getBlockState(pos).getCollisionShape(context.level(), pos).isEmpty() ? PathType.BREACH : PathType.BLOCKED;
    }
}
