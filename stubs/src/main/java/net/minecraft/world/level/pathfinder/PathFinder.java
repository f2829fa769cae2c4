// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

    /**
     * A* from the evaluator's start over the neighbours it accepts, within maxRange of the start. The path ends at
     * the first target within accuracy; when none is reached, at the node that came closest (a partial path).
     */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null || targets.isEmpty()) return null;
            PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
            Set<Node> closed = new HashSet<>();
            Map<Node, Float> best = new HashMap<>();
            start.g = 0.0F;
            start.h = start.f = heuristic(start, targets);
            start.cameFrom = null;
            open.add(start);
            best.put(start, 0.0F);
            Node closest = start, reached = null;
            int visits = 0, limit = (int) (maxVisitedNodes * searchDepthMultiplier);
            Node[] neighbours = new Node[32];
            while (!open.isEmpty() && visits++ < limit) {
                Node node = open.poll();
                if (!closed.add(node)) continue;
                // Reaching is judged here by straight-line distance, stopping at the first target
                // met. Minecraft compares the Manhattan distance with accuracy and marks every
                // target within it before stopping.
                if (heuristic(node, targets) <= accuracy) { reached = node; break; }
                if (node.h < closest.h) closest = node;
                int count = nodeEvaluator.getNeighbors(neighbours, node);
                for (int i = 0; i < count; i++) {
                    Node next = neighbours[i];
                    // The range here is straight-line distance from the start. Minecraft limits
                    // the walked distance along the path instead.
                    if (closed.contains(next) || next.distanceTo(start) >= maxRange) continue;
                    float g = node.g + node.distanceTo(next) + next.costMalus;
                    if (g >= best.getOrDefault(next, Float.MAX_VALUE)) continue;
                    best.put(next, g);
                    next.cameFrom = node;
                    next.g = g;
                    // Minecraft weights this estimate by 1.5 before adding it to g. The stub uses
                    // it unweighted.
                    next.h = heuristic(next, targets);
                    next.f = g + next.h;
                    open.add(next);
                }
            }
            Node end = reached != null ? reached : closest;
            BlockPos target = targets.iterator().next();
            for (BlockPos t : targets) if (end.distanceTo(t) < end.distanceTo(target)) target = t;
            List<Node> nodes = new ArrayList<>();
            for (Node n = end; n != null; n = n.cameFrom) nodes.add(n);
            Collections.reverse(nodes);
            return new Path(nodes, target, reached != null);
        } finally {
            nodeEvaluator.done();
        }
    }

    private static float heuristic(Node node, Set<BlockPos> targets) {
        float h = Float.MAX_VALUE;
        for (BlockPos t : targets) h = Math.min(h, node.distanceTo(t));
        return h;
    }
}
