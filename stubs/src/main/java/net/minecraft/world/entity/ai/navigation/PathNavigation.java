// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    private float maxVisitedNodesMultiplier = 1.0F;
    private BlockPos targetPos;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        double range = mob.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE) ? mob.getAttributeBaseValue(Attributes.FOLLOW_RANGE) : 16.0;
        this.pathFinder = createPathFinder(Mth.floor(range * 16.0));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected boolean canUpdatePath() { return true; }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    public void setMaxVisitedNodesMultiplier(float multiplier) { maxVisitedNodesMultiplier = multiplier; }

    public void resetMaxVisitedNodesMultiplier() { maxVisitedNodesMultiplier = 1.0F; }

    public BlockPos getTargetPos() { return targetPos; }

    public void setSpeedModifier(double speed) { speedModifier = speed; }

    public boolean canFloat() { return canFloat; }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
        if (nodeEvaluator != null) nodeEvaluator.setCanFloat(canFloat);
    }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    public Path createPath(BlockPos pos, int accuracy) { return createPath(Set.of(pos), 8, false, accuracy); }

    public Path createPath(Entity entity, int accuracy) { return createPath(Set.of(entity.blockPosition()), 16, true, accuracy); }

    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return createPath(targets, regionOffset, offsetUpward, accuracy, (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        // The game also returns null when the mob is below the world's minimum build height.
        if (targets.isEmpty() || !canUpdatePath()) return null;
        // A path still under way to the same target is kept, as the game does, so asking again each tick does not restart it.
        if (path != null && !path.isDone() && targets.contains(path.getTarget())) return path;
        BlockPos start = offsetUpward ? mob.blockPosition().above() : mob.blockPosition();
        int r = (int) (followRange + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(level, start.offset(-r, -r, -r), start.offset(r, r, r));
        Path found = pathFinder.findPath(region, mob, targets, followRange, accuracy, maxVisitedNodesMultiplier);
        if (found != null && found.getTarget() != null) targetPos = found.getTarget();
        return found;
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(createPath(x, y, z, accuracy), speed); }

    public boolean moveTo(Entity entity, double speed) {
        Path p = createPath(entity, 1);
        return p != null && moveTo(p, speed);
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        // The game keeps its current path when the new one is the same, trims it, and fails on a
        // path with no nodes.
        this.path = path;
        if (isDone()) return false;
        speedModifier = speed;
        return true;
    }

    public Path getPath() { return path; }

    public boolean isDone() { return path == null || path.isDone(); }

    public boolean isInProgress() { return !isDone(); }

    public void stop() { path = null; }

    /**
     * Much less than the game: there is no stuck detection, no corner cutting, no canUpdatePath
     * test and no ground-height Y. The waypoint test is a circle, where the game tests x and z
     * each against the reach.
     */
    public void tick() {
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        double dx = next.x - mob.getX(), dz = next.z - mob.getZ();
        double reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        if (dx * dx + dz * dz < reach * reach && Math.abs(next.y - mob.getY()) < 1.0) path.advance();
        if (isDone()) return;
        next = path.getNextEntityPos(mob);
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    public boolean isStableDestination(BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isSolidRender(level, below);
    }
}
