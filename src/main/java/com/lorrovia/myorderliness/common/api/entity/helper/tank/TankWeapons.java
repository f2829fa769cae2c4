/*
 * Drives a tank's main turret and passenger weapon station toward an aim vector, supplies the
 * range and priority numbers the shared vehicle-weapon logic uses, and answers targeting questions
 * for the crew. `turnTurret` and `turnWeaponStation` each keep their own angular speeds across
 * ticks and ease them through `smoothSpeed`. `available` refreshes backpack ammo counts every time
 * the weapon list is built, so `acquisitionRange` refreshes them too. For artillery hulls, `aim`
 * hands the computed vector to the vehicle, and `mountReady` holds turret fire until the hull is
 * nearly still. `tickFire` publishes armament after the base firing step when the vehicle
 * implements `TankArmamentView`.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.vehicle.VehicleWeapons;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.SeekWeaponInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.ArtilleryEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleVecUtils;

import java.util.Comparator;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tank-specific weapon behavior (SBW data decides the actual platform limits).
 */
public final class TankWeapons extends VehicleWeapons {
    /**
     * Signed degrees-per-tick rates carried between consecutive ticks so the turret accelerates
     * and brakes instead of snapping.
     */
    private float turretYawSpeed;
    private float turretPitchSpeed;
    private float stationYawSpeed;
    private float stationPitchSpeed;
    /**
     * Game tick of the last turret update; the initial minimum value makes the first call start
     * from zero speed.
     */
    private long turretTick = Long.MIN_VALUE;
    private long stationTick = Long.MIN_VALUE;

    public TankWeapons(VehicleEntity vehicle, ArmyEntity soldier) {
        super(vehicle, soldier);
    }

    @Override
    public void tickFire(Entity target, boolean allowed) {
        super.tickFire(target, allowed);
        // Published only after the base class has fired, so the shared state reflects this tick's
        // shots.
        if (vehicle instanceof TankArmamentView sync) sync.myorderliness$publishArmament();
    }

    @Override
    protected List<Weapon> available(Entity target) {
        List<Weapon> weapons = super.available(target);
        for (Weapon weapon : weapons) {
            GunData gun = weapon.gun();
            if (!gun.useBackpackAmmo()) continue;
            // Backpack-fed guns read their reserve from the vehicle's ammo supplier, so the stored
            // count is recomputed on each listing.
            int count = gun.countBackupAmmo(vehicle.getAmmoSupplier());
            // Only write and save the gun data when the backup ammo count actually changed.
            if (gun.backupAmmoCount.get() != count) {
                gun.backupAmmoCount.set(count);
                gun.save();
            }
        }
        return weapons;
    }

    @Override
    protected boolean nativeWeaponStation() {
        return true;
    }

    /**
     * Eases toward a speed that can still brake to zero by the target, using v = sqrt(2·a·d) with
     * a 0.85 margin and capped by both `limit` and the remaining error. Example: limit 4, error 10
     * gives a = 1 and desired = min(4, 10, 3.80) = 3.80, so a turret at rest steps to 1.0 this
     * tick. A non-positive limit freezes the axis.
     */
    private static float smoothSpeed(float previous, float error, float limit) {
        if (limit <= 0f) return 0f;
        float acceleration = Math.max(0.05f, limit * 0.25f);
        float distance = Math.abs(error);
        float desired = Math.copySign(Math.min(
                limit, Math.min(distance, Mth.sqrt(2f * acceleration * distance) * 0.85f)), error);
        return Mth.clamp(Mth.approach(previous, desired, acceleration), -limit, limit);
    }

