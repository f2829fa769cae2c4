/*
 * Runs an A* search that can be split across calls, over block positions paired with one of eight
 * 45-degree headings, for a vehicle whose footprint and movement limits come from TankTerrain.
 * begin snaps the start and goal to standable surfaces, accepts a direct path when one exists, and
 * otherwise seeds the open queue. Each advance call expands queued nodes within a count budget and
 * a 2 ms limit, until the goal is reached, the queue empties or the node cap is hit. finish then
 * walks parent links back from the node nearest the goal. begin must run before advance, and it
 * resets the node map, queue and result they share.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class TankPathfinder {

    /**
     * Indexed by heading as {dx, dz}: heading 0 is +z, heading 2 is -x, and each step is 45
     * degrees, so heading * 45 is passed to the terrain as a yaw.
     */
    private static final int[][] DIRECTIONS = {
            {0, 1}, {-1, 1}, {-1, 0}, {-1, -1},
            {0, -1}, {1, -1}, {1, 0}, {1, 1}
    };
    /**
     * Counts expansions over the whole search, including the single-step retry, because the retry
     * does not reset the count.
     */
    private static final int MAX_NODES = 12000;

    /**
     * The heading is -1 for positions where freeHeading holds, so all headings there share one
     * node.
     */
    private record Key(long position, int heading) {
    }

    private static final class Node {
        final BlockPos pos; final int heading; double cost = Double.POSITIVE_INFINITY;
        Node parent; boolean closed;
        Node(BlockPos pos, int heading) { this.pos = pos; this.heading = heading; }
    }

    /**
     * Stores the cost at insertion so advance can skip entries whose node has since found a
     * cheaper cost.
     */
    private record Entry(Node node, double cost, double priority) {
    }

    /**
     * headings is a bitmask where bit n blocks heading n; height is compared with a node's Y.
     */
    public record Blockage(int height, int headings) {
    }

    private final TankTerrain terrain;
    private final Map<Key, Node> nodes = new HashMap<>();
    private final PriorityQueue<Entry> open = new PriorityQueue<>(Comparator.comparingDouble(Entry::priority));
    private final Map<Long, Blockage> obstructions;
    private BlockPos goal, start;
    private Node closest;
    private int expanded, stride, startHeading;
    private boolean done, reached;
    private List<BlockPos> result = List.of();

    public TankPathfinder(VehicleEntity vehicle) { this(vehicle, Map.of()); }
    public TankPathfinder(VehicleEntity vehicle, Map<Long, Blockage> blocked) {
        terrain = new TankTerrain(vehicle);
        obstructions = Map.copyOf(blocked);
    }

    public void begin(BlockPos from, BlockPos goalPos, float yaw) {
        nodes.clear(); open.clear(); terrain.clearCache(); result = List.of();
        expanded = 0; done = false; reached = false; closest = null;
        start = terrain.stance(from.getX(), from.getY(), from.getZ(), 4, Math.max(4, terrain.profile().radius() + 1.0), yaw);
        goal = terrain.roadSurface(goalPos.getX(), goalPos.getY(), goalPos.getZ(), 8, 32);
        // If either point has no surface, the search ends at once with an empty path and
        // reachedGoal false.
        if (start == null || goal == null) { done = true; return; }
        List<BlockPos> direct = terrain.directPath(start, goal);
        // The direct path is used only if it has at least two points and none of its steps leaves
        // a column along a blocked heading.
        if (direct != null && direct.size() > 1 && directAllowed(direct)) {
            result = direct; done = true; reached = true; return;
        }
        // Wide vehicles step two blocks at a time to cut the node count; the corridor check in
        // advance then covers the block that is skipped.
        stride = terrain.profile().halfWidth() >= 1.2 ? 2 : 1;
        // Rounds yaw to the nearest sector, e.g. yaw -100 gives round(-2.22) = -2, then floorMod
        // gives heading 6.
        startHeading = Math.floorMod(Math.round(yaw / 45f), 8);
        seed();
    }

    private void seed() {
        Node node = node(start, startHeading); node.cost = 0;
        closest = node; open.add(new Entry(node, 0, heuristic(start)));
    }

    public void advance(int budget) {
        if (done) return;
        // The clock is checked only after the first pass, so each call expands at least one entry.
        long until = System.nanoTime() + 2_000_000L;
        for (int i = 0; i < budget && !open.isEmpty() && expanded < MAX_NODES; i++) {
            if (i > 0 && System.nanoTime() > until) return;
            Entry entry = open.poll(); Node current = entry.node();
            if (current.closed || entry.cost() > current.cost + 1.0E-6) continue;
            current.closed = true; expanded++;
            if (closest == null || heuristic(current.pos) < heuristic(closest.pos)) closest = current;
            // The goal counts as reached within squared distance 4 (about two blocks, Y included)
            // and at most one block of height difference.
            if (current.pos.distSqr(goal) <= 4 && Math.abs(current.pos.getY() - goal.getY()) <= 1) {
                closest = current; reached = true; finish(); return;
            }
            for (int heading = 0; heading < 8; heading++) {
                if (blocked(current.pos, heading)) continue;
                // A heading change needs turning room, unless the node came from a free-heading
                // position.
                if (current.heading >= 0 && heading != current.heading
                        && !terrain.turningRoom(current.pos, current.heading * 45, heading * 45)) continue;
                int[] direction = DIRECTIONS[heading];
                BlockPos next = terrain.stance(current.pos.getX() + direction[0] * stride, current.pos.getY(), current.pos.getZ() + direction[1] * stride, terrain.profile().step(), terrain.profile().fall(), heading * 45);
                // Keeps the search within 160 blocks of the start.
                if (next == null || next.distSqr(start) > 160 * 160) continue;
                if (!terrain.canTraverse(current.pos, next, heading * 45)) continue;
                if (stride > 1 && !terrain.corridor(Vec3.atBottomCenterOf(current.pos), Vec3.atBottomCenterOf(next))) continue;
                // Diagonal moves also need both adjacent straight moves to be passable
                if (direction[0] != 0 && direction[1] != 0) {
                    BlockPos first = terrain.stance(current.pos.getX() + direction[0] * stride, current.pos.getY(), current.pos.getZ(), terrain.profile().step(), terrain.profile().fall(), heading * 45);
                    BlockPos second = terrain.stance(current.pos.getX(), current.pos.getY(), current.pos.getZ() + direction[1] * stride, terrain.profile().step(), terrain.profile().fall(), heading * 45);
                    if (first == null || second == null || !terrain.canTraverse(current.pos, first, heading * 45) || !terrain.canTraverse(current.pos, second, heading * 45)) continue;
                }
                Node neighbor = node(next, heading); if (neighbor.closed) continue;
                // The turn is measured the short way round, e.g. from heading 1 to 7 gives min(6,
                // 2) = 2 sectors, a 1.1 penalty.
                int turn = current.heading < 0 ? 0 : Math.abs(heading - current.heading);
                turn = Math.min(turn, 8 - turn);
                // Example: a flat diagonal step of one block after a 90-degree turn costs sqrt(2)
                // + 2 * 0.55 ≈ 2.51.
                double cost = current.cost + Math.sqrt(current.pos.distSqr(next)) + turn * 0.55 + Math.abs(next.getY() - current.pos.getY()) * 0.6;
                if (cost >= neighbor.cost) continue;
                neighbor.cost = cost; neighbor.parent = current;
                // Weighting the heuristic by 1.15 steers the search toward the goal faster, at the
                // cost of paths that may not be the shortest.
                open.add(new Entry(neighbor, cost, cost + heuristic(next) * 1.15));
            }
        }
        // Coarse search exhausted: retry with single-block steps
        if (open.isEmpty() && stride > 1 && expanded < MAX_NODES) {
            // Starts over from the start node with one-block steps, and seed resets closest to
            // that node.
            stride = 1; nodes.clear(); open.clear(); seed(); return;
        }
        if (open.isEmpty() || expanded >= MAX_NODES) finish();
    }

    private Node node(BlockPos pos, int heading) {
        // A node made at a free-heading position gets heading -1, so moves out of it pay no turn
        // cost and need no turning-room check.
        int key = terrain.freeHeading(pos) ? -1 : heading;
        return nodes.computeIfAbsent(new Key(pos.asLong(), key), ignored -> new Node(pos, key));
    }

    private boolean blocked(BlockPos pos, int heading) {
        Blockage value = obstructions.get(ChunkPos.asLong(pos.getX(), pos.getZ()));
        return value != null && Math.abs(value.height() - pos.getY()) <= terrain.profile().radius() + 1.0
                && (value.headings() & (1 << heading)) != 0;
    }

    private boolean directAllowed(List<BlockPos> path) {
        for (int i = 1; i < path.size(); i++) {
            BlockPos delta = path.get(i).subtract(path.get(i - 1));
            // Finds the heading of each step with atan2(-dx, dz), e.g. dx = -1, dz = 0 gives 90
            // degrees, or heading 2, matching DIRECTIONS.
            int heading = Math.floorMod(Math.round((float) Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ())) / 45f), 8);
            if (blocked(path.get(i - 1), heading)) return false;
        }
        return true;
    }

    private double heuristic(BlockPos pos) {
        // Horizontal straight-line distance plus 0.8 per block of height difference.
        return Math.hypot(pos.getX() - goal.getX(), pos.getZ() - goal.getZ()) + Math.abs(pos.getY() - goal.getY()) * 0.8;
    }

    private void finish() { done = true; result = preview(); }

    public List<BlockPos> preview() {
        // A search that never left the start gives an empty path, not a single point.
        if (closest == null || closest.parent == null) return List.of();
        ArrayList<BlockPos> path = new ArrayList<>();
        for (Node node = closest; node != null; node = node.parent) path.add(node.pos);
        Collections.reverse(path);
        return List.copyOf(path);
    }

    public List<BlockPos> findPath(BlockPos from, BlockPos goal) {
        // Runs the search to completion in this call with a yaw of 0, so the search starts facing
        // heading 0.
        begin(from, goal, 0);
        while (!done) advance(256);
        return result;
    }

    public boolean isDone() { return done; }
    public boolean reachedGoal() { return reached; }
    public List<BlockPos> path() { return result; }
    public int expandedNodes() { return expanded; }
    public TankTerrain terrain() { return terrain; }
    /**
     * Does nothing.
     */
    public void setDebug(boolean enabled) {}
}
