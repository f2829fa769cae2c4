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

    public Node getStart() { return mob == null ? null : getStartNode(mob.blockPosition()); }

    protected Node getStartNode(BlockPos pos) { return getNode(pos); }

    public int getNeighbors(Node[] out, Node node) { return 0; }

    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) { return getPathType(context, x, y, z); }

    public PathType getPathType(PathfindingContext context, int x, int y, int z) { return PathType.BLOCKED; }

    public void setCanPassDoors(boolean b) { canPassDoors = b; }

    public void setCanFloat(boolean b) { canFloat = b; }

    public boolean canPassDoors() { return canPassDoors; }

    public boolean canFloat() { return canFloat; }
}
