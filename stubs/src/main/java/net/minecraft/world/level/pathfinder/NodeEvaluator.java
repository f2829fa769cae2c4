// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected final Map<Integer, Node> nodes = new HashMap<>();
    protected boolean canPassDoors;
    protected boolean canFloat;
    public void prepare(BlockGetter level, Mob mob) { this.currentContext = new PathfindingContext(level, mob); this.mob = mob; nodes.clear(); }

    public void done() { currentContext = null; mob = null; }

    protected Node getNode(BlockPos pos) { return getNode(pos.getX(), pos.getY(), pos.getZ()); }

    protected Node getNode(int x, int y, int z) { return nodes.computeIfAbsent(new Node(x, y, z).hashCode(), k -> new Node(x, y, z)); }

    /**
     * Uses the mob's block position unless overridden; Minecraft leaves getStart abstract for each
     * evaluator.
     */
    public Node getStart() { return mob == null ? null : getStartNode(mob.blockPosition()); }

    protected Node getStartNode(BlockPos pos) { return getNode(pos); }

    /**
     * Gives 0 neighbours unless overridden; in Minecraft this is abstract and each evaluator
     * defines it.
     */
    public int getNeighbors(Node[] out, Node node) { return 0; }

    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) { return getPathType(context, x, y, z); }

    /**
     * Every cell is BLOCKED unless overridden, where Minecraft leaves this abstract.
     */
    public PathType getPathType(PathfindingContext context, int x, int y, int z) { return PathType.BLOCKED; }

    /** Whether the mob's box fits with its feet at the node's block centre. */
    protected boolean fits(int x, int y, int z) {
        double r = mob.getBbWidth() / 2.0;
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(x + 0.5 - r, y + 0.01, z + 0.5 - r, x + 0.5 + r, y + mob.getBbHeight(), z + 0.5 + r);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            for (net.minecraft.world.phys.AABB b : currentContext.getBlockState(p).getCollisionShape(currentContext.level(), p).toAabbs())
                if (b.move(p).intersects(box)) return false;
        return true;
    }

    /** A neighbour with its type and cost, or null when the mob may not enter it. */
    protected Node accept(int x, int y, int z) {
        PathType type = getPathTypeOfMob(currentContext, x, y, z, mob);
        float malus = mob.getPathfindingMalus(type);
        if (malus < 0) return null;
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, malus);
        return node;
    }

    public void setCanPassDoors(boolean b) { canPassDoors = b; }

    public void setCanFloat(boolean b) { canFloat = b; }

    public boolean canPassDoors() { return canPassDoors; }

    public boolean canFloat() { return canFloat; }
}
