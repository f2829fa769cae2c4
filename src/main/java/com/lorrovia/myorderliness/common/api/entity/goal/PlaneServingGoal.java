/*
 * Flies a fixed-wing vehicle for its seated AI pilot on every tick. B2 bombers go to their own
 * mission logic. Other vehicles get a PlaneController for flight and a PlaneAttackController for
 * strike, scan and patrol orders. Each tick reads order flags from the vehicle's persistent data
 * in a fixed priority: shutdown, low-health return, landing, takeoff, strike, scan, patrol,
 * fly-to, then idle orbit. The controllers are dropped in stop(), so the next tick after a restart
 * builds new ones.
 */
package com.lorrovia.myorderliness.common.api.entity.goal;

import com.lorrovia.myorderliness.b2.B2BomberEntity;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.PlaneAttackController;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.PlaneController;
import com.lorrovia.myorderliness.common.network.PlaneReturnPayload;
import com.lorrovia.myorderliness.common.network.PlaneScanPayload;
import com.lorrovia.myorderliness.common.network.PlaneStrikePayload;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.rts.RtsMissions;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 士兵驾驶控制器：默认盘旋，并叠加攻击 / 扫描状态机。
 */
public final class PlaneServingGoal extends Goal {

    private final AirForceEntity pilot;

    /**
     * The vehicle the controllers were built for. tick() compares it by reference to notice that
     * the pilot has changed vehicle.
     */
    private VehicleEntity controlled;
    private PlaneController flight;
    private PlaneAttackController attack;
    /**
     * Target of the running attack controller. A request more than 0.1 blocks away (squared
     * distance over 0.01) replaces the controller.
     */
    private Vec3 attackOrder;
    /**
     * Centre of the idle orbit. Null means the orbit re-anchors at the vehicle's current position
     * the next time it is needed.
     */
    private Vec3 idleCenter;
    /**
     * Mode of the current attack controller. A request in the other mode restarts the controller
     * even at the same point.
     */
    private boolean scanning;

    public PlaneServingGoal(final AirForceEntity pilot) {
        this.pilot = pilot;
        // MOVE and LOOK keep the goal selector from running other goals that claim those flags at
        // the same time.
        this.setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // canContinueToUse reuses this check, so the goal ends as soon as authorisation is lost or
        // the vehicle is no longer fixed-wing.
        return this.pilot.isVehicleAuthorized()
                && FlightVehicleProfile.isFixedWing(this.pilot.getVehicle());
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        // Running attacks and B2 missions are ended before the references are dropped. Clearing
        // controlled makes the next tick rebuild the flight controller.
        if (this.attack != null) this.attack.stop();
        if (this.controlled instanceof B2BomberEntity b2) b2.mission().stop();
        this.controlled = null;
        this.flight = null;
        this.attack = null;
        this.attackOrder = null;
        this.idleCenter = null;
    }

