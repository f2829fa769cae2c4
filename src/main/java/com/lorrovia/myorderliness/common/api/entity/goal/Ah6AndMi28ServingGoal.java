/*
 * Lets an authorized AirForceEntity serve a helicopter. On foot, it walks to its bound vehicle and
 * boards it. With no bound vehicle, or when that vehicle is missing or dead, it follows its
 * commander, or another authorized soldier of the same commander. When piloting, each tick runs
 * one branch of a prioritized chain: takeoff, return-and-land, fly-to, patrol with attack,
 * engine-off idle, or hover. Takeoff and return come from flags in the vehicle's persistent NBT;
 * fly-to and patrol come from the soldier's orders. The flight, patrol and attack controllers are
 * rebuilt whenever the ridden vehicle changes and are dropped in stop(). setCourse caches the
 * current target so navigation is only reissued when the task or target really changes.
 */
package com.lorrovia.myorderliness.common.api.entity.goal;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.HelicopterAttackController;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.HelicopterController;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.PatrolController;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class Ah6AndMi28ServingGoal extends Goal {

    /** Default climb above the current height when taking off without a target altitude. */
    public static final double RETURN_ALTITUDE = 50.0;

    /**
     * Tracks which branch of tickFlight is active, so entering a branch can be told apart from
     * continuing it.
     */
    private enum Mission { IDLE, TAKEOFF, RETURN, TRANSIT, PATROL, LAND }

    private final AirForceEntity soldier;

    /**
     * The vehicle the three controllers were built for; tickFlight compares it by identity to know
     * when to rebuild them.
     */
    private VehicleEntity controlled;
    private HelicopterController flight;
    private PatrolController patrol;
    private HelicopterAttackController attack;

    /** Currently executed task; a new order preempts and replaces it. */
    private Mission mission = Mission.IDLE;
    /** The position locked for the current task (avoids per-tick re-navigate, smooth flight). */
    private Vec3 ordered;
    /** The position fixed when the landing descent starts. */
    private Vec3 landingAnchor;

    // Ground foot-following
    private LivingEntity follow;
    /**
     * Counts down once per tick; when it reaches zero the follow target is looked up again.
     */
    private int followTimer;

    public Ah6AndMi28ServingGoal(AirForceEntity soldier) {
        this.soldier = soldier;
        // Taking MOVE and LOOK blocks other goals that need those controls while this one runs.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The goal runs only while authorized and either on foot or riding a helicopter. Boarding
        // any other vehicle ends it at the next check.
        return soldier.isVehicleAuthorized()
                && (soldier.getVehicle() == null
                || FlightVehicleProfile.isHelicopter(soldier.getVehicle()));
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Makes the controllers run on every tick instead of the reduced rate goals normally get.
        return true;
    }

    @Override
    public void stop() {
        // Everything is reset so that the next start rebuilds the controllers from scratch.
        soldier.getNavigation().stop();
        soldier.syncNavTarget(null);
        this.controlled = null;
        this.flight = null;
        this.patrol = null;
        this.attack = null;
        this.follow = null;
        this.mission = Mission.IDLE;
        this.ordered = null;
        this.landingAnchor = null;
    }

    @Override
    public void tick() {
        // A soldier with no bound vehicle flies whatever it rides. Passengers who are not the
        // pilot do nothing.
        if (soldier.getVehicle() instanceof VehicleEntity vehicle) {
            // Only fly the bound vehicle, and only as its pilot.
            if (soldier.getBoundVehicleUuid() != null
                    && !soldier.getBoundVehicleUuid().equals(vehicle.getUUID())) {
                return;
            }
            if (soldier.isPilot()) {
                tickFlight(vehicle);
            }
            return;
        }

        UUID bound = soldier.getBoundVehicleUuid();
        // Boarding is only tried on the server, where the bound entity can be looked up by UUID.
        if (bound != null && soldier.level() instanceof ServerLevel sl) {
            Entity boundEntity = sl.getEntity(bound);
            if (boardOwner(boundEntity)) {
                return;
            }
        }

        // While waiting for a position, the soldier stands still and does not follow anyone.
        if (soldier.isAwaitingPosition()) {
            soldier.getNavigation().stop();
            return;
        }

        // The target is looked up again every 40 ticks, or at once when there is none or it has
        // died. The fallback takes the first matching soldier within 48 blocks.
        if (--followTimer <= 0 || follow == null || !follow.isAlive()) {
            followTimer = 40;
            UUID commander = soldier.getCommanderUuid();
            follow = commander == null ? null : soldier.level().getPlayerByUUID(commander);
            // 找不到指挥官玩家时：跟随附近同指挥官的 AirForceEntity。
            if (follow == null && commander != null) {
                follow = soldier.level().getEntitiesOfClass(AirForceEntity.class,
                                soldier.getBoundingBox().inflate(48), e ->
                                        e != soldier
                                        && e.isAlive()
                                        && e.isVehicleAuthorized()
                                        && commander.equals(e.getCommanderUuid()))
                        .stream().findFirst().orElse(null);
            }
        }
        if (follow != null) {
            // 4.0 is 2 blocks squared: farther away it walks, and closer it stops and faces the
            // target.
            if (soldier.distanceToSqr(follow) > 4.0D) {
                soldier.getNavigation().moveTo(follow, 1.0D);
            } else {
                soldier.getNavigation().stop();
                soldier.getLookControl().setLookAt(follow, 30.0F, 30.0F);
            }
        }
    }

    /** Walks to the bound vehicle and boards it when close; returns whether it handled this tick. */
    private boolean boardOwner(Entity boundEntity) {
        // Returning false lets tick fall through to the waiting and following logic.
        if (boundEntity == null || !boundEntity.isAlive()) {
            return false;
        }

        double distanceSqr = soldier.position().subtract(boundEntity.position()).horizontalDistanceSqr();
        // Boards when the horizontal distance is under 3 blocks (9 squared) and the vertical gap
        // is under 6. Otherwise it keeps walking, and the tick still counts as handled.
        if (distanceSqr < 9.0D && Math.abs(soldier.getY() - boundEntity.getY()) < 6.0D) {
            soldier.getNavigation().stop();
            soldier.startRiding(boundEntity);
            return true;
        }

        soldier.getNavigation().moveTo(boundEntity, 1.0D);
        return true;
    }

    private void tickFlight(VehicleEntity vehicle) {
        // A new vehicle gets fresh controllers and an idle mission, so no course carries over from
        // the old one.
        if (controlled != vehicle) {
            this.controlled = vehicle;
            this.flight = new HelicopterController(vehicle);
            this.patrol = new PatrolController(vehicle, flight);
            this.attack = new HelicopterAttackController(vehicle, soldier, flight);
            this.mission = Mission.IDLE;
            this.ordered = null;
            this.landingAnchor = null;
        }
        // Nothing below runs for a vehicle that FlightVehicleProfile says cannot be controlled.
        if (!FlightVehicleProfile.canControl(vehicle)) return;

        // The flags are checked in order, and the first active branch returns, so takeoff
        // overrides return, and return overrides any fly-to or patrol order.
        CompoundTag nbt = vehicle.getPersistentData();

        // 1. Takeoff: climb straight up to the target altitude (or 50 blocks above by default), then release.
        if (nbt.getBoolean("HelicopterTakeoff")) {
            // 电量保护：电量低于 5000 时不起飞。
            if (vehicle.getEnergy() < 5000 && vehicle.getMaxEnergy() > 0) {
                // The takeoff flag stays set, so takeoff is retried on every tick until the energy
                // reaches 5000. Vehicles with zero max energy skip this check.
                return;
            }
            if (mission != Mission.TAKEOFF) {
                // The altitude is chosen only when takeoff begins, so it stays fixed. For example,
                // at Y 70 with no target Y, the climb ends at 120.
                double y = nbt.contains("HelicopterTargetY") ? nbt.getDouble("HelicopterTargetY")
                        : vehicle.getY() + RETURN_ALTITUDE;
                setCourse(Mission.TAKEOFF, new Vec3(vehicle.getX(), y, vehicle.getZ()));
            }
            flight.tick();
            // On arrival all takeoff flags are cleared, so this branch does not start again.
            if (flight.hasArrived()) {
                // Re-enter normal mode once the target altitude is reached, and wait
                // for the next order.
                nbt.remove("HelicopterTakeoff");
                nbt.remove("HelicopterTargetY");
                nbt.remove("MyOrderlinessTakeoff"); // clear the takeoff command flag
                mission = Mission.IDLE;
                ordered = null;
            }
            return;
        }

        // 2. Return: fly home, then land and shut down.
        if (nbt.getBoolean("HelicopterReturn")) {
            BlockPos home = ReturnPointEditPayload.effectiveReturnPos(vehicle);
            // With no return point, the return is cancelled instead of flying to an unknown place.
            if (home == null) {
                // No return point: cancel the return.
                nbt.remove("HelicopterReturn");
                nbt.remove("MyOrderlinessReturn"); // clear the return command flag
                mission = Mission.IDLE;
                return;
            }

            if (mission != Mission.LAND) {
                // Called on every tick during the return, but setCourse only navigates again when
                // the home position changes.
                setCourse(Mission.RETURN, Vec3.atCenterOf(home));
                // 到达回归点后再下降。
                flight.tick();
                if (flight.hasArrived()) {
                    // The landing point is fixed where the helicopter arrived, so it comes
                    // straight down.
                    landingAnchor = vehicle.position();
                    mission = Mission.LAND;
                }
            } else {
                // Descend onto the ground at the landing anchor.
                double surface = vehicle.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                        BlockPos.containing(landingAnchor).getX(),
                        BlockPos.containing(landingAnchor).getZ());
                // The descent target is the top MOTION_BLOCKING surface in the anchor's column.
                flight.descendAt(landingAnchor, surface);
                // Touching the ground ends the return: the engine is shut down and
                // HelicopterReturnArrived is set for other code to read.
                if (vehicle.onGround()) {
                    // Touched down: shut the engine off and mark the arrival.
                    nbt.remove("HelicopterReturn");
                    nbt.remove("MyOrderlinessReturn"); // clear the return command flag
                    nbt.putBoolean("HelicopterReturnArrived", true);
                    vehicle.setPower(0.0F);
                    vehicle.setEngineStart(false);
                    vehicle.setEngineStartOver(false);
                    vehicle.setHoverMode(false);
                    mission = Mission.IDLE;
                    ordered = null;
                    landingAnchor = null;
                }
            }
            return;
        }

        // 3. Fly-to order: fly to the marked position, then clear it.
        BlockPos marked = soldier.getFlyToTarget();
        if (marked != null) {
            // The fly-to order stays active until arrival, when clearFlyTo removes it.
            setCourse(Mission.TRANSIT, Vec3.atCenterOf(marked));
            flight.tick();
            if (flight.hasArrived()) {
                soldier.clearFlyTo();
                mission = Mission.IDLE;
                ordered = null;
            }
            return;
        }

        // 4. Patrol: attack when possible, otherwise orbit the patrol center.
        BlockPos patrolCenter = soldier.getPatrolCenter();
        if (patrolCenter != null) {
            // The patrol is restarted when the branch is first entered or when the ordered center
            // differs from the current one.
            if (mission != Mission.PATROL || !patrolCenter.equals(patrol.getCenter())) {
                patrol.startPatrol(patrolCenter);
                mission = Mission.PATROL;
                ordered = null;
            }
            // When the attack controller reports it acted, the orbit is suspended for that tick.
            if (attack.tick()) {
                patrol.suspend();
            } else {
                patrol.tick();
            }
            return;
        }

        // 5. No task and engine off: clear the navigation target.
        if (!vehicle.getEngineStart() && !vehicle.getEngineStartOver()) {
            // With no task and the engine off, nothing flies, and the soldier's navigation target
            // is cleared.
            mission = Mission.IDLE;
            ordered = null;
            soldier.syncNavTarget(null);
            return;
        }

        // 6. No task with the engine running: hold position.
        if (mission != Mission.IDLE) {
            // The previous course is stopped once, when leaving a mission, and then the position
            // is held on every tick.
            flight.stop();
            mission = Mission.IDLE;
            ordered = null;
        }
        flight.holdPosition();
    }

    /**
     * 下达一项飞行任务：<b>只在任务或目标真正变化时</b>才重新导航（{@code flight.navigateTo}）。
     */
    private void setCourse(Mission task, Vec3 target) {
        // The course is set again only when the task changes, no target is stored yet, or the
        // target has moved more than 0.1 block (0.01 squared). Calling it again with the same
        // target does nothing.
        if (mission != task || ordered == null || ordered.distanceToSqr(target) > 0.01D) {
            flight.navigateTo(target);
            mission = task;
            ordered = target;
        }
    }
}
