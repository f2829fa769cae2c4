/*
 * Flies and fights with a ghast airship whose seat-0 rocket pilot is bound to it. A controller is
 * cached per vehicle UUID and built lazily from the pilot's tick. Each tick it reloads guns,
 * steers toward the stored flight point, then either runs a strike mission or picks and engages
 * nearby enemies. The static task methods share state with the controller only through the
 * vehicle's persistent-data keys and the cache. A server tick handler drops controllers whose
 * vehicle died or whose pilot changed.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.airship;

import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.vehicle.VehicleWeapons;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.rts.RtsMissions;
import com.lorrovia.myorderliness.rts.RtsTask;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.HappiestGhastEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "myorderliness")
public final class HappiestGhastControl {
    /**
     * Persistent-data keys: NAV holds the packed BlockPos to fly to, SHOTS counts strike missiles
     * fired, LAST_SHOT holds the game time of the latest one, and GOAL holds the total missiles
     * the strike must fire.
     */
    public static final String NAV = "GhastFlightTarget", SHOTS = "GhastStrikeShots", LAST_SHOT = "GhastStrikeLastShot", GOAL = "GhastStrikeGoal";
    /**
     * Static, so controllers outlive single ticks; closing empties it when the server stops.
     */
    private static final Map<UUID, HappiestGhastControl> CONTROLS = new HashMap<>();

    private final HappiestGhastEntity vehicle;
    private final RocketEntity pilot;
    private final AirShipController navigation;
    private final GhastWeapons weapons;
    private Entity target;
    /**
     * Game-time deadlines: nextScan gates target searches, nextMissile gates Main shots, and
     * targetSince marks when the current target was picked, since automatic missiles wait 20 ticks
     * after that.
     */
    private long nextScan, nextMissile, targetSince;
    /**
     * Index into the coverage pattern for missiles fired at the current target; it restarts at 0,
     * the center, for each new target.
     */
    private int autoShots;

    private HappiestGhastControl(HappiestGhastEntity vehicle, RocketEntity pilot) {
        this.vehicle = vehicle;
        this.pilot = pilot;
        navigation = new AirShipController(vehicle);
        weapons = new GhastWeapons(vehicle, pilot);
    }

    public static boolean isGhast(Entity entity) {
        return entity instanceof HappiestGhastEntity;
    }

    /**
     * Returns null unless the seat-0 rocket is alive, authorized and bound to this vehicle's UUID,
     * so an unbound passenger in seat 0 never drives.
     */
    public static RocketEntity pilot(VehicleEntity entity) {
        return isGhast(entity) && entity.getNthEntity(0) instanceof RocketEntity rocket && rocket.isAlive()
                && rocket.isVehicleAuthorized() && entity.getUUID().equals(rocket.getBoundVehicleUuid()) ? rocket : null;
    }

    /**
     * True means the soldier sits in a ghast with authorization, and its own target is cleared.
     * Only the bound pilot runs the controller, which is rebuilt when the cached one holds another
     * entity instance for the vehicle or pilot.
     */
    public static boolean tick(RocketEntity soldier) {
        if (!isGhast(soldier.getVehicle()) || !soldier.isVehicleAuthorized()) return false;
        soldier.setTarget(null);
        if (soldier.isNoAi()) return true;
        var vehicle = (HappiestGhastEntity) soldier.getVehicle();
        if (pilot(vehicle) == soldier) {
            var control = CONTROLS.get(vehicle.getUUID());
            if (control == null || control.vehicle != vehicle || control.pilot != soldier) {
                control = new HappiestGhastControl(vehicle, soldier);
                CONTROLS.put(vehicle.getUUID(), control);
            }
            control.tick();
        }
        return true;
    }

    /**
     * Action 20 just stores its flight point. Other tasks keep an existing NAV, or else use the
     * current X/Z at the task altitude. Example: a station at y=70 within 52 blocks of a strike
     * point at y=64 is raised to y=116.
     */
    public static void startTask(VehicleEntity entity, RtsTask task) {
        entity.getPersistentData().remove("MyOrderlinessShutdown");
        entity.setEngineStart(true);
        entity.setEngineStartOver(true);
        if (task.action() == 20) {
            entity.getPersistentData().putLong(NAV, task.flightPoint().asLong());
            return;
        }
        var destination = entity.getPersistentData().contains(NAV)
                ? BlockPos.of(entity.getPersistentData().getLong(NAV))
                : new BlockPos(entity.getBlockX(), task.altitude(), entity.getBlockZ());
        // Stay well above the strike point when the station is close to it
        if (Vec3.atCenterOf(destination).distanceToSqr(Vec3.atCenterOf(task.point())) < 52D * 52D) {
            destination = new BlockPos(destination.getX(), Math.max(destination.getY(), task.point().getY() + 52), destination.getZ());
        }
        entity.getPersistentData().putLong(NAV, destination.asLong());
    }

    /**
     * Clearing these makes the next strike recompute GOAL and restart the pattern from the center.
     */
    public static void resetTask(VehicleEntity entity) {
        entity.getPersistentData().remove(SHOTS);
        entity.getPersistentData().remove(LAST_SHOT);
        entity.getPersistentData().remove(GOAL);
    }

    public static void hold(VehicleEntity entity) {
        entity.getPersistentData().putLong(NAV, entity.blockPosition().asLong());
    }

    /**
     * Without NAV, tick clears inputs instead of flying.
     */
    public static void stop(VehicleEntity entity) {
        CONTROLS.remove(entity.getUUID());
        entity.getPersistentData().remove(NAV);
        resetTask(entity);
        AirShipController.clearAllInputs(entity);
    }

    private boolean valid(Entity entity) {
        return entity != null && entity.isAlive() && !entity.isRemoved() && entity.level() == vehicle.level()
                && entity.getRootVehicle() != vehicle && FOFISystem.isEnemy(pilot, entity);
    }

    private void tick() {
        // When control is not allowed, inputs are cleared and nothing else runs, reloading
        // included.
        if (!FlightVehicleProfile.canControl(vehicle)) {
            AirShipController.clearAllInputs(vehicle);
            return;
        }
        long now = vehicle.level().getGameTime();
        var data = vehicle.getPersistentData();
        // Reloads a gun only when it uses vehicle ammo, its loaded ammo can't pay one shot, it is
        // not already reloading and backup ammo exists.
        for (var name : List.of("Cannon", "Main", "AAMissile")) {
            var gun = vehicle.getGunData(name);
            if (gun == null || gun.useBackpackAmmo() || gun.ammo.get() >= gun.get(GunProp.AMMO_COST_PER_SHOOT) || gun.reloading() || !gun.hasBackupAmmo(vehicle.getAmmoSupplier())) continue;
            gun.startReload();
            gun.save();
        }
        if (data.contains(NAV)) {
            vehicle.setEngineStart(true);
            vehicle.setEngineStartOver(true);
            navigation.navigateTo(BlockPos.of(data.getLong(NAV)));
            navigation.tick();
            // Arrival is reported on every tick spent at the point, not once.
            if (navigation.hasArrived()) {
                RtsMissions.arrived(vehicle);
            }
        } else {
            AirShipController.clearAllInputs(vehicle);
        }
        var mission = RtsMissions.current(vehicle);
        // A strike mission (action 23) returns before any target search, so the ghast only
        // bombards while it runs.
        if (mission != null && RtsMissions.active(vehicle) && !RtsMissions.paused(vehicle) && mission.action() == 23) {
            int sortie = data.getInt(SHOTS);
            var cannon = vehicle.getGunData("Main");
            if (!data.contains(GOAL) && cannon != null) {
                int available = cannon.ammo.get() + cannon.countBackupAmmo(vehicle.getAmmoSupplier());
                // Example: magazine 4, 10 rounds on hand, amount 2 gives a GOAL of 8. With no
                // ammo, GOAL stays unset and the limit below is Integer.MAX_VALUE.
                if (available > 0) data.putInt(GOAL, Math.min(Math.max(1, (int) cannon.get(GunProp.MAGAZINE)), available) * mission.amount());
            }
            if (sortie >= (data.contains(GOAL) ? data.getInt(GOAL) : Integer.MAX_VALUE)) {
                // Completion waits the shoot delay plus 2 ticks after the last shot, or 24 ticks
                // without a Main gun.
                if (now >= data.getLong(LAST_SHOT) + (cannon == null ? 24 : (int) cannon.get(GunProp.SHOOT_DELAY_TIME) + 2)) {
                    RtsMissions.complete(vehicle);
                }
                return;
            }
            // The count advances only when a missile really left, so refused shots retry the same
            // pattern point.
            if (fireMissile(coverage(mission.point(), sortie), now)) {
                data.putInt(SHOTS, sortie + 1);
                data.putLong(LAST_SHOT, now);
            }
            return;
        }
        if (RtsMissions.paused(vehicle)) return;
        // Zeroing nextScan lets a lost target be replaced on this same tick.
        if (!valid(target)) {
            target = null;
            nextScan = 0;
        }
        if (target == null && now >= nextScan) {
            // Example of the weighting: a vehicle 100 blocks away scores 5000 and beats a soldier
            // 80 blocks away at 6400.
            nextScan = now + 20;
            // Nearest enemy, with vehicles weighted as closer
            target = vehicle.level().getEntities(vehicle, vehicle.getBoundingBox().inflate(768, 384, 768),
                    this::valid).stream().min(Comparator.comparingDouble(entity -> entity.distanceToSqr(vehicle)
                    / (entity instanceof VehicleEntity ? 2 : 1))).orElse(null);
            if (target != null) {
                targetSince = now;
                autoShots = 0;
            }
        }
        if (target == null) return;
        // With no flight point, it hovers where it is while engaging.
        if (!data.contains(NAV)) {
            vehicle.setEngineStart(true);
            vehicle.setEngineStartOver(true);
            hold(vehicle);
        }
        weapons.plan(target);
        weapons.tickFire(target, true);
        double ground = vehicle.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getBlockX(), target.getBlockZ());
        // Missiles only go at a target tracked for 20 ticks, less than 32 blocks above the top
        // block of its column and more than 48 blocks away.
        if (now - targetSince >= 20 && target.getY() - ground < 32 && target.distanceToSqr(vehicle) > 48D * 48D
                && fireMissile(coverage(target.blockPosition(), autoShots), now)) {
            autoShots++;
        }
        // Skipped during a move task so navigation keeps the heading. The turn rate eases by at
        // most 0.06 per tick toward 4% of the heading error, capped at 0.8; a 30 degree error
        // gives 1.2, clamped to 0.8.
        if (mission == null || mission.action() != 20) {
            Vec3 to = target.position().subtract(vehicle.position());
            float wanted = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
            float difference = Mth.wrapDegrees(wanted - vehicle.getYRot());
            vehicle.setDeltaRot(-Mth.approach(-vehicle.getDeltaRot(), Mth.clamp(difference * .04F, -.8F, .8F), .06F));
        }
    }

    // Every sixth shot hits the center, the others five points on a 10-block ring around it
    public static Vec3 coverage(BlockPos center, int sortie) {
        // Example: sortie 2 gives angle 72 degrees, an offset of about (3.09, 0, 9.51); sortie 7
        // restarts the ring at angle 0.
        if (sortie % 6 == 0) return Vec3.atCenterOf(center);
        double angle = ((sortie % 6) - 1) * Math.PI * 2 / 5;
        return Vec3.atCenterOf(center).add(Math.cos(angle) * 10D, 0D, Math.sin(angle) * 10D);
    }

    /**
     * Refuses during cooldown, under 40 blocks, or past the guided range. Cooldown is the shoot
     * delay plus ceil(1200/RPM) ticks; delay 10 at 60 RPM gives 30 ticks.
     */
    private boolean fireMissile(Vec3 point, long now) {
        GunData missile = vehicle.getGunData("Main");
        if (missile == null || now < nextMissile) return false;
        double distance = vehicle.position().distanceTo(point);
        var seek = missile.get(GunProp.SEEK_WEAPON_INFO);
        if (distance < 40D || seek != null && distance > seek.getMaxGuidedRange()) return false;
        // Switches to ammo consumer 1 when the gun has several consumers and isn't reloading.
        if (missile.selectedAmmoType.get() != 1 && ((List<?>) missile.get(GunProp.AMMO_CONSUMER)).size() > 1 && !missile.reloading()) {
            missile.changeAmmoConsumer(1, vehicle.getAmmoSupplier());
            missile.save();
        }
        if (!missile.canShoot(vehicle.getAmmoSupplier())) return false;
        vehicle.setWeaponIndex(0, 1);
        // Origin and target set to the same block with radius 0 aim the shot at that single block.
        vehicle.setOriginPos(BlockPos.containing(point));
        vehicle.setTargetPos(BlockPos.containing(point));
        vehicle.setRadius(0);
        vehicle.vehicleShoot(pilot, "Main", point);
        nextMissile = now + (int) missile.get(GunProp.SHOOT_DELAY_TIME)
                + Math.max(1L, (long) Math.ceil(1200D / Math.max(1, (int) missile.get(GunProp.RPM))));
        return true;
    }

    @SubscribeEvent
    public static void cleanup(ServerTickEvent.Post event) {
        // Runs once per 20 ticks and iterates a copy, because stop removes entries from the map.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (var control : List.copyOf(CONTROLS.values())) {
            if (control.vehicle.isRemoved() || !control.vehicle.isAlive() || pilot(control.vehicle) != control.pilot) stop(control.vehicle);
        }
    }

    @SubscribeEvent
    public static void closing(ServerStoppingEvent event) {
        CONTROLS.clear();
    }

    /**
     * Main is filtered out so it fires only through fireMissile, never from the generic weapon
     * loop.
     */
    private static final class GhastWeapons extends VehicleWeapons {
        GhastWeapons(VehicleEntity vehicle, RocketEntity player) {
            super(vehicle, player);
        }

        @Override
        protected List<Weapon> available(Entity target) {
            return super.available(target).stream().filter(weapon -> !weapon.name().equals("Main")).toList();
        }

        @Override
        protected double range(GunData gun) {
            var seek = gun.get(GunProp.SEEK_WEAPON_INFO);
            // Seeking guns reach as far as their seek range, capped at 1024 blocks.
            return seek == null ? super.range(gun) : Math.min(1024D, seek.getSeekRange());
        }

        @Override
        protected void turnTurret(Vec3 vector) {
            // Adding the barrel direction and subtracting the cannon's shoot direction offsets the
            // aim by their difference. Yaw is kept within the seat limits around the body heading,
            // and the pilot turns at most 8 degrees of yaw and 6 of pitch per call. The ghast's
            // shoot vector then follows the pilot's view.
            vector = vector.normalize().add(vehicle.getBarrelVector(1).normalize())
                    .subtract(vehicle.getShootVec("Cannon", 1).normalize()).normalize();
            float yaw = (float) Math.toDegrees(Math.atan2(-vector.x, vector.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(vector.y, vector.horizontalDistance()));
            var seat = vehicle.getSeat(vehicle.getSeatIndex(pilot));
            var body = vehicle.getTransformDirection(1, pilot);
            float baseYaw = (float) Math.toDegrees(Math.atan2(-body.x, body.z));
            yaw = baseYaw + Mth.clamp(Mth.wrapDegrees(yaw - baseYaw), seat.getMinYaw(), seat.getMaxYaw());
            pilot.setYRot(Mth.approachDegrees(pilot.getYRot(), yaw, 8F));
            pilot.setYHeadRot(pilot.getYRot());
            pilot.setXRot(Mth.approachDegrees(pilot.getXRot(), Mth.clamp(pitch, -seat.getMaxPitch(), -seat.getMinPitch()), 6F));
            var ghast = (HappiestGhastEntity) vehicle;
            ghast.setLockTurret(false);
            var view = pilot.getViewVector(1);
            ghast.setShootVec(new Vector3f((float) view.x, (float) view.y, (float) view.z));
            super.turnTurret(vector);
        }

        @Override
        protected void fire(Weapon weapon, Entity target, Vec3 point) {
            // Only AAMissile switches its seat to weapon index 2; beforeShoot runs for every
            // weapon.
            if (weapon.name().equals("AAMissile")) vehicle.setWeaponIndex(weapon.seat(), 2);
            ((HappiestGhastEntity) vehicle).beforeShoot(weapon.crew(), weapon.name());
            super.fire(weapon, target, point);
        }
    }
}