    @Override
    public void tick() {
        // Only the seated pilot steers. A pilot bound to one vehicle ignores any other vehicle it
        // rides.
        if (!(this.pilot.getVehicle() instanceof VehicleEntity vehicle)
                || !this.pilot.isPilot()) return;
        if (this.pilot.getBoundVehicleUuid() != null
                && !this.pilot.getBoundVehicleUuid().equals(vehicle.getUUID())) return;

        // B2 bombers never use the flight or attack controllers here.
        if (vehicle instanceof B2BomberEntity b2) {
            this.controlled = vehicle;
            b2.mission().tick(this.pilot);
            return;
        }

        // Switching vehicle throws away the old controllers and anchors the idle orbit where the
        // new vehicle is.
        if (this.controlled != vehicle) {
            this.controlled = vehicle;
            this.flight = new PlaneController(vehicle);
            this.attack = null;
            this.attackOrder = null;
            this.idleCenter = vehicle.position();
        }

        final var data = vehicle.getPersistentData();
        // A shutdown halts flight and skips every other order until the flag is removed.
        if (data.getBoolean("MyOrderlinessShutdown")) {
            this.flight.stop();
            return;
        }
        if (!FlightVehicleProfile.canControl(vehicle)) return;

        // Below 24% health (for example 23 of 100) an automatic return starts, but only if a
        // return point exists and landing is not already flagged.
        if (vehicle.getHealth() < vehicle.getMaxHealth() * 0.24
                && !data.getBoolean("MyOrderlinessLanding")
                && ReturnPointEditPayload.effectiveReturnPos(vehicle) != null) {
            PlaneReturnPayload.applyReturn(vehicle);
        }
        BlockPos destination = this.pilot.getFlyToTarget();
        // Landing overrides every other order. The saved return point wins over the fly-to target.
        // With neither, the landing flag is dropped.
        if (data.getBoolean("MyOrderlinessLanding")) {
            this.stopAttack();
            BlockPos savedHome = ReturnPointEditPayload.effectiveReturnPos(vehicle);
            BlockPos landing = savedHome != null ? savedHome : destination;
            if (landing == null) {
                data.remove("MyOrderlinessLanding");
                return;
            }
            // Points the pilot's fly-to at the landing spot so destination matches it on later
            // ticks.
            if (!landing.equals(destination)) this.pilot.startFlyTo(landing);
            this.flight.landAt(landing);
            // On touchdown the landing and fly-to are cleared. The null idle centre lets the plane
            // settle on the ground.
            if (this.flight.isLandingDone()) {
                data.remove("MyOrderlinessLanding");
                this.pilot.clearFlyTo();
                this.idleCenter = null;
            }
            return;
        }
        this.flight.cancelLanding();
        // Any pending order means the plane must be airborne before it can act.
        boolean task = destination != null
                || this.pilot.getPatrolCenter() != null
                || PlaneStrikePayload.isStriking(vehicle)
                || PlaneScanPayload.isScanning(vehicle)
                || data.getBoolean("HelicopterTakeoff");
        // isTakeoffDone is still true while grounded and idle, so a new takeoff starts here.
        // processTakeoff then blocks all later orders until it finishes.
        if (vehicle.onGround() && task && this.flight.isTakeoffDone()) this.flight.takeoff();
        if (!this.flight.isTakeoffDone() && task) {
            this.flight.processTakeoff();
            return;
        }
        // The takeoff flags written by the command router are consumed once airborne, and the idle
        // orbit is re-anchored at the new position.
        if (data.getBoolean("HelicopterTakeoff")) {
            data.remove("HelicopterTakeoff");
            data.remove("HelicopterTargetY");
            data.remove("MyOrderlinessTakeoff");
            this.idleCenter = vehicle.position();
        }

        BlockPos strike = PlaneStrikePayload.readStrikeTarget(vehicle);
        PlaneScanPayload.ScanData scan = PlaneScanPayload.readScanData(vehicle);
        BlockPos patrol = this.pilot.getPatrolCenter();

        // Strike wins over scan, and scan wins over patrol. The 400 radius only matters for scans.
        // A patrol runs as a 384-block scan around its centre.
        if (PlaneStrikePayload.isStriking(vehicle) && strike != null) {
            this.attack(Vec3.atCenterOf(strike), false, 400.0);
            return;
        }
        if (scan != null) {
            this.attack(scan.center(), true, scan.radius());
            return;
        }
        if (patrol != null) {
            this.attack(Vec3.atCenterOf(patrol), true, 384.0);
            return;
        }

        this.stopAttack();
        if (destination != null) {
            this.flight.navigateTo(destination);
            this.flight.processNav();
            this.idleCenter = Vec3.atCenterOf(destination);
            // Reported on every tick while hasArrived holds, not just once.
            if (this.flight.hasArrived()) RtsMissions.arrived(vehicle);
            return;
        }

        // On the ground with nothing to do the plane stops. Airborne, it circles idleCenter at
        // radius 180.
        if (vehicle.onGround()) {
            this.flight.stop();
            this.idleCenter = null;
        } else {
            if (this.idleCenter == null) this.idleCenter = vehicle.position();
            this.flight.orbit(this.idleCenter, 180.0, -1);
        }
    }

    /**
     * Keeps the current controller while the mode matches and the point stays within 0.1 blocks.
     * Otherwise it replaces it with one bound to the current vehicle, pilot and flight controller.
     * Then it runs one attack step and reports it to RtsMissions.
     */
    private void attack(final Vec3 point, final boolean scan, final double radius) {
        if (this.attack == null || scan != this.scanning
                || this.attackOrder == null
                || this.attackOrder.distanceToSqr(point) > 0.01) {
            this.stopAttack();
            this.attack = new PlaneAttackController(this.controlled, this.pilot, this.flight);
            this.attackOrder = point;
            this.scanning = scan;
            if (scan) this.attack.startScan(point, radius);
            else this.attack.startAttack(point);
        }
        this.attack.processAttack();
        RtsMissions.observeAttack(this.controlled, this.attack);
    }

    /**
     * Clearing attackOrder as well forces the next attack() call to build a new controller.
     */
    private void stopAttack() {
        if (this.attack != null) {
            this.attack.stop();
            this.attack = null;
        }
        this.attackOrder = null;
    }
}