    @Override
    protected void turnTurret(Vec3 aim) {
        if (vehicle.isWreck()) return;
        long now = vehicle.level().getGameTime();
        // A skipped tick drops the remembered speeds, so stale momentum is not applied after a
        // pause.
        if (turretTick != now - 1) { turretYawSpeed = 0f; turretPitchSpeed = 0f; }
        turretTick = now;
        Vec3 barrel = vehicle.getBarrelVector(1f);
        float yawError = Mth.wrapDegrees((float) (VehicleVecUtils.getYRotFromVector(aim)
                - VehicleVecUtils.getYRotFromVector(barrel)));
        float pitchError = Mth.wrapDegrees((float) (VehicleVecUtils.getXRotFromVector(barrel)
                - VehicleVecUtils.getXRotFromVector(aim)));
        // A damaged turret turns at 20% of its normal rate.
        float damage = vehicle.getEntityData().get(VehicleEntity.TURRET_DAMAGED) ? 0.2f : 1f;
        turretYawSpeed = smoothSpeed(turretYawSpeed, yawError, vehicle.getTurretTurnYSpeed() * damage);
        turretPitchSpeed = smoothSpeed(turretPitchSpeed, pitchError, vehicle.getTurretTurnXSpeed() * damage);
        // Rotations are stored with the opposite sign to the yaw and pitch limits, so the bounds
        // are negated. Pitch bounds also include the vehicle's custom pitch offsets.
        vehicle.setTurretYRot(Mth.clamp(vehicle.getTurretYRot() + turretYawSpeed,
                -vehicle.getTurretMaxYaw(), -vehicle.getTurretMinYaw()));
        vehicle.setTurretXRot(Mth.clamp(vehicle.getTurretXRot() + turretPitchSpeed,
                -vehicle.getTurretMaxPitch() + vehicle.getCustomTurretMaxPitch(),
                -vehicle.getTurretMinPitch() - vehicle.getCustomTurretMinPitch()));
        vehicle.setTurretYRotLock(turretYawSpeed);
        vehicle.turretTurnSound(turretPitchSpeed, turretYawSpeed, 0.95f);
    }

    @Override
    protected void turnWeaponStation(Vec3 aim) {
        long now = vehicle.level().getGameTime();
        // Same skipped-tick reset as the turret, kept separately so the two mounts don't share
        // momentum.
        if (stationTick != now - 1) { stationYawSpeed = 0f; stationPitchSpeed = 0f; }
        stationTick = now;
        Vec3 barrel = vehicle.getPassengerWeaponStationVector(1f);
        float yawError = Mth.wrapDegrees((float) (VehicleVecUtils.getYRotFromVector(aim)
                - VehicleVecUtils.getYRotFromVector(barrel)));
        float pitchError = Mth.wrapDegrees((float) (VehicleVecUtils.getXRotFromVector(barrel)
                - VehicleVecUtils.getXRotFromVector(aim)));
        stationYawSpeed = smoothSpeed(stationYawSpeed, yawError, vehicle.getPassengerWeaponYSpeed());
        stationPitchSpeed = smoothSpeed(stationPitchSpeed, pitchError, vehicle.getPassengerWeaponXSpeed());
        vehicle.setGunYRot(Mth.clamp(vehicle.getGunYRot() + stationYawSpeed,
                -vehicle.getPassengerWeaponMaxYaw(), -vehicle.getPassengerWeaponMinYaw()));
        vehicle.setGunXRot(Mth.clamp(vehicle.getGunXRot() + stationPitchSpeed,
                -vehicle.getPassengerWeaponMaxPitch(), -vehicle.getPassengerWeaponMinPitch()));
        vehicle.turretTurnSound(stationPitchSpeed, stationYawSpeed, 0.95f);
    }

    @Override
    protected Vec3 aim(Weapon weapon, Entity target) {
        Vec3 aim = super.aim(weapon, target);
        if (aim == null || weapon.mode() != AimMode.TURRET || !(vehicle instanceof ArtilleryEntity artillery)) return aim;
        // While the driver is pressing forward or back, the artillery keeps its own shot vector.
        if (vehicle.getEntityData().get(VehicleEntity.FORWARD_INPUT_DOWN)
                || vehicle.getEntityData().get(VehicleEntity.BACK_INPUT_DOWN)) return aim;
        // Hand the computed aim to SBW artillery so its own shot direction matches.
        artillery.setLockTurret(false);
        artillery.setShootVec(new Vector3f((float) aim.x, (float) aim.y, (float) aim.z));
        return aim;
    }

    @Override
    protected boolean mountReady(Weapon weapon) {
        // Only artillery turret weapons are gated: horizontal speed must be under 0.03 and the
        // crew must be able to shoot. Every other weapon is always ready.
        return !(vehicle instanceof ArtilleryEntity) || weapon.mode() != AimMode.TURRET
                || vehicle.getDeltaMovement().horizontalDistance() < 0.03 && vehicle.canShoot(weapon.crew());
    }

