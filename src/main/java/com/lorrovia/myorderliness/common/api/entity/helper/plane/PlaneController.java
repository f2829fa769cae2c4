/*
 * Flies a fixed-wing VehicleEntity with no pilot by writing its power, yaw, pitch, roll, gear,
 * engine and key-input flags on each call. The public entry points are processTakeoff for the
 * takeoff run and climb, navigateTo with processNav for waypoint flight, the drive, orbit and
 * combat helpers for direct steering, and landAt for return-to-base. Each of them ends in fly or
 * control, which turn a goal point into heading, thrust and pitch. landAt runs LandingPhase from
 * TRANSIT through HOLD or APPROACH, DESCEND and FLARE to ROLLOUT and DONE, and drops to GO_AROUND
 * when a check fails, using a RunwayApproach found near the base. The modes share fields such as
 * the takeoff reference, landing request, runway and timers, so takeoff(), navigateTo and landAt
 * each reset the parts they depend on.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

import com.lorrovia.myorderliness.b2.B2BomberEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.AircraftWeapons;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.atsuishio.superbwarfare.config.server.VehicleConfig;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

//固定翼自动驾驶：滑跑起飞爬升 + 任意点导航 + 环形盘旋 + 寻跑道进近降落与滑行停靠；
//飞行中按配置为航线与回程走廊加载区块。
public final class PlaneController {
    /**
     * Horizontal distance in blocks from the centre of the landing block within which
     * atReturnPoint counts the aircraft as parked.
     */
    public static final double RETURN_CAPTURE_RADIUS = 16.0;
    public static final double BLOCKED_PARKING_RADIUS = 24.0;

    /**
     * The last argument is the ticket lifespan in game ticks, so each region ticket lapses after
     * 100 ticks unless it is added again. Both corridor loaders re-add theirs every 20 ticks while
     * they keep running. Flight and return tickets use separate types, and the comparator orders
     * chunks by their packed position.
     */
    private static final TicketType<ChunkPos> FLIGHT_TICKET = TicketType.create("myorderliness_flight", Comparator.comparingLong(ChunkPos::toLong), 100);
    private static final TicketType<ChunkPos> RETURN_TICKET = TicketType.create("myorderliness_return", Comparator.comparingLong(ChunkPos::toLong), 100);

    /**
     * The aircraft being flown. The constructor guarantees it is a VehicleEntity.
     */
    private final VehicleEntity vehicle;
    /**
     * Obstacle avoidance that can swap a goal point for a detour point. It is reset whenever the
     * goal or mode changes, so an old detour is not carried over.
     */
    private final FixedWingAvoidance avoidance;
    private TakeoffPhase takeoffPhase;
    /**
     * Starts as APPROACH only as a placeholder. landAt sets it to TRANSIT as soon as a new landing
     * request arrives.
     */
    private LandingPhase landingPhase = LandingPhase.APPROACH;
    /**
     * target is the processNav goal. loiterCenter is the last orbit or arrival centre. goAround is
     * the climb-out point after an aborted landing. approachCircle is the centre of the turn used
     * to line up with the runway.
     */
    private Vec3 target, loiterCenter, goAround, approachCircle;
    /**
     * returnTakeoff marks a takeoff started inside landAt because the plane stopped off a usable
     * strip. joinedApproach latches once the plane is established on the runway line, so the
     * lining-up orbit is not re-entered.
     */
    private boolean arrived, avoiding, landingDone, returnTakeoff, departureCaptured, joinedApproach;
    /**
     * landingTicks counts calls since the last phase reset and times out a go-around after 120.
     * approachTurn is the orbit direction around approachCircle.
     */
    private int landingTicks, approachTurn, goAroundCount;
    /**
     * takeoffGround is the terrain height used to measure climb during takeoff. takeoffHeading is
     * the yaw held during the ground roll.
     */
    private double takeoffGround, takeoffHeading;
    /**
     * A non-null value means a landing is in progress. While it is set, fly skips the flight
     * corridor, and control limits turns relative to the ground track and adds sideslip thrust.
     */
    private BlockPos landingRequest;
    private RunwayApproach runway;
    private RunwayApproach.Search runwaySearch;
    /**
     * Game-time throttles. Each one holds the earliest tick at which the runway check,
     * return-corridor load, flight-corridor load or taxi-path check may run again.
     */
    private long nextRunwayCheck, nextReturnLoad, nextFlightLoad, nextB2TaxiCheck;
    private boolean b2TaxiClear;

    /**
     * Rejects any entity that is not a VehicleEntity. It refreshes the bounding box before
     * avoidance is built, captures ground height and yaw, and starts in TAXI when the plane is on
     * the ground or within 6 blocks of it. Otherwise it starts in DONE, so an aircraft created in
     * flight is treated as already airborne.
     */
    public PlaneController(Entity vehicle) {
        if (!(vehicle instanceof VehicleEntity aircraft)) throw new IllegalArgumentException("Expected a vehicle");
        this.vehicle = aircraft;
        aircraft.updateOBB();
        avoidance = new FixedWingAvoidance(aircraft);
        takeoffGround = ground();
        takeoffHeading = aircraft.getYRot();
        takeoffPhase = aircraft.onGround() || aircraft.getY() - takeoffGround <= 6.0 ? TakeoffPhase.TAXI : TakeoffPhase.DONE;
    }

    public boolean isTakeoffDone() {
        return takeoffPhase == TakeoffPhase.DONE;
    }

    public boolean hasArrived() {
        return arrived;
    }

    public boolean isLandingDone() {
        return landingDone;
    }

    public boolean isAvoiding() {
        return avoiding;
    }

    public LandingPhase landingPhase() {
        return landingPhase;
    }

    public RunwayApproach runway() {
        return runway;
    }

    public int goAroundCount() {
        return goAroundCount;
    }

    /**
     * Arms a fresh takeoff from the current spot. The departure point is recorded, and nav target,
     * landing request, runway and avoidance are all cleared. Below 2 blocks above ground, or on
     * the ground, it starts from TAXI; higher up it goes straight to CLIMB. departureCaptured is
     * set only when grounded, so processTakeoff can still record the departure later.
     */
    public void takeoff() {
        PlaneHome.recordDeparture(vehicle);
        departureCaptured = vehicle.onGround();
        takeoffGround = ground();
        takeoffHeading = vehicle.getYRot();
        takeoffPhase = vehicle.onGround() || vehicle.getY() - takeoffGround < 2.0 ? TakeoffPhase.TAXI : TakeoffPhase.CLIMB;
        landingRequest = null;
        landingDone = returnTakeoff = false;
        runway = null;
        runwaySearch = null;
        target = null;
        arrived = false;
        avoidance.reset();
    }

    /**
     * Called once per tick. A finished landing is turned into a new takeoff first. After DONE it
     * only circles, around loiterCenter or the current position, with a radius of max(120, 1.5 ×
     * turn radius); a turn radius of 100 gives 150.
     */
    public void processTakeoff() {
        if (!FlightVehicleProfile.canControl(vehicle)) return;
        if (landingDone) {
            takeoff();
        }
        if (takeoffPhase == TakeoffPhase.DONE) {
            orbit(loiterCenter == null ? vehicle.position() : loiterCenter, Math.max(120.0, FixedWingProfile.turnRadius(vehicle) * 1.5), -1);
            return;
        }
        // Records the departure once, the first time the plane is on the ground, unless this is a
        // return takeoff, which must not overwrite the home departure.
        if (!departureCaptured && !returnTakeoff && vehicle.onGround()) {
            PlaneHome.recordDeparture(vehicle);
            departureCaptured = true;
        }
        clearInputs();
        ensureEngine();
        vehicle.setLoiterActive(false);
        double speed = vehicle.getDeltaMovement().horizontalDistance(), minimum = FixedWingProfile.minimumSpeed(vehicle), height = vehicle.getY() - takeoffGround;
        // More than 5 blocks above the takeoff ground forces CLIMB even if the ground-roll checks
        // below have not fired.
        if (height > 5.0) {
            takeoffPhase = TakeoffPhase.CLIMB;
        }
        if (takeoffPhase == TakeoffPhase.TAXI || takeoffPhase == TakeoffPhase.ROTATE) {
            vehicle.setGearUp(false);
            // Throttle rises by 0.03 × Increment per tick, capped at 3.0, so with Increment 1 full
            // power takes 100 ticks from zero.
            vehicle.setPower((float) Math.min(3.0, vehicle.getPower() + 0.03 * FixedWingProfile.parameter(vehicle, "Increment", 1.0)));
            vehicle.setYRot(Mth.approachDegrees(vehicle.getYRot(), (float) takeoffHeading, 0.8f));
            // Negative pitch raises the nose in Minecraft's convention. Rotation to -10° begins
            // once ground speed passes 80% of minimum speed; with a minimum of 1.0 that is 0.8
            // blocks per tick.
            float pitch = speed > minimum * 0.8 ? -10.0f : 0.0f;
            setAttitude(pitch, 0.0f);
            if (speed > minimum * 0.8) takeoffPhase = TakeoffPhase.ROTATE;
            if (!vehicle.onGround() && height > 2.0) takeoffPhase = TakeoffPhase.CLIMB;
        } else {
            // Climb aim point straight ahead horizontally, max(140, 65 × speed) blocks out and 35
            // blocks up. At speed 2.5 that is 162.5 blocks ahead.
            Vec3 aim = vehicle.position().add(vehicle.getViewVector(1.0f).multiply(1.0, 0.0, 1.0).normalize().scale(Math.max(140.0, speed * 65.0))).add(0.0, 35.0, 0.0);
            // Above 12 blocks, if avoidance wants to divert from the climb line, the plane flies
            // the detour at up to 1.25 × cruise instead of the fixed climb attitude.
            if (height > 12.0 && avoidance.route(aim).avoiding()) {
                fly(aim, null, Math.max(FixedWingProfile.cruiseSpeed(vehicle) * 1.25, minimum * 1.5), 1.5, 30.0f);
                vehicle.setGearUp(height > 8.0);
                return;
            }
            // Power eases 15% per tick toward min(3, 2.4 / max(0.4, SpeedRate)). SpeedRate 1 gives
            // 2.4, while SpeedRate 0.5 gives 4.8, which is capped at 3.
            vehicle.setPower((float) Mth.lerp(0.15, vehicle.getPower(), Math.min(3.0, 2.4 / Math.max(0.4, FixedWingProfile.parameter(vehicle, "SpeedRate", 1.0)))));
            setAttitude(-12.0f, 0.0f);
            vehicle.setGearUp(height > 8.0);
            // Takeoff ends only with both 35 blocks of height and at least minimum speed. The spot
            // where it ends becomes the loiter centre.
            if (height >= 35.0 && speed >= minimum) {
                takeoffPhase = TakeoffPhase.DONE;
                loiterCenter = vehicle.position();
            }
        }
    }

    /**
     * Aims at the block centre. A goal within 0.1 blocks of the current one (squared distance
     * under 0.01) is ignored, so repeated calls do not reset arrival or avoidance.
     */
    public void navigateTo(BlockPos pos) {
        Vec3 point = Vec3.atCenterOf(pos);
        if (target != null && target.distanceToSqr(point) < 0.01) return;
        target = point;
        arrived = false;
        avoidance.reset();
    }

    /**
     * Once arrived it orbits the goal instead of overflying it. On the tick of arrival it still
     * steers toward the point one more time.
     */
    public void processNav() {
        if (target == null) return;
        if (arrived) {
            orbit(target, Math.max(120.0, FixedWingProfile.turnRadius(vehicle) * 1.5), -1);
            return;
        }
        // The arrival radius grows with speed: max(28, 12 × horizontal speed). At 3 blocks per
        // tick that is 36 blocks, and height must also be within 12 blocks.
        double arrive = Math.max(28.0, vehicle.getDeltaMovement().horizontalDistance() * 12.0);
        if (vehicle.position().subtract(target).horizontalDistance() < arrive && Math.abs(vehicle.getY() - target.y) < 12.0) {
            arrived = true;
            loiterCenter = target;
        }
        driveToPoint(target);
    }

    public void driveToPoint(Vec3 point) {
        fly(point, null, FixedWingProfile.cruiseSpeed(vehicle), 0.9, 28.0f);
    }

    /**
     * Same as driveToPoint but lets the caller widen the climb-rate and pitch limits.
     */
    public void driveToPointFast(Vec3 point, double maxVy, float maxPitch) {
        fly(point, null, FixedWingProfile.cruiseSpeed(vehicle), maxVy, maxPitch);
    }

    /**
     * Passing the direction to the point as the aim makes control set pitch straight along that
     * line, instead of using its lift balance.
     */
    public void driveToPointAim(Vec3 point, float maxPitch) {
        fly(point, point.subtract(vehicle.position()).normalize(), FixedWingProfile.cruiseSpeed(vehicle), 1.0, maxPitch);
    }

    public void combatMove(Vec3 point, Vec3 aim, double speed) {
        fly(point, aim, speed, 1.0, 35.0f);
    }

    /**
     * Steers along a circle around center at center.y. sign 1 or -1 picks the turning direction by
     * rotating the outward vector by -sign × 90°. A plane sitting within 1 block of the centre is
     * treated as if it were one radius behind it, which avoids normalising a zero vector.
     */
    public void orbit(Vec3 center, double radius, int sign) {
        loiterCenter = center;
        Vec3 radial = vehicle.position().subtract(center).multiply(1.0, 0.0, 1.0);
        if (radial.lengthSqr() < 1.0) radial = vehicle.getViewVector(1.0f).multiply(1.0, 0.0, 1.0).scale(-radius);
        double range = radial.length();
        Vec3 out = radial.normalize(), tangent = out.yRot((float) (-sign * Math.PI * 0.5));
        // Blends the tangent with an inward or outward pull set by the radial error. With radius
        // 120 the divisor is 72, so at range 192 the pull is 1 and the heading points 45° inward;
        // at range 48 it points 45° outward. The pull is capped at ±1.5.
        Vec3 direction = tangent.subtract(out.scale(Mth.clamp((range - radius) / Math.max(radius * 0.6, 25.0), -1.5, 1.5))).normalize();
        // Look-ahead of max(70, 30 × speed) blocks sets the steering point along the blended
        // direction.
        double look = Math.max(70.0, vehicle.getDeltaMovement().horizontalDistance() * 30.0);
        fly(new Vec3(vehicle.getX() + direction.x * look, center.y, vehicle.getZ() + direction.z * look), null, FixedWingProfile.cruiseSpeed(vehicle), 0.8, 25.0f);
    }

    /**
     * Shared path for every flight mode except the landing legs that call control directly. While
     * avoidance is diverting, the aim vector is dropped so the nose follows the detour, and speed
     * becomes max(1.2 × minimum, 0.85 × requested).
     */
    private void fly(Vec3 target, Vec3 aim, double speed, double maxVy, float maxPitch) {
        if (!FlightVehicleProfile.canControl(vehicle)) return;
        boolean keepLoaded = VehicleConfig.VEHICLE_CHUNK_LOADING.get() && vehicle.computed().getKeepChunkLoaded();
        // Route chunks are ticketed only outside a landing; landAt loads its own return corridor
        // instead.
        if (keepLoaded && landingRequest == null) loadFlightCorridor(target);
        FixedWingAvoidance.Route route = avoidance.route(target, keepLoaded);
        avoiding = route.avoiding();
        double commandedSpeed = avoiding ? Math.max(FixedWingProfile.minimumSpeed(vehicle) * 1.2, speed * 0.85) : speed;
        control(route.point(), avoiding ? null : aim, commandedSpeed, maxVy, maxPitch, false);
    }

    /**
     * Turns a goal point into controls for one tick. Inputs are cleared first, so any brake flag
     * set at the end is fresh each tick. landing limits turn rate to 1.3°/tick and roll to ±8°,
     * switches to the runway lift model and leaves the gear alone.
     */
    private void control(Vec3 target, Vec3 aim, double targetSpeed, double maxVy, float maxPitch, boolean landing) {
        clearInputs();
        ensureEngine();
        vehicle.setLoiterActive(false);
        Vec3 velocity = vehicle.getDeltaMovement();
        double speed = velocity.horizontalDistance();
        Vec3 toTarget = target.subtract(vehicle.position());
        Vec3 facing = aim == null ? toTarget : aim;
        // Yaw in Minecraft's convention, atan2(-x, z). Without an aim it faces the goal point.
        float heading = (float) Math.toDegrees(Math.atan2(-facing.x, facing.z));
        // During a landing request outside the landing legs, the commanded heading is kept within
        // 30° of the actual ground track once above 70% of minimum speed. This limits sideslip in
        // sharp turns.
        if (landingRequest != null && !landing && speed > FixedWingProfile.minimumSpeed(vehicle) * 0.7) {
            float course = (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z));
            heading = course + Mth.clamp(Mth.wrapDegrees(heading - course), -30.0f, 30.0f);
        }
        float error = Mth.wrapDegrees(heading - vehicle.getYRot());
        float turn = (float) FixedWingProfile.turnRate(vehicle, speed);
        if (landing) turn = Math.min(turn, 1.3f);
        vehicle.setYRot(Mth.approachDegrees(vehicle.getYRot(), heading, turn));
        // Climb rate is 9% of the height gap, clamped to ±maxVy. A goal 20 blocks higher gives
        // 1.8, which becomes 0.9 with maxVy 0.9.
        double desiredVy = Mth.clamp(toTarget.y * 0.09, -maxVy, maxVy);
        double speedRate = Math.max(0.15, FixedWingProfile.parameter(vehicle, "SpeedRate", 1.0));
        double resistance = FixedWingProfile.parameter(vehicle, "Resistance", 1.0);
        // Power needed to hold targetSpeed against linear and cubic drag. With targetSpeed 1,
        // Resistance 1 and SpeedRate 1 this is (0.0016 + 0.001768) / 0.047 ≈ 0.072.
        double requiredPower = (0.0016 * targetSpeed + 0.001768 * resistance * targetSpeed * targetSpeed * targetSpeed) / (0.047 * speedRate);
        double landingInduced = 0.0;
        if (landingRequest != null && speed > 0.5) {
            // crossing is the cosine between the ground track and the nose direction, so 1 -
            // crossing² is sin² of the sideslip angle. Extra thrust is added in proportion to it,
            // and flying straight along the track adds none.
            double crossing = velocity.multiply(1.0, 0.0, 1.0).normalize().dot(vehicle.getViewVector(1.0f).multiply(1.0, 0.0, 1.0).normalize());
            landingInduced = 0.04 * speed * (1.0 - crossing * crossing) / (0.047 * speedRate);
        }
        // Thrust combines holding power, sideslip compensation, 0.45 × the speed error and 0.2 ×
        // any wanted climb rate, clamped to [0.025, 3]. Power then moves 15% of the way there each
        // tick.
        double thrust = Mth.clamp(requiredPower + landingInduced + (targetSpeed - speed) * 0.45 + Math.max(0.0, desiredVy) * 0.2, 0.025, 3.0);
        vehicle.setPower((float) Mth.lerp(0.15, vehicle.getPower(), thrust));
        // Bank is 0.55 × the yaw error, so a 40° error gives 22°.
        float roll = (float) Mth.clamp(error * 0.55, landing ? -8.0 : -38.0, landing ? 8.0 : 38.0);
        // Estimated lift falls with bank through cos(roll). The speed factor clamp(4 - 0.25 ×
        // speed, 1, 4) stays at 4 near zero speed and drops to 1 from speed 12.
        double lift = speed * 0.008 * FlightVehicleProfile.lift(vehicle) * Mth.clamp(4.0 - 0.25 * speed, 1.0, 4.0) * Math.cos(Math.toRadians(roll));
        if (landing && runway != null) {
            Vec3 groundUp = vehicle.getUpVec(1.0f);
            double groundSpeed = velocity.length();
            // On a runway leg, lift uses the full velocity, a speed factor from the forward
            // component, and a term that vanishes when the velocity is parallel to the aircraft's
            // up axis, all scaled by how upright that axis is.
            lift = groundSpeed * 0.008 * FlightVehicleProfile.lift(vehicle) * Mth.clamp(4.0 - 0.25 * Math.abs(velocity.dot(vehicle.getViewVector(1.0f))), 1.0, 4.0) * (1.0 - Math.abs(velocity.normalize().dot(groundUp))) * groundUp.y;
        }
        double acceleration = Math.max(0.08, speed * 0.04 + 0.047 * vehicle.getPower() * speedRate);
        double verticalForce = (desiredVy - velocity.y) * 0.1 + vehicle.computed().getGravity() - lift;
        // Pitch is the angle of the net vertical force needed (climb-rate error, plus gravity,
        // minus lift) against forward acceleration. A positive force gives negative, nose-up
        // pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(verticalForce, acceleration));
        if (aim != null) pitch = (float) -Math.toDegrees(Math.atan2(aim.y, Math.max(0.01, aim.horizontalDistance())));
        setAttitude(Mth.clamp(pitch, -maxPitch, maxPitch), roll);
        if (!landing) vehicle.setGearUp(!vehicle.onGround());
        // On a landing leg, more than 0.15 above the target speed presses the down input.
        if (landing && speed > targetSpeed + 0.15) vehicle.getEntityData().set(VehicleEntity.DOWN_INPUT_DOWN, true);
    }

    //返航降落：远距离先飞到基地上空，近处搜索跑道，绕进近圆切入下滑道，拉平接地后滑行到停靠点；
    //在地面但不在跑道上时先重新起飞。
    public void landAt(BlockPos base) {
        if (!FlightVehicleProfile.canControl(vehicle)) return;
        long gameTime = vehicle.level().getGameTime();
        // A new or different base resets all landing state and zeroes the throttles, so the first
        // runway check and corridor load happen on this call.
        if (landingRequest == null || !landingRequest.equals(base)) {
            landingRequest = base.immutable();
            runway = null;
            runwaySearch = null;
            approachCircle = null;
            joinedApproach = false;
            landingTicks = 0;
            landingDone = returnTakeoff = false;
            landingPhase = LandingPhase.TRANSIT;
            nextRunwayCheck = nextReturnLoad = nextB2TaxiCheck = 0;
            b2TaxiClear = false;
            avoidance.reset();
        }
        loadReturnCorridor(base, gameTime);
        // A landing counts as done only while the plane sits on the ground at the return point. If
        // it has been moved, the landing restarts from TRANSIT.
        if (landingDone) {
            if (vehicle.onGround() && atReturnPoint()) return;
            landingDone = false;
            runway = null;
            runwaySearch = null;
            landingPhase = LandingPhase.TRANSIT;
            nextRunwayCheck = 0;
            avoidance.reset();
        }
        // Gear goes down by default. Branches that go through fly may raise it again while
        // airborne.
        vehicle.setGearUp(false);
        landingTicks++;
        if (landingPhase == LandingPhase.ROLLOUT && runway != null) {
            rollout();
            return;
        }
        double homeDistance = vehicle.position().subtract(Vec3.atCenterOf(base)).horizontalDistance();
        // On the ground within 360 blocks of base and away from the parking spot, the runway is
        // searched for in one call at most every 10 ticks, instead of the step-by-step search used
        // in the air.
        if (vehicle.onGround() && !returnTakeoff && runway == null && !atReturnPoint() && homeDistance <= 360.0 && gameTime >= nextRunwayCheck) {
            runway = RunwayApproach.find(vehicle, base);
            runwaySearch = null;
            nextRunwayCheck = gameTime + 10L;
        }
        if (vehicle.onGround() && !returnTakeoff) {
            // A usable strip position lies between the entry and the far end along the track,
            // within the half-width, has a clear or downhill path to home, and is heading within
            // 30° of the runway. B2 bombers skip the heading check.
            boolean onStrip = runway != null
                    && runway.remaining(vehicle.position()) <= runway.entry().subtract(runway.touchdown()).horizontalDistance()
                    && runway.remaining(vehicle.position()) >= -runway.length()
                    && runway.crossTrack(vehicle.position()) <= runway.halfWidth()
                    && (runway.groundClearToHome(vehicle) || runway.downhillRolloutToHome(vehicle))
                    && (vehicle instanceof B2BomberEntity || AircraftWeapons.angleDeg(vehicle.getViewVector(1.0f).multiply(1.0, 0.0, 1.0), runway.direction()) < 30.0);
            if (atReturnPoint() || onStrip) {
                landingPhase = LandingPhase.ROLLOUT;
                rollout();
                // Keeps rolling out while still moving at 0.15 or more, or while ahead of
                // touchdown on the strip. Stopped anywhere else falls through to a return takeoff.
                if (landingDone || vehicle.getDeltaMovement().horizontalDistance() >= 0.15
                        || (onStrip && runway.remaining(vehicle.position()) > 0.0)) return;
            }
            // Stopped off a usable strip: a fresh takeoff from the current position and heading,
            // after which the approach starts again from the air.
            returnTakeoff = true;
            takeoffGround = ground();
            takeoffHeading = vehicle.getYRot();
            takeoffPhase = TakeoffPhase.TAXI;
            runway = null;
            runwaySearch = null;
            nextRunwayCheck = 0;
            avoidance.reset();
        }
        if (returnTakeoff) {
            landingPhase = LandingPhase.TRANSIT;
            processTakeoff();
            if (isTakeoffDone()) returnTakeoff = false;
            return;
        }
        // Climbs out toward the go-around point. After 120 calls or within 40 blocks of it (1600
        // is 40²), the runway is dropped and searched for again from the next tick.
        if (landingPhase == LandingPhase.GO_AROUND) {
            fly(goAround, null, FixedWingProfile.cruiseSpeed(vehicle), 1.0, 25.0f);
            vehicle.setGearUp(false);
            if (landingTicks > 120 || vehicle.position().distanceToSqr(goAround) < 1600.0) {
                runway = null;
                runwaySearch = null;
                landingTicks = 0;
                nextRunwayCheck = gameTime + 1L;
                landingPhase = LandingPhase.TRANSIT;
            }
            return;
        }
        // Far from base, max(600, 4 × turn radius + 220) blocks, which is 820 for a turn radius of
        // 150: it flies toward a point 70 blocks above the higher of local ground and base ground.
        // Base ground is used only when its chunk is loaded.
        if (runway == null && homeDistance > Math.max(600.0, FixedWingProfile.turnRadius(vehicle) * 4.0 + 220.0)) {
            landingPhase = LandingPhase.TRANSIT;
            runway = null;
            runwaySearch = null;
            nextRunwayCheck = 0;
            double homeGround = vehicle.level().hasChunk(base.getX() >> 4, base.getZ() >> 4) ? vehicle.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX(), base.getZ()) : ground();
            fly(new Vec3(base.getX() + 0.5, Math.max(ground(), homeGround) + 70.0, base.getZ() + 0.5), null, FixedWingProfile.cruiseSpeed(vehicle), 0.9, 25.0f);
            return;
        }
        if (runway == null && gameTime >= nextRunwayCheck) {
            if (runwaySearch == null) runwaySearch = new RunwayApproach.Search(vehicle, base);
            // Advances the incremental runway search with a budget of 2 per call, spreading the
            // work over ticks. Until it finishes, runway stays null and the phase reads HOLD.
            runwaySearch.advance(vehicle, 2);
            if (runwaySearch.isDone()) {
                runway = runwaySearch.result();
                runwaySearch = null;
                approachCircle = null;
                joinedApproach = false;
                nextRunwayCheck = gameTime + 10L;
            }
            landingPhase = runway == null ? LandingPhase.HOLD : LandingPhase.APPROACH;
        }
        if (runway == null) {
            // With no runway, it holds 35 blocks above the higher of local ground and the base
            // block. Outside max(110, 2 × turn radius) it flies there; inside it circles at
            // max(110, 1.6 × turn radius).
            double holdHeight = Math.max(ground(), base.getY()) + 35.0;
            if (homeDistance > Math.max(110.0, FixedWingProfile.turnRadius(vehicle) * 2.0)) {
                landingPhase = LandingPhase.TRANSIT;
                fly(new Vec3(base.getX() + 0.5, holdHeight, base.getZ() + 0.5), null, FixedWingProfile.cruiseSpeed(vehicle), 1.1, 25.0f);
            } else {
                orbit(new Vec3(base.getX() + 0.5, holdHeight, base.getZ() + 0.5), Math.max(110.0, FixedWingProfile.turnRadius(vehicle) * 1.6), -1);
            }
            return;
        }
        // remaining is the along-track distance to touchdown as measured by the runway, cross the
        // sideways offset, and alignment the yaw difference from the runway heading. altitude is
        // measured against touchdown height.
        double remaining = runway.remaining(vehicle.position()), cross = runway.crossTrack(vehicle.position());
        float need = (float) Math.toDegrees(Math.atan2(-runway.direction().x, runway.direction().z));
        double alignment = Math.abs(Mth.wrapDegrees(need - vehicle.getYRot()));
        double altitude = vehicle.getY() - runway.touchdown().y;
        // The runway is re-checked every 10 ticks. Once it is blocked, the landing becomes a
        // go-around.
        if (gameTime >= nextRunwayCheck) {
            nextRunwayCheck = gameTime + 10L;
            if (!runway.clear(vehicle)) {
                abortLanding();
                return;
            }
        }
        // The glide limit is altitude ≤ glideSlope × remaining + 3. On a standard runway 100
        // blocks out that allows 23 blocks; on a compact one it allows 38.
        double minimum = FixedWingProfile.minimumSpeed(vehicle), glideSlope = runway.compact() ? 0.35 : 0.2;
        if (landingPhase == LandingPhase.APPROACH) {
            double upTrack = runway.entry().subtract(runway.touchdown()).horizontalDistance();
            double track = AircraftWeapons.angleDeg(vehicle.getDeltaMovement().multiply(1.0, 0.0, 1.0), runway.direction());
            // Compact runways also need the plane to be no more than 8 blocks above their approach
            // profile before it may join.
            boolean canJoinGlide = !runway.compact() || altitude <= runway.approachHeight(remaining) + 8.0;
            // Joins directly when close to the centre line, nose and track both within 20°, more
            // than 80 blocks out, and either still before the entry or already under the glide
            // limit.
            if (!joinedApproach && canJoinGlide && cross < runway.halfWidth() * 0.8 && alignment < 20.0
                    && track < 20.0 && remaining > 80.0
                    && (remaining > upTrack || altitude <= remaining * glideSlope + 3.0)) {
                joinedApproach = true;
            }
            if (!joinedApproach) {
                double radius = Math.max(90.0, FixedWingProfile.turnRadius(vehicle) * 2.0);
                if (approachCircle == null) {
                    // right is the horizontal perpendicular of the runway direction. The lining-up
                    // circle is centred one radius to the side of the entry that the plane is on,
                    // and it is orbited in the direction that swings the plane onto the runway
                    // line.
                    Vec3 right = new Vec3(runway.direction().z, 0.0, -runway.direction().x);
                    int sign = vehicle.position().subtract(runway.entry()).dot(right) >= 0.0 ? 1 : -1;
                    approachCircle = runway.entry().add(right.scale(sign * radius));
                    approachTurn = -sign;
                }
                double circleRadius = approachCircle.subtract(runway.entry()).horizontalDistance();
                boolean earlyIntercept = runway.compact() && remaining > 180.0 && cross < Math.max(25.0, runway.halfWidth());
                // && binds tighter than ||. The plane keeps circling while it is far from the
                // entry (unless an early intercept applies), or while the nose or track is badly
                // off, or while it is too high for a compact runway.
                if (!earlyIntercept && vehicle.position().subtract(runway.entry()).horizontalDistance() >= Math.max(45.0, circleRadius * 0.5) || alignment >= 40.0 || track >= 35.0 || !canJoinGlide) {
                    orbit(approachCircle, circleRadius, approachTurn);
                    vehicle.setGearUp(false);
                    return;
                }
                joinedApproach = true;
                avoidance.reset();
            }
            // Outside the final-approach window (45 to upTrack + 60 blocks out, centred, aligned
            // and under the glide limit), a correction branch below flies instead.
            if (!(remaining > 45.0 && remaining <= upTrack + 60.0 && cross < runway.halfWidth() * 0.8 && alignment < 20.0 && altitude <= remaining * glideSlope + 3.0)) {
                // Close in, roughly lined up and low, yet still outside the window: it goes around
                // rather than forcing a landing.
                if (remaining <= 60.0 && alignment < 30.0 && cross < runway.halfWidth() * 1.5 && altitude < 20.0) {
                    abortLanding();
                    return;
                }
                // A wide capture zone, within 100° and 80 to upTrack + 180 blocks out. Inside 120
                // blocks, more than 10 blocks above the glide limit forces a go-around.
                if (alignment < 100.0 && cross < Math.max(runway.halfWidth() * 3.0, remaining * 0.8) && remaining > 80.0 && remaining <= upTrack + 180.0) {
                    if (remaining < 120.0 && altitude > remaining * glideSlope + 10.0) {
                        abortLanding();
                        return;
                    }
                    double look = Math.max(70.0, vehicle.getDeltaMovement().horizontalDistance() * 35.0);
                    // Lead point on the centre line, look blocks past the plane's along-track
                    // position, so it converges on the runway axis.
                    Vec3 lead = runway.touchdown().add(runway.direction().scale(-remaining + look));
                    double targetY = runway.touchdown().y + Math.max(4.5, landingGlide(remaining));
                    if (alignment > 25.0 || cross > runway.halfWidth() * 0.8) {
                        // Badly aligned or offset: it aims at the lead point no lower than 20
                        // blocks above touchdown. Compact runways use the slower landing
                        // controller; others use fly at cruise.
                        Vec3 bridge = new Vec3(lead.x, Math.max(runway.touchdown().y + 20.0, targetY), lead.z);
                        if (runway.compact()) {
                            control(bridge, null, Math.max(minimum * 1.2, FixedWingProfile.cruiseSpeed(vehicle) * 0.65), 0.65, 25.0f, true);
                        } else {
                            fly(bridge, null, Math.max(minimum * 1.4, FixedWingProfile.cruiseSpeed(vehicle)), 0.45, 25.0f);
                        }
                    } else {
                        control(new Vec3(lead.x, targetY, lead.z), null,
                                Math.max(minimum * 1.25, FixedWingProfile.cruiseSpeed(vehicle) * 0.8),
                                runway.compact() && altitude > 12.0 ? 1.1 : altitude > 12.0 ? 0.65 : 0.45,
                                runway.compact() ? 25.0f : 20.0f, true);
                    }
                    vehicle.setGearUp(false);
                    return;
                }
                // Outside every window it flies back toward the runway entry, raised to at least
                // 45 blocks above ground when well off line.
                Vec3 fallback = runway.entry();
                if (alignment > 25.0 || cross > runway.halfWidth() * 1.5) {
                    fallback = new Vec3(fallback.x, Math.max(fallback.y, ground() + 45.0), fallback.z);
                }
                boolean ready = alignment < 25.0 && cross < runway.halfWidth() * 1.5;
                fly(fallback, null, Math.max(minimum * 1.4, FixedWingProfile.cruiseSpeed(vehicle)),
                        ready ? 0.65 : 0.4, ready ? 20.0f : 25.0f);
                vehicle.setGearUp(false);
                return;
            }
            // Passing the window commits to DESCEND for the rest of this approach.
            landingPhase = LandingPhase.DESCEND;
            landingTicks = 0;
        }
        // Aborts when inside 90 blocks and off line or more than 30° off heading, when past
        // touchdown by 45% of the runway length, or when below 6 blocks and sinking faster than
        // 0.8 blocks per tick.
        if (remaining < 90.0 && (cross > runway.halfWidth() || alignment > 30.0) || remaining < -runway.length() * 0.45
                || altitude < 6.0 && vehicle.getDeltaMovement().y < -0.8) {
            abortLanding();
            return;
        }
        boolean b2 = vehicle instanceof B2BomberEntity, compact = runway.compact();
        // Flare height scales inversely with PitchSpeed, floored at 0.3. Compact runways use
        // max(20, 8 / p); others use max(4.5, or 8 for a B2, 4 / p). With p 0.5 on a standard
        // runway that is 8 blocks.
        double flareHeight = compact ? Math.max(20.0, 8.0 / Math.max(0.3, FixedWingProfile.parameter(vehicle, "PitchSpeed", 1.0)))
                : Math.max(b2 ? 8.0 : 4.5, 4.0 / Math.max(0.3, FixedWingProfile.parameter(vehicle, "PitchSpeed", 1.0)));
        // FLARE is only ever entered here and is not left except by a go-around. It needs the
        // plane to be within 100 blocks, or 170 for compact runways and B2s.
        if (altitude < flareHeight && remaining < (compact || b2 ? 170 : 100)) {
            landingPhase = LandingPhase.FLARE;
        }
        double look = Math.max(20.0, vehicle.getDeltaMovement().horizontalDistance() * 14.0);
        double targetY = runway.touchdown().y + landingGlide(remaining);
        double targetSpeed = minimum * (landingPhase == LandingPhase.FLARE ? 0.78 : 1.1);
        if (landingPhase != LandingPhase.FLARE && (compact || slowPitch())) targetSpeed = Math.max(targetSpeed, minimum * 1.4);
        if (b2 && (!compact || landingPhase != LandingPhase.FLARE)) {
            double liftCoefficient = 0.008 * FlightVehicleProfile.lift(vehicle);
            // For B2s, the speed at which lift equals gravity, using a speed factor of 3.2, plus a
            // 10% margin. Outside the flare it adds a further 8%.
            double requiredLiftSpeed = vehicle.computed().getGravity() / (liftCoefficient * 3.2) * 1.1;
            targetSpeed = Math.max(targetSpeed, requiredLiftSpeed * (landingPhase == LandingPhase.FLARE ? 1.0 : 1.08));
        }
        if (landingPhase == LandingPhase.FLARE) {
            if (b2 || compact || FixedWingProfile.parameter(vehicle, "PitchSpeed", 1.0) < 0.5) {
                double usable = compact ? Mth.clamp(vehicle.getDeltaMovement().horizontalDistance() * 22.0 + 6.0, 24.0, 50.0)
                        : Math.min(70.0, Math.max(40.0, vehicle.getDeltaMovement().horizontalDistance() * 26.0 + 6.0));
                // Spreads the remaining height over the time until the usable touchdown zone, at
                // least 8 ticks. On a standard runway at speed 1.5, 10 blocks up and 90 out:
                // usable 45, time 30, sink 0.33, clamped to 0.32.
                double timeToTouchdown = Math.max(8.0, (remaining - usable) / Math.max(1.0, vehicle.getDeltaMovement().horizontalDistance()));
                double sink = Mth.clamp(altitude / timeToTouchdown, compact ? 0.12 : 0.08, compact ? 0.4 : 0.32);
                // Dividing by 0.09 undoes control's 9% gain, so the commanded climb rate comes out
                // as exactly -sink before the maxVy clamp.
                targetY = vehicle.getY() - sink / 0.09;
            } else {
                // Otherwise a gentle fixed sink: 0.7 blocks × 0.09 gives about -0.063 blocks per
                // tick.
                targetY = vehicle.getY() - 0.7;
            }
        }
        Vec3 aim = runway.touchdown().add(runway.direction().scale(-remaining + look));
        // Compact runways allow a sink limit of 8% of the height above 5 blocks, kept between 0.25
        // and 1.1; standard runways use 0.45.
        double descent = runway.compact() ? Mth.clamp((altitude - 5.0) * 0.08, 0.25, 1.1) : 0.45;
        control(new Vec3(aim.x, targetY, aim.z), null, targetSpeed,
                landingPhase == LandingPhase.FLARE ? (compact ? 0.4 : b2 ? 0.32 : 0.12) : descent,
                landingPhase == LandingPhase.FLARE ? (compact ? 28 : b2 ? 12 : 8) : (compact ? 25.0f : 15.0f), true);
        vehicle.setGearUp(false);
    }

    /**
     * Target height above touchdown for a given remaining distance. For compact runways or
     * slow-pitch aircraft it lowers the runway profile by the height lost at the current speed and
     * slope, then adds up to 4 blocks. Otherwise it reads the profile flare distance further
     * along, max(20, 14 × speed).
     */
    private double landingGlide(double remaining) {
        if (runway.compact() || slowPitch()) {
            double slope = runway.compact() && remaining > 35.0 ? 0.18 : 0.07;
            double crossing = vehicle.getDeltaMovement().horizontalDistance() * slope / 0.09;
            return runway.approachHeight(remaining) - crossing + (runway.compact() ? 4.0 : Mth.clamp(remaining * 0.08, 0.0, 4.0));
        }
        double flare = Math.max(20.0, vehicle.getDeltaMovement().horizontalDistance() * 14.0);
        return runway.approachHeight(remaining - flare);
    }

    private boolean slowPitch() {
        return FixedWingProfile.parameter(vehicle, "PitchSpeed", 1.0) < 0.5;
    }

    /**
     * Needs runway to be set, because the exit is projected along the runway direction by max(180,
     * 2 × turn radius). Exit height is max(ground + 30, min(y + 12, touchdown + 45)); at y 80 with
     * ground and touchdown at 64 that gives 94.
     */
    private void abortLanding() {
        landingPhase = LandingPhase.GO_AROUND;
        approachCircle = null;
        joinedApproach = false;
        goAroundCount++;
        landingTicks = 0;
        avoidance.reset();
        Vec3 reference = vehicle.position();
        Vec3 exit = reference.add(runway.direction().scale(Math.max(180.0, FixedWingProfile.turnRadius(vehicle) * 2.0)));
        goAround = new Vec3(exit.x, Math.max(ground() + 30.0, Math.min(reference.y + 12.0, runway.touchdown().y + 45.0)), exit.z);
    }

    /**
     * Every 20 ticks, while chunk loading is on, it tickets chunks along two lines out to clamp(65
     * × speed + 2 × halfSpan, 120, 480) blocks in 48-block steps: one toward the runway entry (or
     * base) and one along the flight track. Within 650 blocks of base it adds a 15×15 block of
     * chunks around base, and with a runway it covers the whole approach and runway length.
     */
    private void loadReturnCorridor(BlockPos base, long gameTime) {
        if (gameTime < nextReturnLoad) return;
        if (!VehicleConfig.VEHICLE_CHUNK_LOADING.get() || !vehicle.computed().getKeepChunkLoaded()) return;
        nextReturnLoad = gameTime + 20L;
        HashSet<ChunkPos> chunks = new HashSet<>();
        Vec3 position = vehicle.position();
        Vec3 reference = runway == null ? Vec3.atCenterOf(base) : runway.entry();
        Vec3 referenceDirection = reference.subtract(position).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 flightDirection = vehicle.getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize();
        double aheadDistance = Mth.clamp(vehicle.getDeltaMovement().horizontalDistance() * 65.0 + FixedWingProfile.halfSpan(vehicle) * 2.0, 120.0, 480.0);
        // Square radius in chunks: max(2, ceil((halfSpan + 24) / 16)). A half-span of 10 gives 3,
        // so each sample loads 7×7 chunks.
        int radius = Math.max(2, (int) Math.ceil((FixedWingProfile.halfSpan(vehicle) + 24.0) / 16.0));
        for (double distance = 0.0; distance <= aheadDistance; distance += 48.0) {
            loadTerrainChunks(position.add(referenceDirection.scale(distance)), radius, RETURN_TICKET, chunks);
            loadTerrainChunks(position.add(flightDirection.scale(distance)), radius, RETURN_TICKET, chunks);
        }
        if (position.subtract(Vec3.atCenterOf(base)).horizontalDistance() < 650.0) {
            loadTerrainChunks(Vec3.atCenterOf(base), 7, RETURN_TICKET, chunks);
        }
        if (runway != null) {
            double upTrackLength = runway.entry().subtract(runway.touchdown()).horizontalDistance();
            for (double distance = -upTrackLength; distance <= runway.length(); distance += 48.0) {
                loadTerrainChunks(runway.touchdown().add(runway.direction().scale(distance)), radius, RETURN_TICKET, chunks);
            }
        }
    }

    /**
     * Same sampling as the return corridor, along the flight track and toward the current goal,
     * every 20 ticks on the server only. A zero horizontal direction normalises to zero, so every
     * sample then falls on the current position.
     */
    private void loadFlightCorridor(Vec3 target) {
        long gameTime = vehicle.level().getGameTime();
        if (gameTime < nextFlightLoad || !(vehicle.level() instanceof ServerLevel)) return;
        nextFlightLoad = gameTime + 20L;
        HashSet<ChunkPos> chunks = new HashSet<>();
        Vec3 position = vehicle.position();
        Vec3 flightDirection = vehicle.getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize(),
                targetDirection = target.subtract(position).multiply(1.0, 0.0, 1.0).normalize();
        double aheadDistance = Mth.clamp(vehicle.getDeltaMovement().horizontalDistance() * 65.0 + FixedWingProfile.halfSpan(vehicle) * 2.0, 120.0, 480.0);
        int radius = Math.max(2, (int) Math.ceil((FixedWingProfile.halfSpan(vehicle) + 24.0) / 16.0));
        for (double distance = 0.0; distance <= aheadDistance; distance += 48.0) {
            loadTerrainChunks(position.add(flightDirection.scale(distance)), radius, FLIGHT_TICKET, chunks);
            loadTerrainChunks(position.add(targetDirection.scale(distance)), radius, FLIGHT_TICKET, chunks);
        }
    }

    /**
     * Tickets a (2 × radius + 1)² square of chunks around the position at level 0. The shared set
     * ensures each chunk gets one ticket per refresh, even when sample squares overlap.
     */
    private void loadTerrainChunks(Vec3 position, int radius, TicketType<ChunkPos> ticket, Set<ChunkPos> added) {
        if (!(vehicle.level() instanceof ServerLevel level)) return;
        ChunkPos center = new ChunkPos(BlockPos.containing(position));
        for (int x = center.x - radius; x <= center.x + radius; x++) {
            for (int z = center.z - radius; z <= center.z + radius; z++) {
                ChunkPos chunk = new ChunkPos(x, z);
                if (added.add(chunk)) {
                    level.getChunkSource().addRegionTicket(ticket, chunk, 0, chunk);
                }
            }
        }
    }

    /**
     * Calls with a runway go to b2Rollout. The rest stops without a runway: power off, levelled
     * attitude, and brake applied.
     */
    private void rollout() {
        if (runway != null) {
            b2Rollout();
            return;
        }
        clearInputs();
        vehicle.setLoiterActive(false);
        vehicle.setGearUp(false);
        vehicle.setPower(0.0f);
        double speed = vehicle.getDeltaMovement().horizontalDistance();
        double remaining = runway == null ? 0.0 : runway.remaining(vehicle.position());
        boolean braking = atReturnPoint() || remaining <= speed * 28.0 + 8.0;
        vehicle.getEntityData().set(VehicleEntity.DOWN_INPUT_DOWN, braking);
        setAttitude(0.0f, 0.0f);
        if (!braking && runway != null) {
            ensureEngine();
            vehicle.setPower((float) Mth.clamp((0.8 - speed) * 0.5 + 0.06, 0.0, 0.25));
            Vec3 delta = Vec3.atCenterOf(landingRequest).subtract(vehicle.position());
            vehicle.setYRot(Mth.approachDegrees(vehicle.getYRot(), (float) Math.toDegrees(Math.atan2(-delta.x, delta.z)), 0.8f));
        }
        // Parking completes on the ground at the return point once speed drops below 0.15, or
        // 0.025 for a B2. The engine stops and takeoffPhase goes back to TAXI so the next
        // departure starts from the ground roll.
        if (vehicle.onGround() && vehicle.getDeltaMovement().horizontalDistance() < (vehicle instanceof B2BomberEntity ? 0.025 : 0.15) && atReturnPoint()) {
            vehicle.setEngineStart(false);
            vehicle.setEngineStartOver(false);
            landingPhase = LandingPhase.DONE;
            landingDone = true;
            takeoffPhase = TakeoffPhase.TAXI;
        }
    }

    /**
     * Taxis along the runway toward home at a controlled along-track speed, braking when the path
     * is not clear or when done.
     */
    private void b2Rollout() {
        clearInputs();
        vehicle.setLoiterActive(false);
        vehicle.setGearUp(false);
        vehicle.setPower(0.0f);
        setAttitude(0.0f, 0.0f);
        double remaining = runway == null ? 0.0 : runway.remaining(vehicle.position());
        Vec3 velocity = vehicle.getDeltaMovement();
        double along = runway == null ? 0.0 : velocity.dot(runway.direction());
        double speed = velocity.horizontalDistance();
        long gameTime = vehicle.level().getGameTime();
        // The clear-path check costs more, so it runs every 5 ticks and its result is cached in
        // b2TaxiClear.
        if (gameTime >= nextB2TaxiCheck) {
            b2TaxiClear = runway != null && (runway.groundClearToCapture(vehicle) || runway.downhillRolloutToHome(vehicle));
            nextB2TaxiCheck = gameTime + 5L;
        }
        // Without a clear taxi path, stopping on the ground within 24 blocks of base also counts
        // as parked.
        boolean shortCapture = !b2TaxiClear && vehicle.onGround() && landingRequest != null
                && vehicle.position().subtract(Vec3.atCenterOf(landingRequest)).horizontalDistance() <= 24.0;
        boolean complete = atReturnPoint() || shortCapture;
        // Desired along-track speed is 0.035 × (|remaining| - 10), kept within 0.18 to 0.65 and
        // signed by remaining. At 20 blocks that is 0.35; at 5 blocks, 0.18; a negative remaining
        // reverses it.
        double desired = Math.copySign(Math.min(0.65, Math.max(0.18, (Math.abs(remaining) - 10.0) * 0.035)), remaining);
        boolean usableBrake = vehicle.onGround() && b2TaxiClear;
        // Brakes when the path is unusable, when done, when rolling away from home faster than
        // 0.035, or when more than 0.04 over the desired speed.
        boolean braking = !usableBrake || complete
                || (along * remaining < 0.0 && speed > 0.035) || Math.abs(along) > Math.abs(desired) + 0.04;
        vehicle.setDownInputDown(braking);
        if (braking && runway != null) FixedWingBrakes.request(vehicle);
        if (!braking) {
            ensureEngine();
            // Power can go down to -0.2 so the plane can creep backwards when it has passed the
            // target.
            vehicle.setPower((float) Mth.clamp((desired - along) * 0.45 + desired * 0.13, -0.2, 0.25));
        }
        if (complete && vehicle.onGround() && speed < 0.025) {
            vehicle.setEngineStart(false);
            vehicle.setEngineStartOver(false);
            landingPhase = LandingPhase.DONE;
            landingDone = true;
            takeoffPhase = TakeoffPhase.TAXI;
        }
    }

    /**
     * False without a landing request. Otherwise it uses horizontal distance only, so height does
     * not matter.
     */
    private boolean atReturnPoint() {
        return landingRequest != null && vehicle.position().subtract(Vec3.atCenterOf(landingRequest)).horizontalDistance() <= RETURN_CAPTURE_RADIUS;
    }

    //取消降落请求，清除跑道、进近与返航起飞状态。
    public void cancelLanding() {
        if (landingRequest == null) return;
        landingRequest = null;
        runway = null;
        runwaySearch = null;
        approachCircle = null;
        joinedApproach = false;
        landingDone = returnTakeoff = false;
        avoidance.reset();
    }

    /**
     * Clears navigation and shuts the engine down. The landing request is left as it is.
     */
    public void stop() {
        target = null;
        loiterCenter = null;
        arrived = returnTakeoff = false;
        avoidance.reset();
        clearInputs();
        vehicle.setLoiterActive(false);
        vehicle.setPower(0.0f);
        vehicle.setEngineStart(false);
        vehicle.setEngineStartOver(false);
    }

    /**
     * Height of the first free block above the highest motion-blocking, non-leaf block in the
     * aircraft's column.
     */
    private double ground() {
        return vehicle.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, vehicle.getBlockX(), vehicle.getBlockZ());
    }

    /**
     * Moves pitch and roll toward the request at a limited rate per call, clamped to ±min(40,
     * ClampPitch) and ±min(45, ClampRoll). The defaults of 514 make those 40 and 45. Pitch turns
     * at 1.8 × PitchSpeed degrees per call within [0.4, 3]; roll at 1.8 × RollSpeed within [0.3,
     * 3].
     */
    private void setAttitude(float pitch, float roll) {
        double pitchLimit = Math.min(40.0, FixedWingProfile.parameter(vehicle, "ClampPitch", 514.0));
        double rollLimit = Math.min(45.0, FixedWingProfile.parameter(vehicle, "ClampRoll", 514.0));
        vehicle.setXRot(Mth.approachDegrees(vehicle.getXRot(), Mth.clamp(pitch, (float) -pitchLimit, (float) pitchLimit), (float) Mth.clamp(FixedWingProfile.parameter(vehicle, "PitchSpeed", 1.0) * 1.8, 0.4, 3.0)));
        vehicle.setRoll(Mth.approachDegrees(vehicle.getRoll(), Mth.clamp(roll, (float) -rollLimit, (float) rollLimit), (float) Mth.clamp(FixedWingProfile.parameter(vehicle, "RollSpeed", 1.0) * 1.8, 0.3, 3.0)));
    }

    private void ensureEngine() {
        vehicle.setEngineStart(true);
        vehicle.setEngineStartOver(true);
    }

    /**
     * Zeroes the mouse deltas, yaw delta and every key flag, so only the inputs this controller
     * sets in the current call take effect.
     */
    private void clearInputs() {
        vehicle.getEntityData().set(VehicleEntity.MOUSE_SPEED_X, 0.0f);
        vehicle.getEntityData().set(VehicleEntity.MOUSE_SPEED_Y, 0.0f);
        vehicle.setDeltaRot(0.0f);
        vehicle.getEntityData().set(VehicleEntity.FORWARD_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.BACK_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.LEFT_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.RIGHT_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.UP_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.DOWN_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.SPRINT_INPUT_DOWN, false);
    }

    /**
     * Landing states in landAt, from far transit to parked. GO_AROUND can be entered from any
     * approach state.
     */
    public enum LandingPhase {
        TRANSIT, HOLD, APPROACH, DESCEND, FLARE, GO_AROUND, ROLLOUT, DONE
    }

    /**
     * TAXI and ROTATE are ground states in processTakeoff. CLIMB begins once the plane is off the
     * ground, and DONE starts circling.
     */
    public enum TakeoffPhase {
        TAXI, ROTATE, CLIMB, DONE
    }
}
