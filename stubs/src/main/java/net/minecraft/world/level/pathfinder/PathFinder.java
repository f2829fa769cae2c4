// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) { this.nodeEvaluator = nodeEvaluator; this.maxVisitedNodes = maxVisitedNodes; }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    /** A* over the evaluator's neighbours; without reaching a target the path leads to the node found closest to one. */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        Node start = nodeEvaluator.getStart();
        if (start == null) { nodeEvaluator.done(); return null; }
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        start.h = distance(start, targets);
        start.f = start.h;
        start.heapIdx = 0;
        open.add(start);
        Node best = start, reached = null;
        Node[] neighbours = new Node[32];
        for (int visited = 0; !open.isEmpty() && visited < maxVisitedNodes * searchDepthMultiplier; visited++) {
            Node node = open.poll();
            if (node.closed) continue;
            node.closed = true;
            for (BlockPos target : targets)
                if (Math.abs(node.x - target.getX()) + Math.abs(node.y - target.getY()) + Math.abs(node.z - target.getZ()) <= accuracy) reached = node;
            if (reached != null) break;
            if (node.h < best.h) best = node;
            if (node.distanceTo(start) >= maxRange) continue;
            for (int i = 0, n = nodeEvaluator.getNeighbors(neighbours, node); i < n; i++) {
                Node next = neighbours[i];
                float g = node.g + node.distanceTo(next) + next.costMalus;
                if (next.closed || next.heapIdx >= 0 && g >= next.g) continue;
                next.cameFrom = node;
                next.g = g;
                next.h = distance(next, targets);
                next.f = g + next.h * 1.5F;
                next.heapIdx = 0;
                open.add(next);
            }
        }
        Node end = reached != null ? reached : best;
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) nodes.add(0, n);
        BlockPos target = targets.stream().min(Comparator.comparingDouble(end::distanceTo)).orElseThrow();
        nodeEvaluator.done();
        return new Path(nodes, target, reached != null);
    }

    private static float distance(Node node, Set<BlockPos> targets) {
        float best = Float.MAX_VALUE;
        for (BlockPos target : targets) best = Math.min(best, node.distanceTo(target));
        return best;
    }
}
