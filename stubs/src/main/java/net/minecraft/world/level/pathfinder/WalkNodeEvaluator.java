// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Walking: a cell is walkable above a colliding floor with room for the mob; one block up by a jump, down by a fall of up to 3. */
public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int[][] STEPS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        boolean[] open = new boolean[4];
        for (int i = 0; i < STEPS.length; i++) {
            int dx = STEPS[i][0], dz = STEPS[i][1];
            // A diagonal is taken only when both straight cells beside it are open at this height.
            if (i >= 4 && !(open[dx > 0 ? 2 : 3] && open[dz > 0 ? 0 : 1])) continue;
            Node next = findAcceptedNode(node.x + dx, node.y, node.z + dz, node);
            if (next == null || (i >= 4 && next.y != node.y)) continue;
            if (i < 4) open[i] = next.y == node.y;
            out[count++] = next;
        }
        return count;
    }

    private Node findAcceptedNode(int x, int y, int z, Node from) {
        PathType type = getPathTypeOfMob(currentContext, x, y, z, mob);
        if (type == PathType.BLOCKED) {
            // A jump: the cell above must be open and the mob must have head room where it stands.
            if (getPathTypeOfMob(currentContext, from.x, from.y + 1, from.z, mob) == PathType.BLOCKED) return null;
            return accept(x, y + 1, z, getPathTypeOfMob(currentContext, x, y + 1, z, mob));
        }
        for (int fall = 0; type == PathType.OPEN; ) {
            if (++fall > 3) return null;
            type = getPathTypeOfMob(currentContext, x, y - fall, z, mob);
            if (type != PathType.OPEN) return accept(x, y - fall, z, type);
        }
        return accept(x, y, z, type);
    }

    private Node accept(int x, int y, int z, PathType type) {
        if (type == PathType.OPEN || type == PathType.BLOCKED) return null;
        float malus = mob.getPathfindingMalus(type);
        if (malus < 0.0F) return null;
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, malus);
        return node;
    }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        for (int dy = 1; dy < height; dy++) if (getPathType(context, x, y + dy, z) == PathType.BLOCKED) return PathType.BLOCKED;
        return getPathType(context, x, y, z);
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.getBlockState(pos);
        FluidState fluid = state.getFluidState();
        if (fluid.is(Fluids.LAVA)) return PathType.LAVA;
        if (!state.getCollisionShape(context.level(), pos).isEmpty()) return PathType.BLOCKED;
        if (!fluid.isEmpty()) return PathType.WATER;
        BlockState below = context.getBlockState(pos.below());
        if (below.getFluidState().is(Fluids.LAVA)) return PathType.LAVA;
        if (below.getCollisionShape(context.level(), pos.below()).isEmpty()) return PathType.OPEN;
        return PathType.WALKABLE;
    }
}
