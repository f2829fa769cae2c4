/*
 * Flies a B-2 through a server-side mission state machine. The mission state, target, round count
 * and payload counters are kept in the plane's persistent NBT, so they survive a reload. The pass
 * geometry (escape point, joined flag, last ammo readings) is kept only in fields. The commands
 * moveTo, rtsNavigate, bomb and returnHome only rewrite that data; tick then acts on it through a
 * PlaneController that is created on the first controllable tick. The usual cycle is TRANSIT, then
 * ORBIT, then bomb() moves ORBIT to RELOADING, RELOADING to BOMBING once the racks are ready, and
 * each emptied round goes back to RELOADING or, after the last one, to ORBIT.
 */
package com.lorrovia.myorderliness.b2;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.FixedWingProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.PlaneController;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.rts.RtsMissions;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Server-side confirmed-release bombing-run autopilot for the B-2. */
public final class B2Mission {
	public enum State {
		IDLE, TRANSIT, ORBIT, BOMBING, RELOADING, RETURNING
	}

	private final B2BomberEntity plane;
	private PlaneController flight;
	private Vec3 escape;
	private long breakUntil;
	private boolean initialized, joined;
	private int mediumLeft, smallLeft, lastMedium, lastSmall;
	private long lastTick = -1;

	public B2Mission(B2BomberEntity plane) {
		this.plane = plane;
	}

	private net.minecraft.nbt.CompoundTag data() {
		return plane.getPersistentData();
	}

	public State state() {
		int s = data().getInt("B2State");
		// The stored ordinal is clamped, so a missing key (read as 0, IDLE) or an out-of-range
		// value still maps to a valid state.
		return State.values()[Math.clamp(s, 0, State.values().length - 1)];
	}

	private void state(State s) {
		data().putInt("B2State", s.ordinal());
	}

	public int rounds() {
		return data().getInt("B2Rounds");
	}

	public BlockPos target() {
		return data().contains("B2Target") ? BlockPos.of(data().getLong("B2Target")) : null;
	}

	public void moveTo(BlockPos pos) {
		// The RTS altitude is cleared first because rtsNavigate calls this method and stores its
		// own altitude only afterwards; plain moves then fall back to the terrain-based altitude
		// in center().
		data().remove("B2RtsAltitude");
		plane.cancelRelease();
		data().remove("B2Parked");
		data().putLong("B2Target", pos.asLong());
		data().putInt("B2Rounds", 0);
		state(State.TRANSIT);
		resetRun();
		if (flight != null)
			flight.cancelLanding();
	}

	public void rtsNavigate(BlockPos pos) {
		moveTo(pos);
		data().putInt("B2RtsAltitude", pos.getY());
	}

	public boolean bomb(int rounds) {
		// Bombing is accepted only while circling a known target and only for 1 to 100 rounds; the
		// first-round flag lets RELOADING start that round with a partly loaded rack.
		if (state() != State.ORBIT || rounds < 1 || rounds > 100 || target() == null)
			return false;
		data().remove("B2RtsAltitude");
		data().putInt("B2Rounds", rounds);
		data().putBoolean("B2FirstRound", true);
		state(State.RELOADING);
		return true;
	}

	public boolean returnHome() {
		if (ReturnPointEditPayload.effectiveReturnPos(plane) == null)
			return false;
		plane.cancelRelease();
		data().putInt("B2Rounds", 0);
		state(State.RETURNING);
		resetRun();
		return true;
	}

	public void stop() {
		plane.cancelRelease();
		if (flight != null)
			flight.stop();
		flight = null;
		// Resetting lastTick lets the next tick call run even within the same game time.
		lastTick = -1;
	}

	private void resetRun() {
		escape = null;
		joined = false;
		data().putBoolean("B2SalvoActive", false);
	}

