/*
 * Keeps a global memory of thinned-out paths keyed by formation anchor, so that soldiers of one
 * formation can reuse a route found by another member. Recording samples every fourth node plus
 * the end node. It replaces any route for the same anchor and evicts the oldest once more than
 * sixteen are stored. Lookups ignore routes older than 1200 ticks or stamped later than the
 * current game time. findHop picks one waypoint from the anchor's route as an intermediate target.
 * All state lives in one static deque with no synchronization.
 */
package com.lorrovia.myorderliness.utils;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

import org.jetbrains.annotations.Nullable;

/**
 * 编队路线记忆：某个士兵寻路成功后，按编队锚点把路线抽稀成路标记录下来；
 * 同一锚点的其他士兵可借助 {@link #findHop} 取一个路标作为中途目标。
 * 每个锚点只保留最新一条路线，总数与时效都有上限。
 */
public final class SquadPathMemory {

    /** 最多保留的路线条数,超出时丢弃最旧的。 */
    private static final int MAX_ROUTES = 16;
    /** 路线有效期(tick)。 */
    private static final long MAX_AGE_TICKS = 1200L;
    /** 路标抽稀:每 4 个节点取一个。 */
    private static final int WAYPOINT_STEP = 4;
    /** 普通记录所需的最少节点数,过短的路线不共享。 */
    private static final int MIN_NODES_TO_SHARE = 10;

    private SquadPathMemory() {}

    /** 一条记录:锚点、路标、记录时的游戏时间、寻路者名字。 */
    private record RecordedRoute(BlockPos anchor, List<BlockPos> waypoints, long gameTime, String finder) {}

    /**
     * The deque runs oldest first. addLast on record and removeFirst on overflow keep that order,
     * and recording leaves at most one entry per anchor.
     */
    private static final ArrayDeque<RecordedRoute> ROUTES = new ArrayDeque<>();

    /** 以士兵自身的编队锚点记录路线(需足够长)。 */
    public static void record(AbstractSoldier finder, Path path) {
        recordRoute(finder.getFormationAnchor(), path, finder.getName().getString(), finder.level().getGameTime(), MIN_NODES_TO_SHARE);
    }

    /** 以指定锚点记录路线(需足够长)。 */
    public static void record(BlockPos anchor, Path path, String finderName, long gameTime) {
        recordRoute(anchor, path, finderName, gameTime, MIN_NODES_TO_SHARE);
    }

    /** 以指定锚点记录路线,不限最少节点数。 */
    public static void recordForced(BlockPos anchor, Path path, String finderName, long gameTime) {
        recordRoute(anchor, path, finderName, gameTime, 0);
    }

    private static void recordRoute(BlockPos anchor, Path path, String finderName, long gameTime, int minNodes) {
        // With minNodes 0, as recordForced passes, only the null checks can reject a path here.
        if (anchor == null || path == null || path.getNodeCount() < minNodes) return;
        List<BlockPos> wps = new ArrayList<>();
        // For example, a 10-node path yields nodes 0, 4 and 8. End node 9 is then appended, giving
        // four waypoints.
        for (int i = 0; i < path.getNodeCount(); i += WAYPOINT_STEP) {
            wps.add(path.getNode(i).asBlockPos());
        }
        // 终点总是作为最后一个路标
        BlockPos end = Objects.requireNonNull(path.getEndNode()).asBlockPos();
        if (wps.isEmpty() || !wps.get(wps.size() - 1).equals(end)) wps.add(end);
        // A one-node path fails here, because its only sample is also its end node.
        if (wps.size() < 2) return;
        // 同一锚点只保留最新的一条
        ROUTES.removeIf(r -> r.anchor.equals(anchor));
        ROUTES.addLast(new RecordedRoute(anchor.immutable(), List.copyOf(wps), gameTime, finderName));
        while (ROUTES.size() > MAX_ROUTES) ROUTES.removeFirst();
        if (Modutils.PATH_DEBUG) {
            Modutils.LOGGER.info("[path] share-finder {} 路线 {} 个路标 (锚点 {} {} {})",
                finderName, wps.size(), anchor.getX(), anchor.getY(), anchor.getZ());
        }
    }

    /** 该士兵的编队锚点是否有未过期的路线。 */
    public static boolean hasRoute(AbstractSoldier soldier) {
        BlockPos anchor = soldier.getFormationAnchor();
        if (anchor == null) return false;
        long now = soldier.level().getGameTime();
        for (RecordedRoute r : ROUTES) {
            if (r.anchor.equals(anchor)) {
                long age = now - r.gameTime;
                // The first route with a matching anchor decides the answer. Since recording keeps
                // one route per anchor, that is the only one.
                return age >= 0 && age <= MAX_AGE_TICKS;
            }
        }
        return false;
    }

    /**
     * 在士兵编队锚点的未过期路线上找一个中途路标;没有合适路标时返回 null。
     */
    @Nullable
    public static BlockPos findHop(AbstractSoldier soldier, BlockPos mySlot) {
        return findHop(soldier.getFormationAnchor(), soldier, mySlot);
    }

    /** 在指定锚点的未过期路线上找一个中途路标;没有合适路标时返回 null。 */
    @Nullable
    public static BlockPos findHop(BlockPos anchor, AbstractSoldier soldier, BlockPos mySlot) {
        if (anchor == null) return null;
        long now = soldier.level().getGameTime();
        RecordedRoute route = null;
        for (RecordedRoute r : ROUTES) {
            if (!r.anchor.equals(anchor)) continue;
            long age = now - r.gameTime;
            if (age >= 0 && age <= MAX_AGE_TICKS) {
                route = r;
                break;
            }
        }
        if (route == null) return null;
        // 在比我离槽位至少近 1 格的路标中,取离我最近的那个
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // All distances are horizontal only. Y is ignored, so a waypoint at another height can
        // still be picked.
        double myToSlot = horiz(soldier.blockPosition(), mySlot);
        for (BlockPos w : route.waypoints()) {
            // A waypoint must be at least one block closer to the slot than the soldier is. For
            // example, a soldier 10 blocks from the slot accepts only waypoints at 9 or less.
            if (horiz(w, mySlot) > myToSlot - 1.0) continue;  // 不能让我更接近槽位
            double wToMe = horiz(w, soldier.blockPosition());
            // 离我太近的路标跳过
            if (wToMe < 2.5) continue;
            if (wToMe < bestD) { bestD = wToMe; best = w; }
        }
        // The result is null when every waypoint fails one of the two filters.
        return best;
    }

    private static double horiz(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
