// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public Node getNode(int i) { return nodes.get(i); }

    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public void setNextNodeIndex(int i) { nextNodeIndex = i; }

    public Vec3 getEntityPosAtNode(Entity entity, int i) {
        Node n = nodes.get(i);
        double off = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(n.x + off, n.y, n.z + off);
    }

    public BlockPos getNodePos(int i) { return nodes.get(i).asBlockPos(); }

    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }

    public Node getNextNode() { return nodes.get(nextNodeIndex); }

    public boolean canReach() { return reached; }

    public BlockPos getTarget() { return target; }
}
