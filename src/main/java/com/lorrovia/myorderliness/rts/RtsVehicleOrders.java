/*
 * Turns RTS-mode commands into state for the client and into orders for vehicles that the player's
 * soldiers crew. describe packs each entity into bit flags, adding the aircraft's altitude, crew
 * kind and mission-queue state. execute checks the order, then handles each distinct unit in one
 * of three ways: ghast vehicles, drivable ground vehicles, or aircraft. Both methods rely on
 * driver to decide whether a vehicle can be commanded. The chosen cruise altitude is kept in the
 * vehicle's persistent data under FLIGHT_Y, and altitude reads it back.
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.b2.B2BomberEntity;
import com.lorrovia.myorderliness.b2.B2Mission;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.HappiestGhastControl;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.PlaneHome;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.GroundVehicleProfile;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class RtsVehicleOrders {

    /**
     * Bit flags for RtsState.Unit. describe also sets bit 9 for an active mission and bit 10 for a
     * paused one, and ORs in whatever RtsAircraftTasks.capabilities returns.
     */
    public static final int GROUND = 1;
    public static final int AIR = 2;
    public static final int CREW = 4;
    public static final int AIRBORNE = 8;
    public static final int FORMATION = 1 << 11;
    public static final int GHAST = 1 << 12;

    /**
     * Persistent-data key that holds a vehicle's stored cruise altitude.
     */
    public static final String FLIGHT_Y = "RtsFlightY";

    private RtsVehicleOrders() {
    }

    public static boolean aircraft(Entity e) {
        return e instanceof VehicleEntity v && FlightVehicleProfile.isAircraft(v.getType());
    }

    /**
     * Returns the soldier in seat 0 only if the player may select the vehicle and it is not a
     * wreck. The soldier must also be alive, vehicle-authorized, bound to this exact vehicle UUID,
     * and commanded by the player or by a member of the player's team. Otherwise it returns null,
     * and callers treat null as not commandable.
     */
    private static AbstractSoldier driver(ServerPlayer player, VehicleEntity vehicle) {
        if (!RtsSessions.selectable(player, vehicle) || vehicle.isWreck()) return null;

        Entity seat = vehicle.getNthEntity(0);
        if (!(seat instanceof AbstractSoldier soldier) || !soldier.isAlive()
                || !soldier.isVehicleAuthorized() || !vehicle.getUUID().equals(soldier.getBoundVehicleUuid())) {
            return null;
        }

        UUID side = soldier.getCommanderUuid();
        Team team = TeamManager.getTeamOf(player.getUUID());
        // A soldier with no commander never passes, and the team check only applies when the
        // player belongs to a team.
        return (side != null && (side.equals(player.getUUID()) || team != null && team.isMember(side)))
                ? soldier : null;
    }

    /**
     * Uses the stored altitude, or 50 blocks above the vehicle if none is stored, then clamps the
     * result. For example, a vehicle at y 70 with no key gets 120, and a stored 500 in a world
     * whose max build height is 320 clamps to 448.
     */
    public static int altitude(VehicleEntity vehicle) {
        int y = vehicle.getPersistentData().contains(FLIGHT_Y)
                ? vehicle.getPersistentData().getInt(FLIGHT_Y)
                : vehicle.getBlockY() + 50;
        return Math.clamp(y, vehicle.level().getMinBuildHeight() + 2,
                vehicle.level().getMaxBuildHeight() + 128);
    }

    public static RtsState.Unit describe(ServerPlayer player, Entity entity) {
        // A vehicle overwrites these flags, so FORMATION only survives on non-vehicle soldiers.
        int flags = entity instanceof AbstractSoldier s && s.isInFormation() ? FORMATION : 0;
        int y = 0;

        if (entity instanceof VehicleEntity vehicle) {
            boolean air = aircraft(vehicle);
            flags = air ? AIR : GroundVehicleProfile.canDrive(vehicle) ? GROUND : 0;
            AbstractSoldier driver = driver(player, vehicle);
            boolean ghast = HappiestGhastControl.isGhast(vehicle);
            if (ghast) flags |= GHAST;
            // CREW is set only when the driver fits the vehicle kind: a RocketEntity for ghasts,
            // an AirForceEntity for other aircraft, and an ArmyEntity for ground vehicles.
            if (ghast ? driver instanceof RocketEntity : air ? driver instanceof AirForceEntity : driver instanceof ArmyEntity) {
                flags |= CREW;
            }

            if (air) {
                y = altitude(vehicle);
                flags |= RtsAircraftTasks.capabilities(vehicle);
                if (RtsMissions.active(vehicle)) flags |= 1 << 9;
                if (RtsMissions.paused(vehicle)) flags |= 1 << 10;
                // Saves the default altitude the first time a crewed aircraft is described, so
                // later reads stay fixed instead of following the vehicle's current height.
                if ((flags & CREW) != 0 && !vehicle.getPersistentData().contains(FLIGHT_Y)) {
                    vehicle.getPersistentData().putInt(FLIGHT_Y, y);
                }
                if (!vehicle.onGround() && (vehicle.getEngineStart() || vehicle.getEngineStartOver())) {
                    flags |= AIRBORNE;
                }
            }
        }

        // The mission preview is only sent for vehicles the player currently has selected.
        return new RtsState.Unit(entity.getId(), entity.getUUID(), flags, y,
                entity instanceof VehicleEntity v ? RtsMissions.count(v) : 0,
                entity instanceof VehicleEntity v && RtsSessions.selected(player, v.getUUID())
                        ? RtsMissions.preview(v) : List.of());
    }

    /**
     * Returns true if the vehicle is already launching or flying with its engine on, or if a B2
     * has started climbing; otherwise it hands off to the router. Callers use the result to decide
     * whether to arm missions.
     */
    private static boolean takeoff(VehicleEntity vehicle, int y) {
        // already taking off or flying with the engine running
        if (vehicle.getPersistentData().getBoolean("HelicopterTakeoff")
                || !vehicle.onGround() && (vehicle.getEngineStart() || vehicle.getEngineStartOver())) return true;

        // A B2 already in transit counts as launched, so it is not re-routed.
        if (vehicle instanceof B2BomberEntity b2 && b2.mission().state() == B2Mission.State.TRANSIT) return true;

        if (vehicle instanceof B2BomberEntity b2) {
            PlaneHome.recordDeparture(b2);
            HeliAndPlaneCommandRouter.clearCrewTasks(b2);
            // A B2 takes off by navigating to the point directly above its own column at the
            // target altitude.
            b2.mission().rtsNavigate(new BlockPos(b2.getBlockX(), y, b2.getBlockZ()));
            return true;
        }

        return HeliAndPlaneCommandRouter.commandTakeoff(vehicle);
    }

    /**
     * Returns how many units accepted the order. It returns 0 if the session is inactive, the
     * point is invalid, there are more than 2048 units, or an explicit altitude falls outside the
     * same range that altitude clamps to. An altitude of Integer.MIN_VALUE means each vehicle
     * keeps its own altitude.
     */
    public static int execute(ServerPlayer player, RtsOrder order) {
        if (!RtsSessions.active(player) || !RtsSessions.validPoint(player, order.point())
                || order.units().size() > 2048) return 0;
        if (order.altitude() != Integer.MIN_VALUE && (order.altitude() < player.level().getMinBuildHeight() + 2
                || order.altitude() > player.level().getMaxBuildHeight() + 128)) return 0;

        int count = 0;
        // The LinkedHashSet removes duplicate ids but keeps their order, so a unit listed twice is
        // only counted once.
        for (UUID id : new LinkedHashSet<>(order.units())) {
            if (!(player.serverLevel().getEntity(id) instanceof VehicleEntity vehicle)) continue;
            AbstractSoldier driver = driver(player, vehicle);
            if (driver == null) continue;
            BlockPos ground = BlockPos.containing(order.point());
            // Ghasts only obey a RocketEntity driver and only take queue actions; action 8
            // succeeds only when an explicit altitude is given.
            if (HappiestGhastControl.isGhast(vehicle)) {
                if (!(driver instanceof RocketEntity)) continue;
                int y = order.altitude() == Integer.MIN_VALUE ? altitude(vehicle) : order.altitude();
                boolean applied = switch (order.action()) {
                    case 20, 23 -> {
                        // first is read before append, so arm runs only when the queue was empty
                        // beforehand.
                        boolean first = RtsMissions.count(vehicle) == 0;
                        boolean ok = RtsMissions.append(player, vehicle, new RtsTask(order.action(), ground, y, order.amount()));
                        if (ok && first) RtsMissions.arm(vehicle);
                        if (ok) RtsMissions.tick(vehicle);
                        yield ok;
                    }
                    // Resumes an existing queue; an empty queue yields false.
                    case 9 -> {
                        if (RtsMissions.count(vehicle) == 0) yield false;
                        RtsMissions.arm(vehicle);
                        RtsMissions.tick(vehicle);
                        yield true;
                    }
                    case 11 -> RtsMissions.clear(vehicle);
                    case 10 -> RtsMissions.skip(vehicle);
                    case 12 -> RtsMissions.pause(vehicle);
                    case 8 -> order.altitude() != Integer.MIN_VALUE;
                    default -> false;
                };
                if (applied) {
                    // Every applied ghast action stores y, including clear, skip and pause, which
                    // store the current altitude.
                    vehicle.getPersistentData().putInt(FLIGHT_Y, y);
                    count++;
                }
                continue;
            }
            // Ground vehicles accept only actions 0, 3 and 4, and all three mean drive to the
            // point; any patrol is stopped first.
            if (driver instanceof ArmyEntity army && GroundVehicleProfile.canDrive(vehicle)) {
                if (order.action() == 0 || order.action() == 3 || order.action() == 4) {
                    army.stopPatrol();
                    army.startDriveTo(ground);
                    count++;
                }
            } else if (driver instanceof AirForceEntity && aircraft(vehicle)) {
                int y = order.altitude() == Integer.MIN_VALUE ? altitude(vehicle) : order.altitude();
                // queued mission tasks
                if (order.action() >= 20 && order.action() <= 25) {
                    boolean first = RtsMissions.count(vehicle) == 0;
                    if (RtsMissions.append(player, vehicle, new RtsTask(order.action(), ground, y, order.amount()))) {
                        vehicle.getPersistentData().putInt(FLIGHT_Y, y);
                        // takeoff only runs for the first task. If it fails, the task stays queued
                        // but is not armed.
                        if (first && takeoff(vehicle, y)) RtsMissions.arm(vehicle);
                        RtsMissions.tick(vehicle);
                        count++;
                    }
                    continue;
                }
                // Direct movement orders cancel the mission queue so the two do not compete for
                // the vehicle.
                if (order.action() == 3 || order.action() == 4 || order.action() == 6) {
                    RtsMissions.cancel(vehicle);
                }
                boolean applied = switch (order.action()) {
                    case 5 -> takeoff(vehicle, y);
                    case 3, 4 -> {
                        // Keeps the clicked X and Z but replaces the height with the chosen cruise
                        // altitude.
                        BlockPos target = new BlockPos(ground.getX(), y, ground.getZ());
                        if (vehicle instanceof B2BomberEntity b2) {
                            PlaneHome.recordDeparture(b2);
                            HeliAndPlaneCommandRouter.clearCrewTasks(b2);
                            b2.mission().rtsNavigate(target);
                            yield true;
                        }
                        yield order.action() == 4
                                ? HeliAndPlaneCommandRouter.commandPatrol(vehicle, target)
                                : HeliAndPlaneCommandRouter.commandFlyTo(vehicle, target);
                    }
                    case 6 -> vehicle instanceof B2BomberEntity b2
                            ? b2.mission().returnHome()
                            : HeliAndPlaneCommandRouter.commandReturn(vehicle);
                    case 7 -> {
                        // Sets the vehicle's return point to the clicked block.
                        ReturnPointEditPayload.applyReturnPos(vehicle, ground);
                        yield true;
                    }
                    case 9 -> {
                        if (RtsMissions.count(vehicle) == 0) yield false;
                        RtsMissions.arm(vehicle);
                        RtsMissions.tick(vehicle);
                        yield true;
                    }
                    case 11 -> RtsMissions.clear(vehicle);
                    case 10 -> RtsMissions.skip(vehicle);
                    case 12 -> RtsMissions.pause(vehicle);
                    case 8 -> order.altitude() != Integer.MIN_VALUE;
                    default -> false;
                };
                if (applied) {
                    // A takeoff with no active mission arms the queue.
                    if (order.action() == 5 && !RtsMissions.active(vehicle)) {
                        RtsMissions.arm(vehicle);
                    }
                    // Only actions that use a flight height save y; return home, set return point
                    // and the queue controls leave the stored altitude unchanged.
                    if (order.action() == 8
                            || order.action() == 3 || order.action() == 4
                            || order.action() == 5) {
                        vehicle.getPersistentData().putInt(FLIGHT_Y, y);
                    }
                    count++;
                }
            }
        }
        // Counts only units whose action was applied; skipped or unsuitable vehicles are not
        // included.
        return count;
    }
}
