/*
 * Builds a walking path from a given start block to one goal block, searching only a cube around
 * the start with a cap on visited nodes.
 */
package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/** Obstacle-aware walking path searched within a bounded region around the start. */
final class SoldierGroundPath {
    private SoldierGroundPath() {}

    static Path from(AbstractSoldier soldier, BlockPos start, BlockPos goal) {
        double distance = Math.sqrt(start.distSqr(goal));
        // Goals more than 96 blocks away, or in unloaded chunks, give null without any search.
        if (distance > 96.0 || !soldier.level().hasChunkAt(goal)) return null;
        // The radius is the distance plus 16, clamped to 32..96. Distance 10 gives 32, 50 gives 66
        // and 90 gives 96.
        int radius = (int) Math.min(96.0, Math.max(32.0, distance + 16.0));
        WalkNodeEvaluator evaluator = new WalkNodeEvaluator() {
            // Starts the search at the given block rather than at the soldier's own position.
            @Override public Node getStart() { return this.getStartNode(start); }
        };
        evaluator.setCanPassDoors(true);
        evaluator.setCanFloat(soldier.getNavigation().canFloat());
        PathNavigationRegion region = new PathNavigationRegion(soldier.level(),
                start.offset(-radius, -radius, -radius), start.offset(radius, radius, radius));
        // Caps the number of visited nodes for the search.
        return new PathFinder(evaluator, 1536).findPath(region, soldier, Set.of(goal), radius, 0, 1.0F);
    }
}
