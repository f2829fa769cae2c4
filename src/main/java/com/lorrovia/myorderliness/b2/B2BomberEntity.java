/*
 * A multipart bomber vehicle that delays each bomb release. A request only records the weapon,
 * shooter and optional aim point. The server tick then opens the bay step by step and fires
 * through the parent `vehicleShoot` once the synced bay value is fully open, queuing the aim point
 * so `takeReleaseTarget` can claim it by weapon name. The server tick writes bay, gear pose and
 * ammo counts into synced data. The client tick smooths those into visual values and animates the
 * control surfaces. Both sides reposition the collision parts every tick.
 */
package com.lorrovia.myorderliness.b2;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayDeque;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class B2BomberEntity extends VehicleEntity {

	public static final String MEDIUM = "MediumBomb";
	public static final String SMALL = "SmallBomb";
	/**
	 * Bay opening, from 0 (closed) to 1 (open). The server tick writes it and clients smooth
	 * towards it.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Float> BAY = net.minecraft.network.syncher.SynchedEntityData.defineId(B2BomberEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> MEDIUM_LOAD = net.minecraft.network.syncher.SynchedEntityData.defineId(B2BomberEntity.class, net.minecraft.network.syncher.EntityDataSerializers.INT);
	private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> SMALL_LOAD = net.minecraft.network.syncher.SynchedEntityData.defineId(B2BomberEntity.class, net.minecraft.network.syncher.EntityDataSerializers.INT);
	/**
	 * Gear value smoothed on the server and sent to clients, which copy it into `visualGear`.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<Float> GEAR_POSE = net.minecraft.network.syncher.SynchedEntityData.defineId(B2BomberEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);

	/**
	 * Nine slots follow the hull boxes and up to six follow landing gear entries; see
	 * `B2CollisionShape.update`.
	 */
	private final B2CollisionPart[] solidParts = new B2CollisionPart[15];
	private final B2Mission mission = new B2Mission(this);
	private float oldBay, visualBay;
	private float oldGear, visualGear;
	private float oldLeft, visualLeft, oldRight, visualRight;
	private float oldYaw, visualYaw, oldBrake, visualBrake;
	/**
	 * Tick before which the bay is held open even with nothing pending.
	 */
	private int closeAt;
	/**
	 * Earliest tick at which a new request or shot is accepted; set one tick after each release.
	 */
	private int nextRelease;
	private String pendingWeapon;
	private LivingEntity pendingShooter;
	private Vec3 pendingAreaTarget;
	/**
	 * Aim point for one released bomb, dropped once `tickCount` passes `expires`.
	 */
	private record DropTarget(String weapon, Vec3 target, int expires) {}
	private final ArrayDeque<DropTarget> dropTargets = new ArrayDeque<>();
	/**
	 * Hold-to-fire window end, renewed by `holdRelease`; it only fires while the same pilot UUID
	 * stays in the first seat.
	 */
	private int heldUntil;
	private java.util.UUID heldPilot;

	public B2BomberEntity(EntityType<?> type, Level level) {
		super((EntityType) type, level);
		// Parts must exist before `setId` runs, so the override can give them ids.
		for (int i = 0; i < solidParts.length; i++) solidParts[i] = new B2CollisionPart(this);
		// Reserve consecutive ids for the collision parts following the vehicle's own id
		setId(ENTITY_COUNTER.getAndAdd(solidParts.length + 1) + 1);
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// The null checks let this run before the array or its parts exist. Part i gets id + i +
		// 1, so vehicle id 100 gives parts 101 to 115, which matches the length + 1 ids reserved
		// in the constructor.
		if (solidParts != null) for (int i = 0; i < solidParts.length; i++) if (solidParts[i] != null) solidParts[i].setId(id + i + 1);
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public B2CollisionPart[] getParts() {
		return solidParts;
	}

	@Override
	public boolean canCollideWith(Entity entity) {
		// Keeps the hull from colliding with its own parts.
		return !(entity instanceof B2CollisionPart part && part.getParent() == this) && super.canCollideWith(entity);
	}

	@Override
	protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(BAY, 0.0F);
		builder.define(MEDIUM_LOAD, 0);
		builder.define(SMALL_LOAD, 0);
		builder.define(GEAR_POSE, 0.0F);
	}

	public B2Mission mission() {
		return mission;
	}

	public float bay(float partial) {
		// Clients interpolate the smoothed value; the server returns the synced target directly.
		return level().isClientSide ? net.minecraft.util.Mth.lerp(partial, oldBay, visualBay) : entityData.get(BAY);
	}

	public float gear(float partial) {
		return net.minecraft.util.Mth.lerp(partial, oldGear, visualGear);
	}

	public float leftSurface(float partial) {
		return net.minecraft.util.Mth.lerp(partial, oldLeft, visualLeft);
	}

	public float rightSurface(float partial) {
		return net.minecraft.util.Mth.lerp(partial, oldRight, visualRight);
	}

	public float yawSurface(float partial) {
		return net.minecraft.util.Mth.lerp(partial, oldYaw, visualYaw);
	}

	public float brakeSurface(float partial) {
		return net.minecraft.util.Mth.lerp(partial, oldBrake, visualBrake);
	}

	private void articulateClient() {
		oldGear = visualGear;
		oldLeft = visualLeft;
		oldRight = visualRight;
		oldYaw = visualYaw;
		oldBrake = visualBrake;
		visualGear = entityData.get(GEAR_POSE);
		// Only an `AirForceEntity` pilot gets rate-driven surfaces; otherwise the base class flap
		// rotations are mirrored.
		boolean piloted = getFirstPassenger() instanceof AirForceEntity;
		// Pitch input is the pitch change times 8 minus a small share of pitch, clamped to ±18.
		// Roll input is clamped to ±12. With pitch 10 and roll 6, the left elevon targets 4 and
		// the right 16, each clamped to ±24 and approached 2.5 degrees per tick.
		float pitch = net.minecraft.util.Mth.clamp((xRotO - getXRot()) * 8.0F - getXRot() * 0.2F, -18.0F, 18.0F);
		float roll = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(getRoll() - getPrevRoll()) * 6.0F + getRoll() * 0.12F, -12.0F, 12.0F);
		float left = piloted ? net.minecraft.util.Mth.clamp(pitch - roll, -24.0F, 24.0F) : getFlap1LRot();
		float right = piloted ? net.minecraft.util.Mth.clamp(pitch + roll, -24.0F, 24.0F) : getFlap1RRot();
		visualLeft = net.minecraft.util.Mth.approach(visualLeft, left, 2.5F);
		visualRight = net.minecraft.util.Mth.approach(visualRight, right, 2.5F);
		visualYaw = net.minecraft.util.Mth.approach(visualYaw, piloted ? net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(yRotO - getYRot()) * 8.0F, -25.0F, 25.0F) : getFlap3Rot(), 2.0F);
		visualBrake = net.minecraft.util.Mth.approach(visualBrake, Math.abs(getPlaneBreak()) * 1.2F, 2.0F);
	}

	public int ammunition(String name) { var gun = getGunData(name); return gun == null ? 0 : gun.ammo.get(); }
	/**
	 * Clients read the synced counts, and any name other than `MEDIUM` reads the small-bomb count.
	 */
	public int visibleAmmunition(String name) { return level().isClientSide ? entityData.get(MEDIUM.equals(name) ? MEDIUM_LOAD : SMALL_LOAD) : ammunition(name); }
	/**
	 * Purges expired entries, then removes and returns the oldest entry for this weapon. It
	 * returns null if none is left, and an entry's target is itself null when the request had no
	 * area target.
	 */
	public Vec3 takeReleaseTarget(String weapon) {
		dropTargets.removeIf(target -> target.expires < tickCount);
		for (var iterator = dropTargets.iterator(); iterator.hasNext();) {
			var target = iterator.next();
			if (target.weapon.equals(weapon)) {
				iterator.remove();
				return target.target;
			}
		}
		return null;
	}
	/**
	 * A true call opens a 10-tick window bound to the current first passenger; a false call clears
	 * both.
	 */
	public void holdRelease(boolean held) { heldUntil = held ? tickCount + 10 : 0; heldPilot = held && getFirstPassenger() != null ? getFirstPassenger().getUUID() : null; }
	public boolean pendingRelease() { return pendingWeapon != null; }

	public void cancelRelease() {
		pendingWeapon = null;
		pendingShooter = null;
		pendingAreaTarget = null;
		// Setting `closeAt` to now ends any timed hold, so the bay closes unless it is
		// serviceable.
		closeAt = tickCount;
	}

	@Override
	public boolean canShoot(LivingEntity shooter) {
		// `AirForceEntity` shooters are refused here, as is any shot while a release is pending or
		// during the cooldown.
		return !(shooter instanceof AirForceEntity) && pendingWeapon == null && tickCount >= nextRelease && super.canShoot(shooter);
	}

	public boolean requestBomb(LivingEntity shooter, String name) { return requestBomb(shooter, name, null); }
	public boolean requestBomb(LivingEntity shooter, String name, Vec3 areaTarget) {
		// Accepted only on the server, for a non-wrecked plane and a known bomb type. The shooter
		// must ride seat 0, nothing may be pending, and the cooldown must have passed.
		if (level().isClientSide || isWreck() || (!MEDIUM.equals(name) && !SMALL.equals(name)) || shooter == null || shooter.getVehicle() != this || getSeatIndex(shooter) != 0 || pendingWeapon != null || tickCount < nextRelease) return false;
		var gun = getGunData(name);
		if (gun == null || !gun.canShoot(getAmmoSupplier())) return false;
		pendingWeapon = name;
		pendingShooter = shooter;
		pendingAreaTarget = areaTarget;
		closeAt = tickCount + 35;
		return true;
	}

	@Override
	public void vehicleShoot(LivingEntity shooter, String name, Vec3 target) { requestBomb(shooter, name); }

	@Override
	public void vehicleShoot(LivingEntity shooter, String name, java.util.UUID target, Vec3 pos) { requestBomb(shooter, name); }
	/**
	 * Fires whatever gun belongs to the shooter's seat.
	 */
	public void vehicleShoot(LivingEntity shooter, java.util.UUID target, Vec3 pos) { requestBomb(shooter, getGunName(getSeatIndex(shooter))); }

	@Override
	public void tick() {
		super.tick();
		oldBay = visualBay;
		if (level().isClientSide) {
			// Opening at 1/18 per tick means a full swing takes 18 ticks.
			visualBay = net.minecraft.util.Mth.approach(visualBay, entityData.get(BAY), 0.055555556F);
			articulateClient();
			B2CollisionShape.update(this, solidParts);
			return;
		}
		oldGear = visualGear;
		// The gear moves 1/64 per tick, so full travel takes 64 ticks.
		visualGear = net.minecraft.util.Mth.approach(visualGear, getSynchedGearRot(), 0.015625F);
		entityData.set(GEAR_POSE, visualGear);
		B2CollisionShape.update(this, solidParts);

		// Reloads start only while the mission is reloading, idle or in transit, or while a player
		// is aboard.
		if (mission.state() == B2Mission.State.RELOADING || mission.state() == B2Mission.State.IDLE || mission.state() == B2Mission.State.TRANSIT || getFirstPassenger() instanceof net.minecraft.world.entity.player.Player) {
			for (var name : new String[]{MEDIUM, SMALL}) {
				var gun = getGunData(name);
				if (gun != null && gun.shouldStartReloading(getAmmoSupplier())) modifyGunData(name, g -> g.startReload());
			}
		}
		// Drops the pending release if the plane is wrecked or the shooter has left or died.
		if (isWreck() || pendingShooter != null && (pendingShooter.getVehicle() != this || !pendingShooter.isAlive())) cancelRelease();
		// Requests again on every tick of the hold window. `requestBomb` rejects them while one is
		// pending or on cooldown, which gives a steady drop rate. If the seat-0 gun is empty, it
		// falls back to medium bombs if any remain, otherwise small.
		if (tickCount < heldUntil && getFirstPassenger() instanceof net.minecraft.world.entity.player.Player player && player.getUUID().equals(heldPilot) && !isWreck()) {
			var name = getGunName(0);
			if (ammunition(name) <= 0) name = ammunition(MEDIUM) > 0 ? MEDIUM : SMALL;
			requestBomb(player, name);
		}
		float target = entityData.get(BAY);
		// A grounded plane with its engine off and any bombs aboard keeps the bay open.
		boolean serviceable = onGround() && !getEngineStart() && ammunition(MEDIUM) + ammunition(SMALL) > 0;
		boolean open = serviceable || pendingWeapon != null || tickCount < closeAt;
		// Opening takes 18 ticks and closing about 22.
		target = net.minecraft.util.Mth.approach(target, open ? 1.0F : 0.0F, open ? 0.055555556F : 0.045454547F);
		entityData.set(BAY, target);

		// The pending request is cleared before firing, so if the gun can no longer shoot, the
		// request is simply dropped.
		if (pendingWeapon != null && target >= 0.999F) {
			var name = pendingWeapon;
			var shooter = pendingShooter;
			var areaTarget = pendingAreaTarget;
			cancelRelease();
			var gun = getGunData(name);
			if (gun != null && gun.canShoot(getAmmoSupplier())) {
				// The aim point expires 10 ticks after release.
				dropTargets.addLast(new DropTarget(name, areaTarget, tickCount + 10));
				super.vehicleShoot(shooter, name, (Vec3) null);
				nextRelease = tickCount + 1;
				// The bay then stays open for 20 ticks after a drop.
				closeAt = tickCount + 20;
			}
		}
		// Synced so that client `visibleAmmunition` matches the server.
		entityData.set(MEDIUM_LOAD, ammunition(MEDIUM));
		entityData.set(SMALL_LOAD, ammunition(SMALL));
	}
}
