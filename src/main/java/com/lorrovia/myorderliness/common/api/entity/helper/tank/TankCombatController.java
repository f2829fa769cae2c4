/*
 * Runs each tick to keep a target, fire at it through TankWeapons and, when allowed, reposition
 * the vehicle through a TankController. Targets are rescanned at most every 10 game ticks and are
 * dropped once they stop being valid enemies. Movement decisions are throttled to every 80 ticks
 * and stored as a station point, and an unfinished drive to that point stays in force for 400
 * ticks. When drive is null or ordered is true, the controller still fires but never navigates or
 * stops the vehicle.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.HelicopterCover;
import com.lorrovia.myorderliness.common.api.entity.helper.vehicle.VehicleWeapons;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Picks a target, fires the vehicle's weapons at it and repositions the vehicle to keep a firing position. */
public final class TankCombatController {
    private final VehicleEntity vehicle;
    private final ArmyEntity leader;
    private final TankWeapons weapons;
    private Entity target;
    /**
     * Game-time deadlines: nextScan gates findTarget, nextMove gates choosing a new station, and
     * stationUntil ends the window in which an unfinished drive to the station is not replaced.
     */
    private long nextScan, nextMove, stationUntil;
    private Vec3 station;
    /**
     * Consecutive ticks without a firing solution; more than 100 marks the position unsafe.
     */
    private int blockedTicks;

    public TankCombatController(VehicleEntity vehicle, ArmyEntity leader) { this.vehicle = vehicle; this.leader = leader; this.weapons = new TankWeapons(vehicle, leader); }

    public static ArmyEntity coordinator(VehicleEntity vehicle) {
        // Scans passengers in getPassengers order and returns the first alive, authorized
        // ArmyEntity that has a commander, or null.
        for (var passenger : vehicle.getPassengers()) if (passenger instanceof ArmyEntity crew && crew.isAlive() && crew.isVehicleAuthorized() && crew.getCommanderUuid() != null) return crew;
        return null;
    }

    public Entity target() { return target; }

    public TankWeapons weapons() { return weapons; }

    public void tick(TankController drive, boolean ordered) {
        if (!GroundVehicleProfile.canControl(vehicle)) return;
        long now = vehicle.level().getGameTime();
        // Resetting nextScan to 0 makes the rescan below run in this same tick.
        if (target != null && !valid(target)) { target = null; nextScan = 0; station=null;blockedTicks=0; if(drive!=null&&!ordered)drive.stop(); }
        if (target == null && now >= nextScan) { nextScan = now + 10; target = findTarget(); }
        if (target == null || !weapons.hasWeapons()) return;
        // Beyond 640 blocks the target is kept but not engaged, and autonomous driving halts.
        if (target.distanceToSqr(vehicle) > 640.0 * 640.0) { if(drive!=null&&!ordered)drive.stop(); return; }
        BlockPos center = leader.getPatrolCenter();
        // Targets more than 256 blocks horizontally from the leader's patrol center are ignored
        // without being dropped; with no patrol center this check is skipped.
        if (center != null && target.position().subtract(Vec3.atCenterOf(center)).horizontalDistance() > 256.0) return;
        HelicopterCover.Hit cover = HelicopterCover.find(vehicle, target);
        VehicleWeapons.Plan plan = weapons.plan(target, cover);
        weapons.tickFire(target, true);
        if (drive == null || ordered || !plan.armed()) return;
        // approach means beyond 85% of max range (max 100 gives over 85 blocks). close means
        // inside min range plus 3, or horizontally nearer than the range the gun's pitch requires.
        // unsafe means a cover hit that is not attackable or more than 100 ticks without a
        // solution.
        double distance = target.distanceTo(vehicle); boolean solution=weapons.hasFiringSolution(target); blockedTicks=solution?0:blockedTicks+1;boolean approach=distance>plan.maxRange()*0.85;double pitchRange=weapons.requiredHorizontalRange(target);boolean close=distance<plan.minRange()+3||target.position().subtract(vehicle.position()).horizontalDistance()<pitchRange;boolean unsafe=(cover!=null&&!cover.attackable())||blockedTicks>100;
        // While driving toward a station more than 4 blocks away (16 squared) before stationUntil,
        // no new station is chosen.
        boolean busyAtStation = station != null && drive.hasTarget() && vehicle.position().distanceToSqr(station) > 16.0 && now < stationUntil;
        if ((approach || close || unsafe) && now >= nextMove && !busyAtStation) {
            // The radial runs horizontally from target to vehicle, and +Z is used when the vehicle
            // sits straight above the target. When unsafe, it is rotated 0.65 rad, with even
            // entity ids turning one way and odd ids the other.
            nextMove = now + 80; Vec3 radial = vehicle.position().subtract(target.position()).multiply(1,0,1).normalize(); if (radial.lengthSqr() < .01) radial = new Vec3(0,0,1); if (unsafe) radial = radial.yRot((vehicle.getId() & 1) == 0 ? .65F : -.65F);
            // When close, back off to the largest of pitch range+10, min range+12 and distance+12.
            // Otherwise use the preferred range, at least min+12 and at most 120. Example: min 5
            // and preferred 60 give max(17,60)=60 blocks out along the radial.
            double wanted = close ? Math.max(pitchRange + 10, Math.max(plan.minRange() + 12, distance + 12)) : Math.min(120.0, Math.max(plan.minRange() + 12, plan.preferredRange())); station = target.position().add(radial.scale(wanted));
            stationUntil = now + 400;
            // Navigates using the station's X and Z with the vehicle's own Y.
            drive.navigateTo(BlockPos.containing(station.x, vehicle.getY(), station.z));
        } else if (!approach && !close && !unsafe && drive.hasTarget()) { drive.stop();station=null; }
        // Facing is applied only when not navigating, so it never overrides an active navigation
        // target.
        if (plan.bodyAim() != null && !drive.hasTarget()) drive.face(plan.bodyAim());
    }

    private boolean valid(Entity entity) {
        return entity != null && entity.isAlive() && !entity.isRemoved() && entity.level() == vehicle.level()
                && entity.getRootVehicle() != vehicle && FOFISystem.isEnemy(leader, entity);
    }

    private Entity findTarget() {
        Entity best = null; double bestScore = Double.NEGATIVE_INFINITY;
        for (Entity entity : vehicle.level().getEntities(vehicle, vehicle.getBoundingBox().inflate(weapons.acquisitionRange()), this::valid)) {
            // Skips any candidate for which HelicopterCover.find returns a hit.
            if (HelicopterCover.find(vehicle, entity) != null) continue;
            // Vehicles weigh 1.6 times other entities and the score falls with distance. A vehicle
            // at 24 blocks scores 160/40=4 and an entity at 9 scores 100/25=4; ties keep the
            // earlier candidate because the comparison is strict.
            double score = (entity instanceof VehicleEntity ? 160 : 100) / (16F + entity.distanceTo(vehicle));
            if (score > bestScore) { bestScore = score; best = entity; }
        }
        return best;
    }
}
