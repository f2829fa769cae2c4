/*
 * Each tick decides whether helicopter combat drives the vehicle and, if so, where it flies, what
 * it aims at and whether it fires. It first drops a target that is no longer valid and rescans at
 * most every 10 game ticks for the highest-threat visible enemy. It then asks HelicopterWeapons
 * for a firing plan and picks a phase and a station around the enemy or the attackable cover
 * point. The station goes to HelicopterController through combatMove or combatWithdraw, and
 * weapons.tickFire runs last. State kept between ticks (the extending flag, flank waypoint and
 * timers, cover and reposition stations) is cleared with the target, so the next target starts
 * fresh.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.helicopter;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.attackstrategy.HelicopterWeapons;
import com.lorrovia.myorderliness.common.api.entity.helper.vehicle.VehicleWeapons;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Helicopter combat. It stations the vehicle around the enemy (or the point of
 * the cover it can shoot through) and fires while the target is visible or that
 * cover is attackable, unless the vehicle is badly damaged.
 */
public final class HelicopterAttackController {
    private final VehicleEntity vehicle;
    private final AirForceEntity pilot;
    private final HelicopterController flight;
    private final HelicopterWeapons weapons;
    private Entity target;
    private long nextScan;
    /**
     * Phase is recomputed on every tick that gets past the target checks; outside callers only
     * read it.
     */
    public enum Phase { SEARCH, APPROACH, ENGAGE, REPOSITION, BREAK_AWAY } private Phase phase = Phase.SEARCH;
    private boolean extending;
    /**
     * flankUntil and repositionUntil are game-time deadlines after which their waypoints are
     * recomputed; flankAttackUntil ends a short firing window during a flank.
     */
    private Vec3 flankWaypoint; private long flankUntil, flankAttackUntil; private Vec3 coverStation, coverAnchor; private Vec3 repositionStation; private long repositionUntil; private final int orbitSign;
    public HelicopterAttackController(VehicleEntity vehicle, AirForceEntity pilot, HelicopterController flight) {
        // Even entity ids orbit with sign +1 and odd ids with -1, so two helicopters on one target
        // tend to circle in opposite directions.
        this.vehicle = vehicle; this.pilot = pilot; this.flight = flight; this.weapons = new HelicopterWeapons(vehicle, pilot); this.orbitSign = ((vehicle.getId() & 1) == 0) ? 1 : -1;
    }

    public Phase phase(){ return phase; }
    public Entity target(){ return target; }
    public HelicopterWeapons weapons(){ return weapons; }