	private Vec3 center() {
		BlockPos t = target();
		if (t == null)
			return plane.position();
		if (data().contains("B2RtsAltitude"))
			return new Vec3(t.getX() + .5, data().getInt("B2RtsAltitude"), t.getZ() + .5);
		// Without an RTS altitude the plane circles at least 65 blocks above the target and 85
		// above the surface, capped 25 below build height; a target at y 64 over ground at 70
		// gives max(129, 155) = 155.
		double ground = plane.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, t.getX(), t.getZ());
		return new Vec3(t.getX() + .5,
				Math.min(plane.level().getMaxBuildHeight() - 25, Math.max(t.getY() + 65, ground + 85)),
				t.getZ() + .5);
	}

	public void tick(AirForceEntity pilot) {
		// tick can be reached more than once per game tick; the game-time check lets only the
		// first call act.
		if (lastTick == plane.level().getGameTime())
			return;
		lastTick = plane.level().getGameTime();
		if (!FlightVehicleProfile.canControl(plane))
			return;
		if (flight == null)
			flight = new PlaneController(plane);
		// The shutdown flag stops the controller on every tick, before any mission state is read.
		if (data().getBoolean("MyOrderlinessShutdown")) {
			stop();
			return;
		}

		State s = state();
		if (s == State.RETURNING) {
			BlockPos home = ReturnPointEditPayload.effectiveReturnPos(plane);
			// If the return point is lost mid-flight, the plane falls back to circling its target.
			if (home == null) {
				state(State.ORBIT);
				return;
			}
			flight.landAt(home);
			if (flight.isLandingDone()) {
				data().putBoolean("B2Parked", true);
				state(State.IDLE);
				pilot.clearFlyTo();
				park();
			}
			return;
		}

		// IDLE and RETURNING are handled before the takeoff step, so a parked plane is never
		// launched by it.
		if (s == State.IDLE) {
			if (plane.onGround() || data().getBoolean("B2Parked"))
				park();
			else
				flight.orbit(center(), radius(), -1);
			return;
		}

		// A grounded plane with no takeoff in progress starts a new one; until that takeoff
		// completes, no navigation or bombing runs.
		if (plane.onGround() && flight.isTakeoffDone())
			flight.takeoff();
		if (!flight.isTakeoffDone()) {
			flight.processTakeoff();
			return;
		}

		if (s == State.TRANSIT) {
			flight.navigateTo(BlockPos.containing(center()));
			flight.processNav();
			if (flight.hasArrived()) {
				state(State.ORBIT);
				RtsMissions.arrived(plane);
			}
			return;
		}

		if (s == State.ORBIT) {
			flight.orbit(center(), radius(), -1);
			return;
		}

		if (s == State.RELOADING) {
			flight.orbit(center(), radius(), -1);
			int medium = plane.ammunition("MediumBomb"), small = plane.ammunition("SmallBomb");
			// On the first round the wait ends as soon as some ordnance is loaded and neither rack
			// is reloading; later rounds need at least 25 medium and 35 small bombs.
			boolean ordnanceExpended = data().getBoolean("B2FirstRound") && medium + small > 0
					&& !plane.getGunData("MediumBomb").reloading()
					&& !plane.getGunData("SmallBomb").reloading();
			if (medium >= 25 && small >= 35 || ordnanceExpended) {
				// These snapshots become release()'s baseline; the stored coverage direction is
				// removed so the new round captures a fresh one, and release indices count from
				// this payload.
				mediumLeft = medium;
				smallLeft = small;
				lastMedium = medium;
				lastSmall = small;
				initialized = true;
				data().putBoolean("B2FirstRound", false);
				data().putInt("B2RoundPayload", medium + small);
				data().remove("B2CoverageX");
				data().remove("B2CoverageZ");
				data().putInt("B2MediumLeft", medium);
				data().putInt("B2SmallLeft", small);
				state(State.BOMBING);
				resetRun();
			}
			return;
		}

		if (s == State.BOMBING)
			release(pilot);
	}

	private void park() {
		flight.stop();
		plane.setGearUp(false);
		plane.setDownInputDown(true);
	}

	private double radius() {
		// For a turn radius of 100 this gives max(220, 170) = 220.
		return Math.max(220, FixedWingProfile.turnRadius(plane) * 1.7);
	}

	private void release(AirForceEntity pilot) {
		// After the entity is reloaded these fields are empty, so the counters are restored from
		// NBT and the current ammunition becomes the baseline.
		if (!initialized) {
			mediumLeft = data().getInt("B2MediumLeft");
			smallLeft = data().getInt("B2SmallLeft");
			lastMedium = plane.ammunition("MediumBomb");
			lastSmall = plane.ammunition("SmallBomb");
			initialized = true;
		}
		int medium = plane.ammunition("MediumBomb"), small = plane.ammunition("SmallBomb");
		// Only drops in ammunition count as releases, and a reload that raises the count is
		// ignored; going from 25 to 24 medium bombs takes one from mediumLeft.
		mediumLeft = Math.max(0, mediumLeft - Math.max(0, lastMedium - medium));
		smallLeft = Math.max(0, smallLeft - Math.max(0, lastSmall - small));
		lastMedium = medium;
		lastSmall = small;
		data().putInt("B2MediumLeft", mediumLeft);
		data().putInt("B2SmallLeft", smallLeft);

		// A round ends when both counters reach zero and no bomb is still pending; with 3 rounds
		// left the plane reloads for 2 more, and with 1 it goes back to ORBIT.
		if (mediumLeft + smallLeft == 0 && !plane.pendingRelease()) {
			int remaining = Math.max(0, rounds() - 1);
			data().putInt("B2Rounds", remaining);
			state(remaining == 0 ? State.ORBIT : State.RELOADING);
			resetRun();
			return;
		}

		Vec3 point = center();
		Vec3 toTarget = point.subtract(plane.position()).multiply(1, 0, 1);
		double distance = toTarget.length();
		Vec3 toward = toTarget.normalize();
		Vec3 velocity = plane.getDeltaMovement();
		double speed = velocity.horizontalDistance();
		double alignment = plane.getViewVector(1).multiply(1, 0, 1).normalize().dot(toward);
		long now = plane.level().getGameTime();

		// During a break the plane flies to the escape point for at least 90 ticks and until it is
		// more than radius + 120 blocks from center; it then turns back for a new pass.
		if (escape != null) {
			flight.combatMove(escape, null, FixedWingProfile.cruiseSpeed(plane));
			if (now >= breakUntil && distance > radius() + 120) {
				escape = null;
				joined = false;
			}
			return;
		}

		// Joined means the nose points within about 26 degrees of the target (dot above .9) and
		// more than 40% of horizontal speed is closing on it.
		if (alignment > .9 && velocity.dot(toward) > speed * .4)
			joined = true;
		boolean passed = velocity.dot(toward) < -speed * .25;
		// Once a joined pass has overshot by more than max(350, 1.8 × radius), an escape point is
		// set straight ahead at orbit altitude.
		if (joined && passed && distance > Math.max(350, radius() * 1.8)) {
			Vec3 outward = velocity.multiply(1, 0, 1).normalize();
			escape = plane.position().add(outward.scale(Math.max(450, radius() * 2.5)));
			escape = new Vec3(escape.x, point.y, escape.z);
			breakUntil = now + 90;
			joined = false;
			flight.combatMove(escape, null, FixedWingProfile.cruiseSpeed(plane));
			return;
		}

		boolean salvo = data().getBoolean("B2SalvoActive");
		Vec3 forward = new Vec3(data().getDouble("B2CoverageX"), 0, data().getDouble("B2CoverageZ"));
		// While a salvo is active the plane holds the direction stored at its first release, 650
		// blocks out; otherwise it aims past the target by max(300, 90 ticks of travel) to line up
		// a straight pass.
		Vec3 aim = salvo ? point.add(forward.scale(650)) : point.add(toward.scale(Math.max(300, speed * 90)));
		flight.combatMove(aim, null, FixedWingProfile.cruiseSpeed(plane));
		double height = Math.max(1, plane.getY() - target().getY());
		// This is the number of ticks for a bomb released now to fall the height with the plane's
		// vertical velocity, under a downward acceleration of .06 per tick, from solving vy·t −
		// .06·t²/2 = −height.
		double fall = (velocity.y + Math.sqrt(velocity.y * velocity.y + 2 * .06 * height)) / .06;
		Vec3 flightPoint = plane.position().add(velocity.scale(fall * .98));
		double miss = flightPoint.subtract(new Vec3(point.x, flightPoint.y, point.z)).horizontalDistance();

		// The first release needs a joined, well-aligned pass whose predicted impact lies within
		// 110 blocks of center; after that the salvo flag keeps releasing, one bomb at a time
		// while none is pending, with wings near level.
		if ((salvo || joined && alignment > .95 && miss < 110) && Math.abs(plane.getRoll()) < 25
				&& !flight.isAvoiding() && !plane.pendingRelease()) {
			// Medium bombs go first, and a type is used only while both its round counter and its
			// rack still hold bombs.
			String type = mediumLeft > 0 && medium > 0 ? "MediumBomb"
					: smallLeft > 0 && small > 0 ? "SmallBomb" : null;
			if (type != null) {
				if (!data().contains("B2CoverageX")) {
					forward = velocity.multiply(1, 0, 1).normalize();
					data().putDouble("B2CoverageX", forward.x);
					data().putDouble("B2CoverageZ", forward.z);
				}
				int roundTotal = Math.max(mediumLeft + smallLeft, data().getInt("B2RoundPayload"));
				// This index counts bombs already dropped this round: with a payload of 60 and 55
				// left, this release is index 5, and its cell is then lowered to the ground height
				// there.
				int releaseIndex = roundTotal - mediumLeft - smallLeft;
				Vec3 coveragePoint = B2Coverage.cell(target(), forward, releaseIndex, roundTotal);
				coveragePoint = new Vec3(coveragePoint.x, plane.level().getHeight(
						Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(coveragePoint.x),
						(int) Math.floor(coveragePoint.z)), coveragePoint.z);
				// The salvo flag is set only when the request is accepted, so a refused first bomb
				// still leaves the pass able to break off.
				if (plane.requestBomb(pilot, type, coveragePoint))
					data().putBoolean("B2SalvoActive", true);
			}
		}
	}
}
