/*
 * Flies one AI-piloted aircraft through an attack or scan mission each time processAttack is
 * called: it picks a target near a mission centre, plans weapons with AircraftWeapons and steers
 * through PlaneController. startAttack or startScan must set the centre first, and until then
 * processAttack returns at once, as it does after stop. Each call rechecks or finds a target and
 * orbits when nothing is armed or nothing is found. Otherwise it circles for side-firing crew guns
 * or flies repeated ingress, attack and break passes, then lets the weapons fire.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.AircraftWeapons;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.HelicopterCover;
import com.lorrovia.myorderliness.common.api.entity.helper.vehicle.VehicleWeapons;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PlaneAttackController {
    private final VehicleEntity vehicle;
    private final AirForceEntity pilot;
    private final PlaneController flight;
    private final AircraftWeapons weapons;
    private Vec3 center, escape;
    private Entity target;
    private double radius = 400;
    private boolean scan, finished;
    /**
     * Game-tick deadlines: nextScan limits target searches to one per 10 ticks, and breakUntil is
     * the earliest tick a break may end.
     */
    private long nextScan, breakUntil;
    private int passes;

    public PlaneAttackController(VehicleEntity vehicle, AirForceEntity pilot, PlaneController flight) {
        this.vehicle = vehicle; this.pilot = pilot; this.flight = flight;
        weapons = new AircraftWeapons(vehicle, pilot);
    }
    public enum AttackPhase { IDLE, INGRESS, ATTACK, BREAK, CIRCLING, SCANNING }
    private AttackPhase phase = AttackPhase.IDLE;

    public void startAttack(Vec3 point) { center = point; scan = false; radius = 400; target = null; finished = false; phase = AttackPhase.INGRESS; passes = 0; escape = null; nextScan = 0; }
    /**
     * A scan searches a radius of at least 160 blocks and stays in SCANNING until a target turns
     * up.
     */
    public void startScan(Vec3 point, double range) { startAttack(point); scan = true; radius = Math.max(160, range); phase = AttackPhase.SCANNING; }
    public void stop() { phase = AttackPhase.IDLE; target = null; center = null; escape = null; finished = false; }
    public boolean isScanMission() { return scan; }
    public boolean isFinished() { return finished; }
    public boolean isAttacking() { return phase != AttackPhase.IDLE; }
    public AttackPhase phase() { return phase; }
    public int completedPasses() { return passes; }
    public Entity target() { return target; }
    public AircraftWeapons weapons() { return weapons; }

    public void processAttack() {
        if (center == null || !FlightVehicleProfile.canControl(vehicle)) return;
        long time = vehicle.level().getGameTime();
        // A target that is no longer valid clears the pass state and allows a new search on this
        // same call.
        if (target != null && !valid(target)) { target = null; nextScan = 0; escape = null; breakUntil = 0; phase = AttackPhase.INGRESS; }
        if (target == null && time >= nextScan) { nextScan = time + 10; target = findTarget(); }
        if (scan && target == null) {
            phase = AttackPhase.SCANNING;
            flight.orbit(new Vec3(center.x, Math.max(center.y, terrain(center) + 45), center.z), Math.max(100, radius * .7), -1);
            return;
        }
        // The aircraft does not chase a target more than max(1024, twice the radius) from the
        // centre horizontally; with the default radius of 400 that is 1024 blocks, and it orbits
        // the centre instead.
        if (target != null && target.position().subtract(center).horizontalDistance() > Math.max(1024, radius * 2)) {
            flight.orbit(center.add(0, 45, 0), Math.max(120, radius), -1);
            return;
        }
        HelicopterCover.Hit exposed = target == null ? null : HelicopterCover.findForAttack(vehicle, target);
        boolean directTarget = exposed == null;
        boolean coverShot = exposed != null && exposed.attackable();
        VehicleWeapons.Plan plan = target == null ? weapons.plan(center) : weapons.plan(target, coverShot ? exposed : null);
        // If no weapon can reach the exposed cover point, the plan falls back to the target
        // itself.
        if (coverShot && !plan.armed()) { coverShot = false; plan = weapons.plan(target); }
        if (!plan.armed()) {
            flight.orbit(center.add(0, 50, 0), Math.max(120, FixedWingProfile.turnRadius(vehicle) * 1.5), -1);
            return;
        }

        Vec3 aim = target == null ? center : coverShot ? exposed.point() : target.getBoundingBox().getCenter();
        // A direct target is led by ten times its velocity as tracked by the weapons helper; a
        // cover point is not led.
        Vec3 predicted = aim.add(target != null && !coverShot ? weapons.targetVelocity().scale(10) : Vec3.ZERO);
        double speed = vehicle.getDeltaMovement().horizontalDistance();
        double range = vehicle.position().subtract(aim).horizontalDistance();
        double agl = vehicle.getY() - terrain(vehicle.position());
        if (weapons.sideFiring() && plan.bodyAim() == null) {
            phase = AttackPhase.CIRCLING;
            double minArc = weapons.selectedWeapons().stream().filter(w -> w.mode() == VehicleWeapons.AimMode.CREW)
                .mapToDouble(w -> { SeatInfo s = vehicle.getSeat(w.seat()); return Math.min(Math.abs(s.getMinYaw()), Math.abs(s.getMaxYaw())); })
                .min().orElse(30);
            // Sizes the orbit from the narrowest crew seat yaw arc: the default of 30 degrees
            // clamps to 25, so at speed 2 the base is 2*18/tan 25°, about 77, plus half the
            // wingspan.
            double proRadius = Math.max(speed, FixedWingProfile.minimumSpeed(vehicle)) * 18 / Math.tan(Math.toRadians(Mth.clamp(minArc - 5, 5, 25))) + FixedWingProfile.halfSpan(vehicle);
            // At least 100, at most 70% of the maximum weapon range, and not below 1.5 turn radii
            // unless that range cap is lower.
            double radius = Math.max(100, Math.min(plan.maxRange() * .7, Math.max(proRadius, FixedWingProfile.turnRadius(vehicle) * 1.5)));
            flight.orbit(new Vec3(predicted.x, aim.y + radius * .38, predicted.z), radius, weapons.orbitDirection());
        } else {
            boolean highTarget = target != null && target.getY() - terrain(target.position()) > 20;
            // When guns can aim, bombs are used only while the completed-pass count is odd, so
            // runs alternate between guns and bombs.
            boolean bombing = weapons.hasBombs() && !highTarget && (plan.bodyAim() == null || passes % 2 == 1) && !coverShot;
            Vec3 toward = aim.subtract(vehicle.position()).multiply(1, 0, 1).normalize();
            // Becomes true once the horizontal velocity points away from the aim point by more
            // than max(0.2, 0.35 times speed), meaning the target is behind.
            boolean passed = vehicle.getDeltaMovement().multiply(1, 0, 1).dot(toward) < -Math.max(.2, speed * .35);
            double exitRange = Math.max(plan.minRange() + 15, Math.max(45, speed * 20));
            double aimError = AircraftWeapons.angleDeg(vehicle.getViewVector(1).multiply(1, 0, 1), toward);
            // An attack run starts only when heading within 25 degrees, closing at more than 30%
            // of speed and still beyond 1.25 exit ranges; at speed 3 the exit range is at least
            // 60, so the run must begin beyond 75 blocks.
            if (phase != AttackPhase.BREAK && phase != AttackPhase.ATTACK && aimError < 25 && vehicle.getDeltaMovement().multiply(1, 0, 1).dot(toward) > speed * .3 && range > exitRange * 1.25) phase = AttackPhase.ATTACK;
            // The minimum height above terrain grows with sink rate: descending at 1 block per
            // tick needs 34 blocks instead of 18.
            boolean tooLow = agl < Math.max(18, -vehicle.getDeltaMovement().y * 22 + 12);
            // Breaks off when an attack run gets inside exit range or overshoots within 1.8 turn
            // radii, and also when too low in any phase other than BREAK; a pass counts only when
            // breaking out of ATTACK.
            if (phase != AttackPhase.BREAK && (phase == AttackPhase.ATTACK && (range < exitRange || passed && range < FixedWingProfile.turnRadius(vehicle) * 1.8) || tooLow)) {
                if (phase == AttackPhase.ATTACK) passes++;
                phase = AttackPhase.BREAK;
                breakUntil = time + 45;
                Vec3 flightDirection = (speed > .2 ? vehicle.getDeltaMovement() : vehicle.getViewVector(1)).multiply(1, 0, 1).normalize();
                // The escape point lies straight ahead along the current flight path, at least 240
                // blocks out and 30 blocks up.
                escape = vehicle.position().add(flightDirection.scale(Math.max(240, FixedWingProfile.turnRadius(vehicle) * 3.5))).add(0, 30, 0);
            }
            if (phase == AttackPhase.BREAK && escape == null) {
                phase = AttackPhase.INGRESS;
            }
            if (phase == AttackPhase.BREAK) {
                flight.combatMove(escape, null, FixedWingProfile.cruiseSpeed(vehicle));
                double safeRange = Math.max(200, FixedWingProfile.turnRadius(vehicle) * 3);
                // A break lasts at least 45 ticks and ends once beyond the safe range, or at the
                // latest 90 ticks after that.
                if (time >= breakUntil && (range > safeRange || time > breakUntil + 90)) { phase = AttackPhase.INGRESS; escape = null; }
            } else {
                // Route height above the aim point: for a plain gun run it is range*0.16 clamped
                // to 25..75, so at a range of 300 it is 48 blocks.
                double routeAgl = highTarget ? aim.y
                    : bombing ? aim.y + Math.max(55, weapons.bombingHeight())
                        : aim.y + Math.max(25, Math.min(75, range * .16));
                if (phase == AttackPhase.INGRESS && !highTarget) routeAgl = Math.max(routeAgl, aim.y + 55);
                // Steering for a point beyond the predicted target carries the aircraft over and
                // past it.
                Vec3 through = predicted.add(toward.scale(Math.max(150, speed * 50)));
                // Fixed weapons get an aim only when in range, not bombing and within 30 degrees
                // of heading; otherwise the move carries no aim.
                Vec3 firing = (directTarget || coverShot) && range <= plan.maxRange() && !bombing ? plan.bodyAim() : null;
                if (aimError > 30) firing = null;
                flight.combatMove(new Vec3(through.x, routeAgl, through.z), firing, FixedWingProfile.cruiseSpeed(vehicle));
            }
        }
        weapons.tickFire(target, directTarget || coverShot);
    }

    private double terrain(Vec3 position) {
        return vehicle.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(position.x), Mth.floor(position.z));
    }

    private boolean valid(Entity entity) {
        if (!entity.isAlive() || entity.isRemoved() || entity.level() != vehicle.level()
            || entity.getRootVehicle() == vehicle || !FOFISystem.isEnemy(pilot, entity)) return false;
        // A scan flown by the A-10A type rejects airborne aircraft, airborne flying mobs and
        // anything more than 20 blocks above its terrain.
        if (scan && vehicle.getType() == ModEntities.A_10A.get()) {
            Entity root = entity.getRootVehicle();
            if (root instanceof VehicleEntity aircraft && FlightVehicleProfile.isAircraft(aircraft.getType()) && !aircraft.onGround()) return false;
            if (root instanceof FlyingMob && !root.onGround()) return false;
            if (root.getY() - terrain(root.position()) > 20) return false;
        }
        return true;
    }

    private Entity findTarget() {
        Entity best = null; double score = Double.POSITIVE_INFINITY;
        // The box around the aircraft is only a coarse filter; a candidate must also lie within
        // max(radius, 256) of the centre horizontally and must not be behind cover.
        for (Entity entity : vehicle.level().getEntities(vehicle, vehicle.getBoundingBox().inflate(Math.max(384, radius)), this::valid)) {
            if (entity.position().subtract(center).horizontalDistance() > Math.max(radius, 256)) continue;
            if (HelicopterCover.find(vehicle, entity) != null) continue;
            // The lowest score wins, weighted toward the centre: 100 blocks from the centre and
            // 300 from the aircraft scores 160.
            double value = entity.position().distanceTo(center) + vehicle.distanceTo(entity) * .2;
            if (value < score) { score = value; best = entity; }
        }
        return best;
    }
}
