/*
 * Moves a vehicle-authorized ArmyEntity to board its bound ground vehicle, and the goal runs only
 * while the soldier rides nothing. Each tick looks up the bound vehicle on the server. If that
 * vehicle is a live VehicleEntity that GroundVehicleProfile allows, the soldier boards it within 5
 * blocks or paths toward it. Otherwise the soldier follows its commander or a squad-mate. This
 * goal does no driving; mounting ends it.
 */
package com.lorrovia.myorderliness.common.api.entity.goal;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.GroundVehicleProfile;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ArmyServingGoal extends Goal {

    private static final double FOLLOW_SPEED      = 1.2D;
    private static final double FOLLOW_DIST_SQ    = 4.0D;
    private static final double MOVE_TO_VEHICLE_SPEED = 1.2D;
    private static final double BOARD_DIST_SQ     = 25.0D; // 5 格距离（5²=25），满足附车条件
    private static final int RECALC_INTERVAL       = 40;

    private final ArmyEntity soldier;
    private int recalcTimer = 0;
    private LivingEntity followTarget;

    public ArmyServingGoal(ArmyEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!soldier.isVehicleAuthorized()) return false;
        // Riding anything, including the bound vehicle after boarding, makes this false and ends
        // the goal.
        return soldier.getVehicle() == null;
    }

    @Override public boolean canContinueToUse() { return canUse(); }

    @Override
    public void stop() { soldier.getNavigation().stop(); followTarget = null; }

    @Override
    public void tick() {
        UUID vehicleUuid = soldier.getBoundVehicleUuid();
        if (vehicleUuid != null) {
            Entity vehicle = null;
            if (soldier.level() instanceof ServerLevel serverLevel) {
                vehicle = serverLevel.getEntity(vehicleUuid);
            }
            // A vehicle that is missing, dead, not a VehicleEntity, or rejected by canOperate
            // falls through to the following logic.
            if (vehicle instanceof VehicleEntity ground
                    && GroundVehicleProfile.canOperate(ground) && vehicle.isAlive()) {
                if (soldier.isPassenger()) return;
                // Full 3D distance, so height counts here, unlike the airship goal's horizontal
                // check.
                double distSq = soldier.distanceToSqr(vehicle);
                if (distSq < BOARD_DIST_SQ) {
                    soldier.getNavigation().stop();
                    // Boarding passes true as the force argument of startRiding.
                    soldier.startRiding(vehicle, true);
                    return;
                }
                // 附车移动：不调用 lookAt/moveControl
                soldier.getNavigation().moveTo(vehicle, MOVE_TO_VEHICLE_SPEED);
                return;
            }
        }
        if (soldier.isAwaitingPosition()) { soldier.getNavigation().stop(); return; }
        tickFollow();
    }

    private void tickFollow() {
        // Counts down each tick and searches again every 40 ticks; a dead or missing target forces
        // an immediate search.
        if (--recalcTimer <= 0) { recalcTimer = RECALC_INTERVAL; followTarget = findFollowTarget(); }
        if (followTarget == null || !followTarget.isAlive()) {
            recalcTimer = 0; followTarget = findFollowTarget(); if (followTarget == null) return;
        }
        double distSq = soldier.distanceToSqr(followTarget);
        // Beyond 2 blocks the soldier paths to the target; closer than that it stops and faces it.
        if (distSq > FOLLOW_DIST_SQ) soldier.getNavigation().moveTo(followTarget, FOLLOW_SPEED);
        else { soldier.getNavigation().stop(); soldier.getLookControl().setLookAt(followTarget, 30f, 30f); }
    }

    /**
     * Returns the commander when that player is alive in this level. Otherwise it returns the
     * first living, vehicle-authorized ArmyEntity with the same commander within 48 blocks. It
     * returns null without a commander UUID.
     */
    private LivingEntity findFollowTarget() {
        Level level = soldier.level(); if (level == null) return null;
        UUID commanderUuid = soldier.getCommanderUuid(); if (commanderUuid == null) return null;
        Player commander = level.getPlayerByUUID(commanderUuid);
        if (commander != null && commander.isAlive()) return commander;
        AABB box = soldier.getBoundingBox().inflate(48.0);
        for (ArmyEntity other : level.getEntitiesOfClass(ArmyEntity.class, box)) {
            if (other != soldier && other.isAlive() && other.isVehicleAuthorized()
                    && commanderUuid.equals(other.getCommanderUuid())) return other;
        }
        return null;
    }
}
