/*
 * Drives a vehicle-authorized AirForceEntity while it is on foot or riding an airship, running on
 * every tick. Each tick first looks up the bound vehicle on the server. If it is alive, the
 * soldier flies it when mounted, boards it when close enough, or walks toward it. Without one, the
 * soldier follows its commander or a squad-mate. Flight is steered by flags in the vehicle's
 * persistent data, checked in this order: shutdown, takeoff, return, then the soldier's fly-to
 * target. One lazily created AirShipController in navCtrl is shared across those modes.
 */
package com.lorrovia.myorderliness.common.api.entity.goal;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.AirShipController;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class AirShipServerGoal extends Goal {

    private static final double FOLLOW_SPEED      = 1.0D;
    /**
     * Squared distance, so following stops within 2 blocks of the target.
     */
    private static final double FOLLOW_DIST_SQ    = 4.0D;
    private static final double MOVE_TO_VEHICLE_SPEED = 1.0D;
    private static final int RECALC_INTERVAL       = 40;
    private static final double TAKEOFF_ALTITUDE   = 50.0D;
    public static final double RETURN_ALTITUDE    = 50.0D;
    /**
     * Squared horizontal distance of 8 blocks, with height ignored, so a soldier standing under a
     * hovering airship can still board it.
     */
    private static final double BOARD_H_DIST_SQ  = 64.0D;

    private final AirForceEntity soldier;
    private int recalcTimer      = 0;
    private @Nullable LivingEntity followTarget;
    /**
     * Kept between ticks and reused when the flight mode changes, with only its destination
     * replaced; it is reset to null on shutdown, on a missing return point, and in stop().
     */
    private @Nullable AirShipController navCtrl = null;

    public AirShipServerGoal(AirForceEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public boolean canUse() {
        // Staying on foot or in an airship keeps the goal alive, because canContinueToUse repeats
        // this test; mounting any other vehicle ends it and stop() drops the controller.
        if (!soldier.isVehicleAuthorized()) return false;
        Entity vehicle = soldier.getVehicle();
        return vehicle == null
                || (vehicle instanceof VehicleEntity ve
                && ve.getVehicleType() == VehicleType.AIRSHIP);
    }

    @Override public boolean canContinueToUse() { return canUse(); }

    @Override
    public void stop() {
        soldier.getNavigation().stop();
        followTarget = null;
        navCtrl = null;
    }

    @Override
    public void tick() {
        UUID vehicleUuid = soldier.getBoundVehicleUuid();
        if (vehicleUuid != null) {
            Entity vehicle = null;
            if (soldier.level() instanceof ServerLevel serverLevel) {
                vehicle = serverLevel.getEntity(vehicleUuid);
            }
            if (vehicle != null && vehicle.isAlive()) {
                // Once riding, the tick goes to flight control instead of boarding.
                if (soldier.isPassenger()) {
                    tickFlight();
                    return;
                }
                double dx = soldier.getX() - vehicle.getX();
                double dz = soldier.getZ() - vehicle.getZ();
                // Example: dx=6 and dz=5 give 61 < 64, so the soldier boards at once.
                if (dx * dx + dz * dz < BOARD_H_DIST_SQ) {
                    soldier.getNavigation().stop();
                    soldier.startRiding(vehicle);
                    return;
                }
                soldier.getNavigation().moveTo(vehicle, MOVE_TO_VEHICLE_SPEED);
                return;
            }
        }
        // Reached only when there is no live bound vehicle; the soldier then holds still instead
        // of following.
        if (soldier.isAwaitingPosition()) { soldier.getNavigation().stop(); return; }
        tickFollow();
    }

    private void tickFlight() {
        Entity vehicleEntity = soldier.getVehicle();
        if (!(vehicleEntity instanceof VehicleEntity vehicle)) return;
        // Only the pilot steers; other passengers leave the vehicle's inputs alone.
        if (!soldier.isPilot()) return;
        CompoundTag data = vehicle.getPersistentData();

        // Shutdown outranks every other mode and discards the controller, so the next flight
        // starts with a fresh one.
        if (data.getBoolean("MyOrderlinessShutdown")) {
            navCtrl = null;
            AirShipController.clearAllInputs(vehicle);
            return;
        }

        if (data.getBoolean("HelicopterTakeoff")) {
            double groundY = soldier.level().getHeight(
                    Heightmap.Types.MOTION_BLOCKING,
                    vehicle.getBlockX(), vehicle.getBlockZ());
            // Example: ground height 64 with no stored target gives a target Y of 114.
            double targetY = data.contains("HelicopterTargetY")
                    ? data.getDouble("HelicopterTargetY")
                    : groundY + TAKEOFF_ALTITUDE;

            if (navCtrl == null) navCtrl = new AirShipController(vehicle);
            navCtrl.navigateTo(new net.minecraft.core.BlockPos(vehicle.getBlockX(), (int)targetY, vehicle.getBlockZ()));
            navCtrl.tick();

            // Both takeoff flags are cleared once the vehicle is within 2 blocks of the target and
            // its vertical speed is under 0.06, so later ticks fall through to the lower-priority
            // modes.
            if (Math.abs(vehicle.getY() - targetY) < 2.0 && Math.abs(vehicle.getDeltaMovement().y) < 0.06) {
                data.remove("HelicopterTakeoff");
                data.remove("HelicopterTargetY");
            }
            return;
        }

        if (data.getBoolean("HelicopterReturn")) {
            tickReturn(vehicle, data);
            return;
        }

        // FlyTo：直接导航到目标位置
        if (soldier.getFlyToTarget() != null) { tickFlyTo(); return; }

        // With no mode flag set, an existing controller keeps ticking toward its last destination;
        // with none, the vehicle's inputs are cleared.
        if (navCtrl != null) navCtrl.tick();
        else AirShipController.clearAllInputs(vehicle);
    }

    private void tickReturn(VehicleEntity vehicle, CompoundTag data) {
        BlockPos returnPos = ReturnPointEditPayload.effectiveReturnPos(vehicle);
        // Without a return point, both return flags and the controller are dropped, ending the
        // return.
        if (returnPos == null) {
            data.remove("HelicopterReturn");
            data.remove("MyOrderlinessReturn");
            navCtrl = null;
            return;
        }
        if (navCtrl == null) {
            navCtrl = new AirShipController(vehicle);
            navCtrl.navigateTo(returnPos);
        }
        // The current return position is passed again on every tick.
        navCtrl.navigateTo(returnPos);
        navCtrl.tick();
        // The flags are cleared on arrival but navCtrl is kept, so the idle branch in tickFlight
        // keeps ticking it.
        if (navCtrl.hasArrived()) {
            data.remove("HelicopterReturn");
            data.remove("MyOrderlinessReturn");
        }
    }

    private void tickFlyTo() {
        Entity vehicleEntity = soldier.getVehicle();
        if (!(vehicleEntity instanceof VehicleEntity vehicle)) return;
        if (soldier.getFlyToTarget() == null) return;
        if (navCtrl == null) {
            navCtrl = new AirShipController(vehicle);
            navCtrl.navigateTo(soldier.getFlyToTarget());
        }
        // The destination is re-sent each tick, and the fly-to target is cleared once the
        // controller reports arrival.
        navCtrl.navigateTo(soldier.getFlyToTarget());
        navCtrl.tick();
        if (navCtrl.hasArrived()) soldier.clearFlyTo();
    }

    private void tickFollow() {
        // The timer counts down once per tick, so the target is searched for again every 40 ticks.
        if (--recalcTimer <= 0) { recalcTimer = RECALC_INTERVAL; followTarget = findFollowTarget(); }
        if (followTarget == null || !followTarget.isAlive()) {
            // Setting the timer to 0 makes the next tick search again and then restart the 40-tick
            // interval.
            recalcTimer = 0; followTarget = findFollowTarget(); if (followTarget == null) return;
        }
        double distSq = soldier.distanceToSqr(followTarget);
        if (distSq > FOLLOW_DIST_SQ) soldier.getNavigation().moveTo(followTarget, FOLLOW_SPEED);
        else { soldier.getNavigation().stop(); soldier.getLookControl().setLookAt(followTarget, 30f, 30f); }
    }

    /**
     * Returns the commander if that player is alive in this level. Otherwise it returns the first
     * living, vehicle-authorized AirForceEntity with the same commander inside a box grown by 48
     * blocks on each side. It returns null when there is no commander UUID.
     */
    private @Nullable LivingEntity findFollowTarget() {
        Level level = soldier.level(); if (level == null) return null;
        UUID commanderUuid = soldier.getCommanderUuid(); if (commanderUuid == null) return null;
        Player commander = level.getPlayerByUUID(commanderUuid);
        if (commander != null && commander.isAlive()) return commander;
        AABB box = soldier.getBoundingBox().inflate(48.0);
        for (AirForceEntity other : level.getEntitiesOfClass(AirForceEntity.class, box)) {
            if (other != soldier && other.isAlive() && other.isVehicleAuthorized()
                    && commanderUuid.equals(other.getCommanderUuid())) return other;
        }
        return null;
    }
}