    /** Returns true while this controller drives the vehicle; false yields control. */
    public boolean tick() {
        if (!FlightVehicleProfile.canControl(vehicle) || !weapons.hasWeapons()) return false;
        // Below 24% health, and only when a return point exists, the return command is issued and
        // true is still returned so the caller does not take over the vehicle.
        if (vehicle.getHealth() < vehicle.getMaxHealth() * 0.24 && ReturnPointEditPayload.effectiveReturnPos(vehicle) != null)
        { phase = Phase.BREAK_AWAY; target = null; HeliAndPlaneCommandRouter.commandReturn(vehicle); return true; }
        long now = vehicle.level().getGameTime();
        if (target != null && !valid(target)) { target = null; nextScan = 0; extending = false; flankWaypoint = null; flankAttackUntil = 0; coverStation = null; repositionStation = null; }
        // Rescans are rate-limited: a scan at game time 200 sets nextScan to 210 even when nothing
        // is found.
        if (target == null && now >= nextScan) { nextScan = now + 10; target = findTarget(); }
        if (target == null) { phase = Phase.SEARCH; return false; }
        if (!withinPursuitArea(target)) { phase = Phase.SEARCH; return false; }

        HelicopterCover.Hit obstacle = HelicopterCover.findForAttack(vehicle, target);
        // A cover hit that is not attackable leaves both flags false; that case later flies a
        // REPOSITION arc to find a clear line.
        boolean direct = obstacle == null; boolean blind = obstacle != null && obstacle.attackable();
        VehicleWeapons.Plan plan = weapons.plan(target, blind ? obstacle : null);
        // If no weapon can hit the cover point, the target itself is planned for; an unarmed plan
        // makes the controller yield.
        if (blind && !plan.armed()) { blind = false; plan = weapons.plan(target); }
        if (!plan.armed()) return false;
        Vec3 center = blind ? obstacle.point() : target.getBoundingBox().getCenter();
        Vec3 out = vehicle.position().subtract(center).multiply(1, 0, 1);
        // Within 1 block horizontally the radial direction is undefined, so the opposite of the
        // view vector is used.
        if (out.lengthSqr() < 1) out = vehicle.getViewVector(1f).scale(-1).multiply(1, 0, 1); out = out.normalize();
        double current = vehicle.position().subtract(center).horizontalDistance();
        double orbitY = center.y + (plan.bombing() ? 36D : plan.bodyAim() != null ? 14D : 24D);
        double maxPitch = Math.min(40.0, FlightVehicleProfile.parameter(vehicle, "ClampPitch", 514.0));
        // Horizontal distance at which the height difference stays within the pitch limit less 2
        // degrees (never below 5). Example: 24 blocks above with maxPitch 40 gives 24 / tan(38°) ≈
        // 30.7 blocks.
        double pitchSafeRange = Math.abs(vehicle.getY() - center.y)
                / Math.tan(Math.toRadians(Math.max(5.0, maxPitch - 2.0)));
        double orbit = plan.bombing() ? 0D : Math.max(plan.preferredRange(),
                plan.bodyAim() != null ? pitchSafeRange : plan.minRange() + 8.0);
        // When body aim already works from the current range, that range is kept instead of flying
        // to a new orbit.
        if (plan.bodyAim()!=null && (direct || blind) && current>=Math.max(plan.minRange(), pitchSafeRange)
                && current<=plan.maxRange()*0.95) orbit=current;
        Vec3 motion = weapons.targetVelocity().multiply(1,0,1);

        // Leads the target by 12 ticks of its horizontal velocity, then steps out along the radial
        // by the orbit distance.
        Vec3 pursuit = center.add(motion.scale(12)).add(out.scale(orbit));
        boolean pressureTooClose = current < plan.minRange();
        boolean emergency = vehicle.getHealth() < vehicle.getMaxHealth() * 0.24;
        // Hysteresis exit range. Example: minRange 10 and preferredRange 60 give max(24, min(48,
        // 27)) = 24 + 0 → 24.
        double resume = Math.max(plan.minRange() + 14, Math.min(48, plan.preferredRange() * 0.45));
        double closing = motion.subtract(vehicle.getDeltaMovement().multiply(1,0,1)).dot(out);
        // Because out points from the target to the helicopter, motion.dot(out) > 0 means the
        // target is moving toward the helicopter.
        boolean engagingFlier = direct&&target instanceof LivingEntity&&motion.horizontalDistance()>0.08&&motion.dot(out)>0.04;
        // A tail chase is assumed when the gap, shrunk by 24 ticks of closing speed, would fall
        // below minRange+8, or when a flank is already under way.
        boolean likelyTailChase = engagingFlier&&(flankWaypoint!=null||
                current-Math.max(0,closing)*24.0<plan.minRange()+8.0);
        if (!likelyTailChase) { flankWaypoint=null; flankAttackUntil=0; }
        if (likelyTailChase && (flankWaypoint==null || now>=flankUntil
                || vehicle.position().multiply(1,0,1).distanceToSqr(flankWaypoint.multiply(1,0,1))<36)) {
            Vec3 side=out.yRot((float)(orbitSign*Math.PI*.5));
            // The flank point lies 48 blocks further out and 28 to the orbit side. It is renewed
            // after 100 ticks or once within 6 blocks horizontally (36 = 6²).
            flankWaypoint=vehicle.position().add(out.scale(48)).add(side.scale(28)).add(motion.scale(12));
            flankUntil=now+100;
        }
        // Once too close, extending stays on until the range reaches resume, so the helicopter
        // does not hover at the edge of minRange.
        if (pressureTooClose) extending=true; if (extending&&current>=resume) extending=false; if (!blind||extending||emergency) coverStation=null;
        if (direct||blind) repositionStation=null;
        if (likelyTailChase&&!emergency) { phase=Phase.REPOSITION; pursuit=flankWaypoint; orbitY+=2.0; }
        else if (!extending&&!emergency) {
            // The cover station is re-picked only if the aim point moved more than 12 blocks (144
            // = 12²).
            if (blind) { phase=Phase.ENGAGE; if (coverStation==null||coverAnchor.distanceToSqr(center)>144) {
                coverAnchor=center; boolean overTarget=current>=Math.max(plan.minRange(), pitchSafeRange)
                        && current<=plan.maxRange()*0.95;
                // Already inside the usable band it hovers in place at orbit altitude; otherwise
                // it takes the orbit point on the radial.
                coverStation=overTarget ? new Vec3(vehicle.getX(), orbitY, vehicle.getZ()) : center.add(out.scale(orbit)).multiply(1,0,1).add(0,orbitY,0);
            } pursuit=coverStation; orbitY=coverStation.y; }
            else if (!direct) { phase=Phase.REPOSITION; if (repositionStation==null || now>=repositionUntil) { repositionStation=center.add(out.yRot(orbitSign*.8f).scale(orbit)); repositionUntil=now+100; } pursuit=repositionStation; orbitY+=10; }
            else if (current>plan.maxRange()*.85 || Math.abs(vehicle.getY()-orbitY)>12) { phase=Phase.APPROACH; }
            else { phase=Phase.ENGAGE;
                // Without body aim or bombing, the station creeps about 0.13 rad around the orbit
                // each tick so the helicopter circles.
                if (plan.bodyAim()==null&&!plan.bombing())
                    pursuit=center.add(out.yRot(orbitSign * .13f).scale(orbit)); }
        }else { phase=Phase.BREAK_AWAY; pursuit=center.add(out.scale(resume+6)); orbitY+=4; }
        // All branches fly at orbitY; the chosen point supplies only x and z.
        pursuit=new Vec3(pursuit.x, orbitY, pursuit.z);
        // During a flank, a 30-tick firing window opens once at least minRange+10 away.
        if (likelyTailChase&&now>=flankAttackUntil&&current>=plan.minRange()+10)
            flankAttackUntil=now+30;
        boolean flankFire=likelyTailChase&&current>=plan.minRange()+2&&now<flankAttackUntil;
        Vec3 aim = (direct||blind)&&(!extending&&!likelyTailChase||flankFire)&&!emergency&&current<=plan.maxRange()?plan.bodyAim():null;
        // Aim steeper than the pitch limit cannot be flown, so it is dropped and the helicopter is
        // not tilted toward it.
        if (aim!=null&&Math.abs(Math.toDegrees(Math.atan2(aim.y,aim.horizontalDistance())))>maxPitch)
            aim=null;
        // Withdrawing keeps the nose toward the center while flying away instead of tilting to
        // aim.
        if ((extending&&!flankFire) || emergency || (likelyTailChase&&aim==null))
            flight.combatWithdraw(pursuit,center.subtract(vehicle.position()),FlightVehicleProfile.cruiseSpeed(vehicle));
        else flight.combatMove(pursuit,aim,
                phase==Phase.ENGAGE?.65:FlightVehicleProfile.cruiseSpeed(vehicle));
        // Firing is allowed only with a direct line or attackable cover and not in an emergency;
        // the weapons decide the rest.
        weapons.tickFire(target,(direct||blind)&&!emergency); return true;
    }
    /**
     * The target must be within 240 blocks of the vehicle (57600 = 240²) and, with a patrol center
     * set, within 256 blocks of it (65536 = 256²).
     */
    private boolean valid(Entity e){return e!=null&&!e.isRemoved()&&e.isAlive()&&e.level()==vehicle.level()&&e.getRootVehicle()!=vehicle&&FOFISystem.isEnemy(pilot,e);}    private boolean withinPursuitArea(Entity e){ if (e.distanceToSqr(vehicle)>57600) return false; BlockPos c=pilot.getPatrolCenter(); return c==null||e.position().distanceToSqr(Vec3.atCenterOf(c))<=65536; }
    /**
     * Candidates come from a 160-block inflated box and must also pass the pursuit area and a
     * clear line of sight.
     */
    private Entity findTarget(){ Entity best=null; double s=Double.NEGATIVE_INFINITY; for(Entity e:vehicle.level().getEntities(vehicle,vehicle.getBoundingBox().inflate(160),this::valid)) if(withinPursuitArea(e)&&visible(e)){double v=threat(e);if(v>s){s=v;best=e;}} return best; }
    /**
     * Score is weight over distance plus 24. Example: a vehicle 36 blocks away that targets the
     * pilot scores (160+120)/60 ≈ 4.67, beating a plain enemy 6 blocks away at 100/30 ≈ 3.33.
     */
    private double threat(Entity e){double v=e instanceof VehicleEntity?160:100; if(e instanceof Mob m&&(m.getTarget()==pilot||(m.getTarget()!=null&&m.getTarget().getVehicle()==vehicle)))v+=120; if(e==pilot.getLastHurtByMob())v+=100; return v/(24+e.distanceTo(vehicle));}
    private boolean visible(Entity e){return HelicopterCover.find(vehicle,e)==null;}
}
