/*
 * Chooses, aims and fires the weapons of a vehicle for an AI pilot soldier, using the weapons on
 * seats held by crew who share the pilot's soldier type and commander. A caller runs one of the
 * plan overloads, which tracks the target's motion, picks ammunition, ranks usable weapons into
 * the stored selection and returns a Plan of ranges and body aim for steering. tickFire then walks
 * that stored selection in rank order: it turns the turret, weapon station and gunners, checks
 * alignment, range and line of fire, and shoots. State carried across ticks includes the
 * selection, the current cover hit or coordinate target, seeker lock start times and per-weapon
 * next-shot times, so plan must run before tickFire for the selection to reflect the current
 * target.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.vehicle;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.HelicopterCover;
import com.atsuishio.superbwarfare.data.StringOrVec3;
import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.SeekWeaponInfo;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleWeaponUtils;
import com.atsuishio.superbwarfare.tools.RangeTool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class VehicleWeapons {

    protected final VehicleEntity vehicle;
    protected final AbstractSoldier pilot;

    /**
     * Decided by mode(gun): FIXED weapons need the whole vehicle pointed, TURRET and CREW are
     * pointed by the turret or by a gunner's rotation, GUIDED have a seeker, and BOMB are dropped
     * rather than aimed.
     */
    public enum AimMode {
        FIXED, TURRET, CREW, GUIDED, BOMB
    }

    /**
     * The score is computed against whatever target was passed to available() when the record was
     * built, and seat is the crew member's seat index in the vehicle.
     */
    public record Weapon(String name, int seat, AbstractSoldier crew, GunData gun, AimMode mode, double score) {
    }

    /**
     * bodyAim is null when the chosen weapon does not need the vehicle body pointed; armed is
     * false only for the fallback plan returned when nothing is selected.
     */
    public record Plan(double minRange, double maxRange, double preferredRange, Vec3 bodyAim, boolean bombing,
                       boolean armed) {
    }

    /**
     * Keyed by weapon name and holding the game time before which that weapon may not fire again.
     */
    private final Map<String, Long> nextShot = new HashMap<>();
    /**
     * Game time at which each seeker weapon began holding alignment; cleared whenever the entity
     * target, cover hit or coordinate target changes, and pruned to the selected weapons on each
     * plan.
     */
    private final Map<String, Long> lockStart = new HashMap<>();
    /**
     * Name of the weapon the body was last aimed for; aimPriority gives it +10 so it keeps an edge
     * when scores are close.
     */
    private String bodyWeapon;
    private UUID targetId;
    private long nextAmmoDecision;
    /**
     * lastTargetPosition, targetVelocity and motionTick together let prepare measure the target's
     * speed per tick between plan calls.
     */
    private Vec3 lastTargetPosition;
    private Vec3 targetVelocity = Vec3.ZERO;
    private long motionTick;
    private List<Weapon> selection = List.of();
    private HelicopterCover.Hit cover;
    private Vec3 coordinateTarget;

    public VehicleWeapons(VehicleEntity vehicle, AbstractSoldier pilot) {
        this.vehicle = vehicle;
        this.pilot = pilot;
    }

    /**
     * Checks run in a fixed order, so a gun with seeker info is GUIDED even if its fire direction
     * is "Barrel"; bomb markers win over crew or turret transforms, and anything unmatched is
     * FIXED.
     */
    public static AimMode mode(GunData gun) {
        if (gun.get(GunProp.SEEK_WEAPON_INFO) != null) {
            return AimMode.GUIDED;
        }

        ShootPos localAim = gun.get(GunProp.SHOOT_POS);
        StringOrVec3 shootDirection = gun.fireDirection();
        String direction = shootDirection.getString();
        if ("DeltaMovement".equals(direction)
                || localAim.getViewDirection() != null && "Bomb".equals(localAim.getViewDirection().getString())) {
            return AimMode.BOMB;
        }
        if ("Passenger".equals(direction)
                || "WeaponStation".equals(direction)
                || "WeaponStationBarrel".equals(direction)
                || "WeaponStation".equals(localAim.getTransform())
                || "WeaponStationBarrel".equals(localAim.getTransform())) {
            return AimMode.CREW;
        }
        if ("Barrel".equals(direction) || "Turret".equals(direction)
                || "Barrel".equals(localAim.getTransform()) || "Turret".equals(localAim.getTransform())) {
            return AimMode.TURRET;
        }
        return AimMode.FIXED;
    }

    public List<Weapon> selectedWeapons() {
        return selection;
    }

    public Vec3 targetVelocity() {
        return targetVelocity;
    }

    /**
     * Passes a null target because only the presence of weapons matters here, not their scores.
     */
    public boolean hasWeapons() {
        return !available(null).isEmpty();
    }

    /**
     * Collects every weapon on seats held by living, authorized crew of the pilot's type and
     * commander that still has some ammunition source, scoring each against the given target.
     */
    protected List<Weapon> available(Entity target) {
        List<Weapon> result = new ArrayList<>();
        for (Entity passenger : vehicle.getPassengers()) {
            if (!(passenger instanceof AbstractSoldier crew)
                    || !crew.isAlive()
                    || !crew.isVehicleAuthorized()
                    || crew.getSoldierType() != pilot.getSoldierType()
                    || !Objects.equals(crew.getCommanderUuid(), pilot.getCommanderUuid())) {
                continue;
            }
            int seat = vehicle.getSeatIndex(crew);
            SeatInfo seatInfo = vehicle.getSeat(seat);
            if (seatInfo == null) {
                continue;
            }
            for (String weaponName : seatInfo.weapons()) {
                GunData gun = vehicle.getGunData(weaponName);
                if (gun == null || !hasAmmunition(gun, weaponName)) {
                    continue;
                }
                AimMode mode = mode(gun);
                // Turret-aimed weapons are left alone while a player controls the turret.
                if ((mode == AimMode.TURRET || seekerUsesTurret(gun))
                        && vehicle.getNthEntity(vehicle.getTurretControllerIndex()) instanceof Player) {
                    continue;
                }
                result.add(new Weapon(weaponName, seat, crew, gun, mode, score(gun, target)));
            }
        }
        return result;
    }

    public Plan plan(Entity target) {
        return plan(target, null);
    }

    public Plan plan(Entity target, HelicopterCover.Hit coverTarget) {
        // Clearing the coordinate makes firePoint fall back to the entity's centre when there is
        // no cover hit.
        coordinateTarget = null;
        return prepare(target, coverTarget);
    }

    public Plan plan(Vec3 target) {
        // A coordinate moving more than 8 units (squared distance 64) counts as a new target and
        // resets locks and the ammo timer; smaller shifts keep existing locks.
        if (coordinateTarget == null || coordinateTarget.distanceToSqr(target) > 64.0) {
            lockStart.clear();
            nextAmmoDecision = 0L;
        }
        coordinateTarget = target;
        return prepare(null, null);
    }

    /**
     * Shared body of all plan overloads; target is null for a coordinate plan, which then relies
     * on coordinateTarget.
     */
    private Plan prepare(Entity target, HelicopterCover.Hit coverTarget) {
        // A different cover hit invalidates seeker locks and forces a fresh ammo choice this tick.
        if (!sameCover(cover, coverTarget)) {
            lockStart.clear();
            nextAmmoDecision = 0L;
        }
        cover = coverTarget;
        long time = vehicle.level().getGameTime();
        UUID currentTarget = target == null ? null : target.getUUID();
        // On the first call or a changed target id, history is restarted; a coordinate plan keeps
        // the id null, so later coordinate plans take neither branch.
        if (lastTargetPosition == null || !Objects.equals(currentTarget, targetId)) {
            targetId = currentTarget;
            lockStart.clear();
            nextAmmoDecision = 0L;
            lastTargetPosition = target == null ? coordinateTarget : target.position();
            motionTick = time;
            targetVelocity = target == null ? Vec3.ZERO : target.getDeltaMovement();
        } else if (target != null && time > motionTick) {
            // Averages displacement over elapsed ticks: moving 6 units in 2 ticks gives 3 per
            // tick. A jump above 8 per tick (squared length 64) is replaced by the entity's own
            // delta movement; otherwise the estimate moves halfway toward the new measurement.
            Vec3 measured = target.position().subtract(lastTargetPosition).scale(1.0 / (time - motionTick));
            targetVelocity = measured.lengthSqr() > 64.0
                    ? target.getDeltaMovement()
                    : targetVelocity.lerp(measured, 0.50);
            lastTargetPosition = target.position();
            motionTick = time;
        }

        // Ammo is re-chosen every 20 game ticks, or at once after a target or cover change has
        // zeroed the timer.
        if (time >= nextAmmoDecision) {
            chooseAmmo(target);
            nextAmmoDecision = time + 20L;
        }

        // Highest aimPriority first, so tickFire gives the first turret-class weapon control of
        // the turret.
        selection = available(target).stream()
                .filter(weapon -> suitableForFire(weapon.gun(), target))
                .sorted(Comparator.comparingDouble(this::aimPriority).reversed())
                .toList();
        Set<String> selected = new HashSet<>();
        for (Weapon weapon : selection) {
            selected.add(weapon.name());
        }
        // Drops lock timers for weapons that fell out of the selection so they start over if
        // chosen again.
        lockStart.keySet().retainAll(selected);
        if (selection.isEmpty()) {
            // Fallback when nothing can fire: range 24 to 80, preferred 50, no body aim, unarmed.
            return new Plan(24, 80, 50, null, false, false);
        }

        Weapon primary = selection.getFirst();
        // A weapon that needs the body pointed takes precedence for steering over a higher-ranked
        // turret or crew weapon, since those can aim on their own.
        Weapon bodyAimed = selection.stream()
                .filter(VehicleWeapons::needsBodyAim)
                .max(Comparator.comparingDouble(this::aimPriority))
                .orElse(null);
        Weapon selected2 = bodyAimed != null ? bodyAimed : primary;
        bodyWeapon = needsBodyAim(selected2) ? selected2.name() : null;
        double max = range(selected2.gun());
        double explosion = number(selected2.gun(), GunProp.EXPLOSION_RADIUS);
        double min = minimumRange(explosion);
        boolean bombing = selected2.mode() == AimMode.BOMB;
        // Bombing passes a preferred range of zero so the caller can fly over the target.
        double preferred = bombing ? 0 : preferredRange(max);
        Vec3 bodyAim = needsBodyAim(selected2) ? aim(selected2, target) : null;
        if (bodyAim != null && selected2.mode() == AimMode.FIXED) {
            // Shift the body aim by the offset between the vehicle's view and the weapon's shoot direction.
            Vec3 desired = bodyAim.normalize().add(vehicle.getViewVector(1).normalize());
            // If the weapon fires exactly along the view vector, desired minus achieved reduces to
            // the original aim; any angle between the two shifts the heading to compensate.
            Vec3 achieved = vehicle.getShootVec(selected2.name(), 1).normalize();
            bodyAim = desired.subtract(achieved).normalize();
        }

        return new Plan(min, max, preferred, bodyAim, bombing, true);
    }

    /**
     * Radius 2 gives 16, since 14 is below the floor; radius 10 gives 22.
     */
    protected double minimumRange(double explosion) {
        return Math.max(16, explosion + 12);
    }

    /**
     * A maximum of 220 gives 99; 50 gives 38 after clamping 22.5; 900 is capped at 130.
     */
    protected double preferredRange(double max) {
        return Mth.clamp(max * 0.45, 38, 130);
    }

    /**
     * Overridable hook; with the default false, tickFire never turns the weapon station.
     */
    protected boolean nativeWeaponStation() {
        return false;
    }

    protected boolean mountReady(Weapon weapon) {
        return true;
    }

    protected void turnTurret(Vec3 direction) {
        VehicleWeaponUtils.turretAutoAimFromVector(vehicle, direction);
    }

    protected void turnWeaponStation(Vec3 direction) {
        VehicleWeaponUtils.passengerWeaponAutoAimFormVector(vehicle, direction);
    }

    /**
     * Lists weapons with a null target, but judges suitability and score for each ammo type
     * against the real target on a copy of the gun, so the live gun changes only when a better
     * type wins. The current type gets +12, so an alternative must beat it by more than 12 to
     * cause a switch; if no type qualifies, the current one stays.
     */
    private void chooseAmmo(Entity target) {
        for (Weapon weapon : available(null)) {
            GunData gun = weapon.gun();
            List<AmmoConsumer> consumers = gun.get(GunProp.AMMO_CONSUMER);
            if (gun.reloading()) {
                continue;
            }
            int current = gun.selectedAmmoType.get();
            int best = current;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < consumers.size(); i++) {
                // The current type counts as stocked if the loaded count covers one shot's cost;
                // any type also counts if its consumer finds supply.
                boolean hasAmmo = i == current && vehicle.getAmmoCount(weapon.name()) >= gun.get(GunProp.AMMO_COST_PER_SHOOT)
                        || consumers.get(i).count(gun, vehicle.getAmmoSupplier()) > 0;
                if (!hasAmmo) {
                    continue;
                }
                GunData preview = gun.copy();
                preview.selectedAmmoType.set(i);
                if (!suitableForFire(preview, target)) {
                    continue;
                }
                double value = score(preview, target) + (i == current ? 12.0 : 0.0);
                if (value > bestScore) {
                    bestScore = value;
                    best = i;
                }
            }
            if (best != current) {
                gun.changeAmmoConsumer(best, vehicle.getAmmoSupplier());
                gun.save();
            }
        }
    }

    /**
     * Guns without a seeker suit any target; with no entity, only seekers not limited to locking
     * entities qualify.
     */
    private boolean suitable(GunData gun, Entity target) {
        SeekWeaponInfo seek = gun.get(GunProp.SEEK_WEAPON_INFO);
        if (seek == null) {
            return true;
        }
        if (target == null) {
            return !seek.getOnlyLockEntity();
        }
        Level level = vehicle.level();
        // Height is measured from the motion-blocking surface, ignoring leaves, below the target.
        double height = target.getY() - level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getBlockX(), target.getBlockZ());
        
        if (height < seek.getMinTargetHeight() || height > seek.getMaxTargetHeight()) {
            return false;
        }
        
        // The larger of width and height must reach the seeker's minimum size.
        return Math.max(target.getBbWidth(), target.getBbHeight()) >= seek.getMinTargetSize();
    }

    /**
     * With a cover hit, bombs and unattackable hits are excluded; an entity hit is judged like a
     * normal target, and a block hit needs a gun with positive explosion damage and radius that
     * destroys blocks and whose seeker, if any, can lock non-entities.
     */
    private boolean suitableForFire(GunData gun, Entity natural) {
        if (cover == null) {
            return suitable(gun, natural);
        }
        if (!cover.attackable() || mode(gun) == AimMode.BOMB) {
            return false;
        }
        if (cover.entity() != null) {
            return suitable(gun, cover.entity());
        }

        SeekWeaponInfo seek = gun.get(GunProp.SEEK_WEAPON_INFO);
        return number(gun, GunProp.EXPLOSION_DAMAGE) > 0.0
                && number(gun, GunProp.EXPLOSION_RADIUS) > 0.0
                && gun.get(GunProp.EXPLOSION_DESTROY)
                && (seek == null || !seek.getOnlyLockEntity());
    }

    /**
     * Entities are compared by identity and blocks by equals; two null hits count as the same.
     */
    private static boolean sameCover(HelicopterCover.Hit a, HelicopterCover.Hit b) {
        return a == null ? b == null
                : b != null && a.entity() == b.entity() && Objects.equals(a.block(), b.block());
    }

    /**
     * A cover hit's point wins, then the entity's bounding-box centre, and the coordinate target
     * only when no entity is given.
     */
    protected Vec3 firePoint(Entity natural) {
        if (cover != null) {
            return cover.point();
        }
        return natural == null ? coordinateTarget : natural.getBoundingBox().getCenter();
    }

    public void tickFire(boolean ready) {
        tickFire(null, ready);
    }

    /**
     * True when a selected crew weapon sits on a seat turned more than 45 degrees either way.
     */
    public boolean sideFiring() {
        return selection.stream().anyMatch(weapon -> weapon.mode() == AimMode.CREW
                && Math.abs(vehicle.getSeat(weapon.seat()).getOrientation()) > 45.0f);
    }

    /**
     * Uses the first crew weapon in rank order: -1 for a negative seat orientation, otherwise 1,
     * and -1 when there is none.
     */
    public int orbitDirection() {
        return selection.stream().filter(weapon -> weapon.mode() == AimMode.CREW)
                .mapToInt(weapon -> vehicle.getSeat(weapon.seat()).getOrientation() < 0.0f ? -1 : 1)
                .findFirst().orElse(-1);
    }

    public boolean hasBombs() {
        return selection.stream().anyMatch(weapon -> weapon.mode() == AimMode.BOMB);
    }

    /**
     * Radius 5 on a vehicle of radius 6 gives 10 + 6 + 20 = 36; without bombs the default is 55.
     */
    public double bombingHeight() {
        return selection.stream().filter(weapon -> weapon.mode() == AimMode.BOMB)
                .mapToDouble(weapon -> number(weapon.gun(), GunProp.EXPLOSION_RADIUS) * 2
                        + FlightVehicleProfile.radius(vehicle) + 20.0)
                .max().orElse(55.0);
    }

    /**
     * Block cover ranks purely by blast. Against vehicles, guided weapons lead, then heavy
     * explosives with a base of 80, and wide splash is penalized. Against other targets,
     * fast-firing guns lead: a turret gun at 600 rpm, damage 20, no explosion scores 120 + 9 - 0.6
     * = 128.4, while explosions above 25 lose 45.
     */
    private double score(GunData gun, Entity target) {
        if (cover != null && cover.block() != null) {
            return number(gun, GunProp.EXPLOSION_DAMAGE) + number(gun, GunProp.EXPLOSION_RADIUS) * 10.0;
        }
        if (cover != null && cover.entity() != null) {
            target = cover.entity();
        }
        boolean vehicleTarget = target instanceof VehicleEntity;
        double damage = number(gun, GunProp.DAMAGE);
        double explosion = number(gun, GunProp.EXPLOSION_DAMAGE);
        double rpm = number(gun, GunProp.RPM);
        AimMode mode = mode(gun);
        double aoe = number(gun, GunProp.EXPLOSION_RADIUS);

        if (vehicleTarget) {
            if (mode == AimMode.GUIDED) {
                return 120.0 + Math.min(damage, 2000.0) * 0.01;
            }
            if (mode == AimMode.BOMB) {
                return 45.0;
            }
            return (explosion > 30.0 ? 80.0 : 55.0) + Math.min(damage, 150.0) * 0.20
                    + explosion * 0.10 - aoe * 1.5;
        }

        if (mode == AimMode.BOMB) {
            return 5.0;
        }
        if (mode == AimMode.GUIDED) {
            return target instanceof LivingEntity living && living.getMaxHealth() > 100.0f ? 75.0 : 15.0;
        }
        return (mode == AimMode.TURRET ? 120.0 : 100.0) + Math.min(20.0, rpm * 0.015)
                + explosion * 0.7 + Math.min(6.0, aoe) * 2.0
                - Math.min(100.0, damage) * 0.03 - (explosion > 25.0 ? 45.0 : 0.0);
    }

    /**
     * Each tick at most one turret turn and one station turn happen, by the highest-ranked weapon
     * needing them, and each gunner is rotated at most once.
     */
    public void tickFire(Entity target, boolean ready) {
        long time = vehicle.level().getGameTime();
        boolean turretAligned = false;
        boolean stationAligned = false;
        Set<UUID> crewAligned = new HashSet<>();

        for (Weapon weapon : selection) {
            if (!weapon.crew().isAlive() || weapon.crew().getVehicle() != vehicle || !weapon.crew().isVehicleAuthorized()) {
                continue;
            }
            GunData gun = weapon.gun();
            Vec3 desired = aim(weapon, target);
            // A weapon with no aim solution loses its lock and is skipped.
            if (desired == null) {
                lockStart.remove(weapon.name());
                continue;
            }

            if ((weapon.mode() == AimMode.TURRET || seekerUsesTurret(gun)) && !turretAligned) {
                turnTurret(desired);
                turretAligned = true;
            }
            // A station weapon whose crew member is not the station controller is skipped entirely
            // for this tick, firing included.
            if (nativeWeaponStation() && stationWeapon(gun)
                    && !stationAligned) {
                if (vehicle.getNthEntity(vehicle.getPassengerWeaponStationControllerIndex()) != weapon.crew()) {
                    continue;
                }
                turnWeaponStation(desired);
                stationAligned = true;
            }

            // Turn crew-aimed gunners toward the target within their seat's yaw and pitch limits.
            if ((weapon.mode() == AimMode.CREW
                    || gun.get(GunProp.SEEK_WEAPON_INFO) != null
                    && "Passenger".equals(((SeekWeaponInfo) gun.get(GunProp.SEEK_WEAPON_INFO)).getSeekDirection().getString()))
                    && crewAligned.add(weapon.crew().getUUID())) {
                // Uses the game's yaw convention: direction (0,0,1) gives 0 and (-1,0,0) gives 90;
                // pitch is negated so upward is negative.
                float yaw = (float) Math.toDegrees(Math.atan2(-desired.x, desired.z));
                float pitch = (float) -Math.toDegrees(Math.atan2(desired.y, desired.horizontalDistance()));
                SeatInfo seat = vehicle.getSeat(weapon.seat());
                Vec3 defaultView = vehicle.getTransformDirection(1.0F, weapon.crew());
                float defaultYaw = (float) Math.toDegrees(Math.atan2(-defaultView.x, defaultView.z));
                float defaultPitch = (float) -Math.toDegrees(Math.atan2(defaultView.y, defaultView.horizontalDistance()));
                // Limits are applied relative to the seat's default view: default yaw 90, wanted
                // 150 and a max yaw of 45 give 135. Pitch limits are negated and swapped to match
                // the inverted sign.
                yaw = defaultYaw + Mth.clamp(Mth.wrapDegrees(yaw - defaultYaw), seat.getMinYaw(), seat.getMaxYaw());
                pitch = defaultPitch + Mth.clamp(Mth.wrapDegrees(pitch - defaultPitch), -seat.getMaxPitch(), -seat.getMinPitch());
                // Gunners turn at most 8 degrees of yaw and 6 of pitch per tick.
                weapon.crew().setYRot(Mth.approachDegrees(weapon.crew().getYRot(), yaw, 8.0F));
                weapon.crew().setYHeadRot(weapon.crew().getYRot());
                weapon.crew().setXRot(Mth.approachDegrees(weapon.crew().getXRot(), pitch, 6.0F));
            }

            Vec3 muzzle = vehicle.getShootPos(weapon.name(), 1);
            Vec3 targetPoint = firePoint(target);
            double distance = muzzle.distanceTo(targetPoint);
            double explosion = number(gun, GunProp.EXPLOSION_RADIUS);
            // Allowed error is the angle subtended by half the target width plus 0.25: width 0.6
            // at distance 40 gives about 0.79 degrees, within 0.35 to 4. A blast radius of 4 at
            // that distance widens it to about 2.6 degrees.
            double gate = Mth.clamp(Math.toDegrees(Math.atan2((target == null ? 1.0F : target.getBbWidth()) * 0.50 + 0.25,
                    distance)), 0.35, 4.0);
            if (explosion > 0.0) {
                gate = Math.max(gate, Mth.clamp(Math.toDegrees(Math.atan2(explosion * 0.45, distance)), 0.5, 6.0));
            }
            if (wireGuided(gun)) {
                gate = Math.max(gate, 6.0);
            }
            SeekWeaponInfo seek = gun.get(GunProp.SEEK_WEAPON_INFO);
            Vec3 barrel = vehicle.getShootVec(weapon.name(), 1);
            // A seeker replaces the gate with its seek angle capped at 35, measured from the
            // turret barrel or the gunner's view when the seeker follows those.
            if (seek != null) {
                gate = Math.min(35.0, seek.getSeekAngle());
                if (seekerUsesTurret(gun)) {
                    barrel = vehicle.getBarrelVector(1);
                } else if ("Passenger".equals(seek.getSeekDirection().getString())) {
                    barrel = weapon.crew().getViewVector(1);
                }
            }
            double errorToBarrel = angleDeg(desired, barrel);
            // Bombs are judged by a drop simulation instead of angle.
            boolean aligned = weapon.mode() == AimMode.BOMB ? bombAligned(weapon, target) : errorToBarrel <= gate;
            // Any failed condition also resets the seeker lock, so lock time only counts
            // uninterrupted aligned ticks.
            if (!ready || !aligned || !mountReady(weapon) || distance > range(gun)
                    || distance < explosion + 8.0
                    || !safeShot(muzzle, targetPoint, explosion, cover)) {
                lockStart.remove(weapon.name());
                continue;
            }

            if (seek != null) {
                // The seeker must stay aligned for its seek time in ticks before the weapon may
                // fire.
                long started = lockStart.computeIfAbsent(weapon.name(), key -> time);
                if (time - started < seek.getSeekTime()) {
                    continue;
                }
            }
            if (time < nextShot.getOrDefault(weapon.name(), 0L) || !gun.canShoot(vehicle.getAmmoSupplier())) {
                continue;
            }

            int delay = gun.get(GunProp.SHOOT_DELAY_TIME);
            // Ticks between shots at 20 ticks per second: 600 rpm gives 2, 30 rpm gives 40, and an
            // rpm of zero is treated as 1, giving 1200.
            int rate = (int) Math.max(1, Math.ceil(1200.0 / Math.max(1.0, number(gun, GunProp.RPM))));
            nextShot.put(weapon.name(), time + delay + rate);
            // Block cover yields a null entity, and seekers that lock only blocks never get one.
            Entity guided = cover == null ? target : cover.entity();
            fire(weapon, seek == null || seek.getOnlyLockBlock() ? null : guided, targetPoint);
        }
    }

    protected void fire(Weapon weapon, Entity lockTarget, Vec3 targetPosition) {
        vehicle.vehicleShoot(weapon.crew(), weapon.name(), lockTarget == null ? null : lockTarget.getUUID(), targetPosition);
    }

    /**
     * Guided, bomb and wire-guided weapons aim straight at the point; others get a ballistic lead
     * from the gun's velocity and gravity using the estimated target velocity, or the cover
     * entity's own motion.
     */
    protected Vec3 aim(Weapon weapon, Entity target) {
        Vec3 muzzle = vehicle.getShootPos(weapon.name(), 1);
        Vec3 point = firePoint(target);
        if (weapon.mode() == AimMode.GUIDED || weapon.mode() == AimMode.BOMB
                || wireGuided(weapon.gun())) {
            return point.subtract(muzzle).normalize();
        }
        Vec3 predictionVelocity = cover == null ? targetVelocity
                : cover.entity() == null ? Vec3.ZERO : cover.entity().getDeltaMovement();
        return RangeTool.calculateFiringSolution(muzzle, point, predictionVelocity,
                number(weapon.gun(), GunProp.VELOCITY), number(weapon.gun(), GunProp.GRAVITY));
    }

    /**
     * Steps a dropped shot tick by tick for up to 300 ticks from the muzzle with the vehicle's
     * velocity scaled by the gun's velocity; it is aligned only if the impact lands horizontally
     * within max(4, 0.65 radius) of where the target will be and the vehicle will by then be
     * farther than the required clearance from it. The drop fails outright below 8 units of height
     * or if the shot never descends to the target.
     */
    private boolean bombAligned(Weapon weapon, Entity target) {
        Vec3 point = firePoint(target);
        Vec3 position = vehicle.getShootPos(weapon.name(), 1);
        if (position.y - point.y < 8.0) {
            return false;
        }
        Vec3 velocity = vehicle.getDeltaMovement().scale(number(weapon.gun(), GunProp.VELOCITY));
        double gravity = Math.max(0.001, number(weapon.gun(), GunProp.GRAVITY));
        for (int tick = 1; tick <= 300; tick++) {
            Vec3 previous = position;
            position = position.add(velocity);
            velocity = velocity.add(0.0, -gravity, 0.0);
            if (position.y <= point.y) {
                // Interpolates the crossing: previous y 12, new y 8, target y 10 gives a fraction
                // of 0.5.
                double fraction = Mth.clamp((previous.y - point.y) / Math.max(1.0e-4, previous.y - position.y), 0.0, 1.0);
                Vec3 impact = previous.lerp(position, fraction);
                Vec3 moving = point.add(target == null ? Vec3.ZERO : targetVelocity.scale(tick));
                double explosion = number(weapon.gun(), GunProp.EXPLOSION_RADIUS);
                double requiredDrop = explosion * 2.0 + FlightVehicleProfile.radius(vehicle) + 8.0;
                Vec3 ownFuture = vehicle.position().add(vehicle.getDeltaMovement().scale(tick));
                double ownDrop = Math.hypot(ownFuture.subtract(impact).horizontalDistance(),
                        Math.max(0.0, ownFuture.y - impact.y));
                return ownDrop > requiredDrop
                        && impact.multiply(1, 0, 1).distanceToSqr(moving.multiply(1, 0, 1))
                        < Math.pow(Math.max(4.0, explosion * 0.65), 2.0);
            }
        }
        return false;
    }

    /**
     * The lock target is not used, and no cover hit is checked.
     */
    public boolean safeShot(Vec3 muzzle, Vec3 point, Entity lockTarget, double explosion) {
        return safeShot(muzzle, point, explosion, null);
    }

    private boolean safeShot(Vec3 muzzle, Vec3 point, double explosion, HelicopterCover.Hit natural) {
        Level level = vehicle.level();
        if (natural != null && !natural.attackable()) {
            return false;
        }
        // A block hit counts only if it lies more than 0.6 units (squared 0.36) from the aim
        // point; the shot must also clear the blast radius plus the vehicle radius plus 4.
        BlockHitResult obstruction = level.clip(new ClipContext(
                muzzle, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle));
        if (obstruction.getType() != HitResult.Type.MISS && obstruction.getLocation().distanceToSqr(point) > 0.36) {
            return false;
        }
        return muzzle.distanceTo(point) > explosion + FlightVehicleProfile.radius(vehicle) + 4.0;
    }

    /**
     * Loaded rounds, backup ammo or any consumer finding supply are each enough.
     */
    protected boolean hasAmmunition(GunData gun, String weaponName) {
        return vehicle.getAmmoCount(weaponName) > 0 || gun.hasBackupAmmo(vehicle.getAmmoSupplier())
                || ((List<AmmoConsumer>) gun.get(GunProp.AMMO_CONSUMER)).stream()
                .anyMatch(consumer -> consumer.count(gun, vehicle.getAmmoSupplier()) > 0);
    }

    /**
     * Non-guided, non-bomb guns of at least 120 rpm get +120; a gun that cannot shoot now loses
     * 1000 and sinks to the end.
     */
    protected double aimPriority(Weapon weapon) {
        GunData gun = weapon.gun();
        boolean anti = weapon.mode() != AimMode.GUIDED && weapon.mode() != AimMode.BOMB && !wireGuided(gun)
                && number(gun, GunProp.RPM) >= 120.0;
        double value = weapon.score() + (anti ? 120.0 : 0.0);
        if (weapon.name().equals(bodyWeapon)) {
            value += 10.0;
        }
        if (!gun.canShoot(vehicle.getAmmoSupplier())) {
            value -= 1000.0;
        }
        return value;
    }

    protected static boolean wireGuided(GunData gun) {
        ProjectileInfo projectile = gun.get(GunProp.PROJECTILE);
        return "superbwarfare:wire_guide_missile".equals(projectile.getItemId());
    }

    /**
     * Guided weapons need the body only when their seeker follows neither turret, barrel nor
     * passenger.
     */
    private static boolean needsBodyAim(Weapon weapon) {
        return weapon.mode() == AimMode.FIXED
                || weapon.mode() == AimMode.GUIDED && !independentSeeker(weapon.gun());
    }

    protected static boolean seekerUsesTurret(GunData gun) {
        SeekWeaponInfo seek = gun.get(GunProp.SEEK_WEAPON_INFO);
        return seek != null && ("Barrel".equals(seek.getSeekDirection().getString())
                || "Turret".equals(seek.getSeekDirection().getString()));
    }

    private static boolean independentSeeker(GunData gun) {
        SeekWeaponInfo seek = gun.get(GunProp.SEEK_WEAPON_INFO);
        return seekerUsesTurret(gun) || seek != null && "Passenger".equals(seek.getSeekDirection().getString());
    }

    /**
     * Fixed-wing unguided: velocity 20 times min(60, life 100) is 1200, capped at 900. Ground
     * unguided: velocity 10 times min(30, life 200) is 300, capped at 220. Seekers use their seek
     * range, capped at 1024 or 320.
     */
    protected double range(GunData gun) {
        SeekWeaponInfo seek = gun.get(GunProp.SEEK_WEAPON_INFO);
        if (FlightVehicleProfile.isFixedWing(vehicle) && mode(gun) == AimMode.BOMB) {
            return 1024.0;
        }
        if (FlightVehicleProfile.isFixedWing(vehicle)) {
            return seek == null
                    ? Mth.clamp(number(gun, GunProp.VELOCITY)
                    * Math.min(60, number(gun, GunProp.PROJECTILE_LIFE)), 100, 900)
                    : Math.min(1024.0, seek.getSeekRange());
        }
        if (wireGuided(gun)) {
            return Mth.clamp(number(gun, GunProp.VELOCITY)
                    * number(gun, GunProp.PROJECTILE_LIFE), 90, 320);
        }
        return seek == null
                ? Mth.clamp(number(gun, GunProp.VELOCITY)
                * Math.min(30, number(gun, GunProp.PROJECTILE_LIFE)), 50, 220)
                : Math.min(320.0, seek.getSeekRange());
    }

    protected static double number(GunData gun, GunProp<?, ?> property) {
        return ((Number) gun.get(property)).doubleValue();
    }

    protected static boolean stationWeapon(GunData gun) {
        ShootPos localAim = gun.get(GunProp.SHOOT_POS);
        String shootTransform = localAim.getTransform();
        String shootDirection = gun.fireDirection().getString();
        return "WeaponStation".equals(shootTransform)
                || "WeaponStationBarrel".equals(shootTransform)
                || "WeaponStation".equals(shootDirection)
                || "WeaponStationBarrel".equals(shootDirection);
    }

    /**
     * Returns 180 when either vector is zero-length; the clamp keeps rounding from pushing acos
     * out of its domain.
     */
    public static double angleDeg(Vec3 a, Vec3 b) {
        double denominator = Math.sqrt(a.lengthSqr() * b.lengthSqr());
        if (denominator < 1.0e-8) {
            return 180.0;
        }
        return Math.toDegrees(Math.acos(Mth.clamp(a.dot(b) / denominator, -1.0, 1.0)));
    }
}
