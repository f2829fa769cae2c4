/*
 * Turns a soldier toward where it walks while it marches or follows a path with no engagement
 * target, and otherwise leaves looking to vanilla. faceTravel aims two path nodes past the
 * soldier's nearest upcoming node, or at the march destination when no path is active.
 */
package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Keeps Minecraft's front aligned with unified locomotion. */
public class SoldierLookControl extends LookControl {
    private final AbstractSoldier soldier;

    public SoldierLookControl(AbstractSoldier soldier) {
        super(soldier);
        this.soldier = soldier;
    }

    private boolean walking() {
        return !soldier.isPassenger() && !soldier.isVehicleAuthorized()
                && !soldier.isWallClimbing() && soldier.getEngagementTarget() == null
                && (soldier.rtsMove().isMarching() || soldier.getNavigation().isInProgress());
    }

    @Override
    public void tick() {
        // Vanilla look is skipped while walking so it cannot pull the head away from the heading
        // that faceTravel sets.
        if (!walking()) super.tick();
    }

    /** Turn before travel so the unified hitbox/model never faces across a strafe/crab path. */
    public void faceTravel(double deltaX, double deltaZ) {
        if (!walking()) return;
        Vec3 routeLook = routeAhead();
        if (routeLook != null) {
            deltaX = routeLook.x - soldier.getX();
            deltaZ = routeLook.z - soldier.getZ();
        }
        // Under 0.01 blocks of offset the previous yaw is kept, because atan2 of near-zero values
        // is unstable. The minus 90 makes travel along +X give yaw -90.
        float yaw = deltaX * deltaX + deltaZ * deltaZ < 1.0E-4D
                ? soldier.yRotO
                : (float) (Mth.atan2(deltaZ, deltaX) * 180.0D / Math.PI) - 90.0F;
        soldier.setYRot(Mth.approachDegrees(soldier.yRotO, yaw, 24.0F));
        soldier.yBodyRot = Mth.approachDegrees(soldier.yBodyRotO, yaw, 24.0F);
        soldier.yHeadRot = Mth.approachDegrees(soldier.yHeadRotO, yaw, 30.0F);
        soldier.setXRot(Mth.approachDegrees(soldier.getXRot(), 0.0F, 20.0F));
    }

    private Vec3 routeAhead() {
        Path path = soldier.getNavigation().getPath();
        if (path == null || path.isDone()) {
            return soldier.rtsMove().isMarching() ? soldier.rtsMove().destination() : null;
        }

        int nearest = path.getNextNodeIndex();
        double best = Double.POSITIVE_INFINITY;
        int first = nearest;
        int last = Math.min(path.getNodeCount(), first + 12);
        for (int i = first; i < last; i++) {
            Node node = path.getNode(i);
            double dx = node.x + 0.5D - soldier.getX();
            double dy = node.y - soldier.getY();
            double dz = node.z + 0.5D - soldier.getZ();
            // Height counts a quarter in squared terms, so a node two blocks higher scores like
            // one block away horizontally.
            double score = dx * dx + dz * dz + dy * dy * 0.25D;
            if (score < best) {
                best = score;
                nearest = i;
            }
        }
        // Looks two nodes past the nearest, clamped to the last node. With next index 5, nearest 6
        // and count 8, this gives node 7.
        return path.getEntityPosAtNode(soldier, Math.min(nearest + 2, path.getNodeCount() - 1));
    }
}