    @Override
    protected double minimumRange(double blast) {
        // Example: blast 5 and hull radius 3 give 12; the floor is 6.
        return Math.max(6.0, blast + GroundVehicleProfile.of(vehicle).radius() + 4.0);
    }

    @Override
    protected double preferredRange(double max) {
        // Example: a max of 200 gives 70, 50 rises to 30, and 400 falls to 110.
        return Mth.clamp(max * 0.35, 30.0, 110.0);
    }

    @Override
    protected double range(GunData gun) {
        SeekWeaponInfo info = gun.get(GunProp.SEEK_WEAPON_INFO);
        // Without seek info, range is velocity times lifetime (lifetime capped at 50), clamped to
        // 40..640. Example: velocity 10 and lifetime 100 give 500. Seeking weapons use their seek
        // range, capped at 640.
        return info == null ? Mth.clamp(number(gun, GunProp.VELOCITY)
                * Math.min(50, number(gun, GunProp.PROJECTILE_LIFE)), 40, 640)
                : Math.min(640, info.getSeekRange());
    }

    @Override
    protected double aimPriority(Weapon weapon) {
        double priority = super.aimPriority(weapon);
        // Favour loaded, heavy-hitting, slow-firing guns.
        if (weapon.gun().canShoot(vehicle.getAmmoSupplier())
                && number(weapon.gun(), GunProp.DAMAGE) > 200
                && number(weapon.gun(), GunProp.RPM) < 120) priority += 300;
        return priority;
    }

    public double acquisitionRange() {
        // Passing null lists every usable weapon. The result is capped at 192, and an empty list
        // gives 80.
        return Math.min(192, available(null).stream().mapToDouble(w -> range(w.gun())).max().orElse(80));
    }

    public double requiredHorizontalRange(Entity target) {
        // Uses the turret weapon with the highest combined direct and explosion damage; without
        // one the result is 0.
        Weapon main = selectedWeapons().stream()
                .filter(w -> w.mode() == AimMode.TURRET)
                .max(Comparator.comparingDouble(w -> number(w.gun(), GunProp.DAMAGE)
                        + number(w.gun(), GunProp.EXPLOSION_DAMAGE))).orElse(null);
        if (main == null) return 0;
        double dy = firePoint(target).y - vehicle.getShootPos(main.name(), 1f).y;
        // The target's height relative to the muzzle picks the elevation or depression limit. That
        // limit is shrunk by 2° and clamped to 2..85, and |dy|/tan(limit) is the horizontal
        // distance at which the height gap fits. Example: dy = 10 and a limit of 20° give 18° and
        // about 30.8, capped at 85% of range.
        double limit = dy > 0 ? vehicle.getTurretMaxPitch() : -vehicle.getTurretMinPitch();
        limit = Mth.clamp(limit - 2, 2, 85);
        return Math.min(range(main.gun()) * 0.85, Math.abs(dy) / Math.tan(Math.toRadians(limit)));
    }

    public boolean hasFiringSolution(Entity target) {
        List<Weapon> selected = selectedWeapons();
        // Against vehicles, only weapons with at least half the strongest combined damage count;
        // otherwise the threshold is 0.
        double power = target instanceof VehicleEntity
                ? selected.stream().mapToDouble(w -> number(w.gun(), GunProp.DAMAGE)
                + number(w.gun(), GunProp.EXPLOSION_DAMAGE)).max().orElse(0) : 0;
        return selected.stream()
                .filter(w -> number(w.gun(), GunProp.DAMAGE) + number(w.gun(), GunProp.EXPLOSION_DAMAGE) >= power * 0.5)
                .anyMatch(w -> {
            Vec3 aim = aim(w, target);
            // A weapon has a solution when its current shot vector is within 5° of the computed
            // aim and the fire point is within its range.
            return aim != null && angleDeg(aim, vehicle.getShootVec(w.name(), 1f)) < 5.0
                    && vehicle.getShootPos(w.name(), 1f).distanceTo(firePoint(target)) <= range(w.gun());
        });
    }
}
