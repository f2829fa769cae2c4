package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.AirShipController;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.HappiestGhastControl;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.GroundVehicleProfile;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.network.PlaneScanPayload;
import com.lorrovia.myorderliness.common.network.PlaneStrikePayload;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side crew assignment for RTS orders: decides which selected soldier takes which seat of
 * which selected vehicle.
 *
 * <ul>
 *   <li><b>Seat reservations</b> — a soldier en route to a seat claims it here, so no second
 *       soldier is sent to the same seat while the first one is still boarding.</li>
 *   <li><b>Fitting crews</b> — ghasts take rocket soldiers, aircraft take air force soldiers and
 *       other vehicles take army soldiers; no seat beyond {@code getMaxPassengers()} is handed out.</li>
 * </ul>
 *
 * <p>Fill order: a vehicle is filled <em>driver first, then passengers</em>. Every vehicle gets its
 * driver before any passenger is assigned, and passengers then go to the least-loaded vehicle that
 * has a driver and a free seat, each time taking the closest fitting soldier.</p>
 */
@EventBusSubscriber(modid = "myorderliness")
public final class RtsCrew {
    /**
     * Keyed by soldier UUID, so each soldier holds at most one boarding goal here. Insertion order
     * fixes the order of the periodic sweep.
     */
    private static final Map<UUID, RtsBoardingGoal> TASKS = new LinkedHashMap<>();
    /**
     * Vehicle UUID to seat index to the goal holding that seat.
     */
    private static final Map<UUID, Map<Integer, RtsBoardingGoal>> SEATS = new HashMap<>();

    public static boolean reserved(VehicleEntity vehicle, int seat) {
        RtsBoardingGoal g = SEATS.getOrDefault(vehicle.getUUID(), Map.of()).get(seat);
        // A stale holder (finished, dead or removed) counts as free right away, even before the
        // periodic sweep drops it.
        return g != null && g.pending() && g.soldier().isAlive() && !g.soldier().isRemoved();
    }

    /**
     * Claim a seat for {@code goal}. Returns {@code false} only when a <em>different, still-live</em>
     * goal already holds the same seat. A finished, dead or removed holder is silently replaced.
     */
    public static boolean reserve(RtsBoardingGoal goal) {
        Map<Integer, RtsBoardingGoal> seats = SEATS.computeIfAbsent(goal.vehicleId(), id -> new HashMap<>());
        RtsBoardingGoal existing = seats.get(goal.seat());
        // The same goal may claim its own seat again, so calling this twice for one goal succeeds.
        if (existing != null && existing != goal
                && existing.pending() && existing.soldier().isAlive() && !existing.soldier().isRemoved()) {
            return false;
        }
        seats.put(goal.seat(), goal);
        // Replaces any earlier goal of this soldier in the task map.
        TASKS.put(goal.soldier().getUUID(), goal);
        return true;
    }

    public static void release(RtsBoardingGoal goal) {
        // The two-argument remove only drops the entry if it still maps to this goal, so releasing
        // an older goal leaves a newer one for the same soldier in place.
        TASKS.remove(goal.soldier().getUUID(), goal);
        // Every vehicle is scanned and emptied seat maps are removed, so vehicles without
        // reservations leave no entries behind.
        Iterator<Map<Integer, RtsBoardingGoal>> it = SEATS.values().iterator();
        while (it.hasNext()) {
            Map<Integer, RtsBoardingGoal> seats = it.next();
            seats.values().removeIf(g -> g == goal);
            if (seats.isEmpty()) it.remove();
        }
    }

    private static boolean aircraft(VehicleEntity vehicle) {
        return FlightVehicleProfile.isAircraft(vehicle.getType());
    }

    private static boolean fits(AbstractSoldier soldier, VehicleEntity vehicle) {
        // The ghast check runs before the aircraft check, so a ghast only ever takes rocket
        // soldiers.
        if (HappiestGhastControl.isGhast(vehicle)) return soldier instanceof RocketEntity;
        return aircraft(vehicle) ? soldier instanceof AirForceEntity : soldier instanceof ArmyEntity;
    }

    /**
     * Returns the lowest index from first upward that is neither occupied nor reserved, or -1.
     * Passengers use first = 1, which skips the driver seat 0.
     */
    private static int freeSeat(VehicleEntity vehicle, int first) {
        for (int i = first; i < vehicle.getMaxPassengers(); i++) {
            if (vehicle.getNthEntity(i) == null && !reserved(vehicle, i)) return i;
        }
        return -1;
    }

    /** Seated occupants plus reservations not yet seated — so a vehicle being boarded counts its
     *  assigned soldiers as soon as they are assigned, not only once seated. */
    private static int load(VehicleEntity vehicle) {
        // Example: 4 seats, a driver seated in seat 0 and seat 2 reserved gives 1 + 1 = 2.
        int count = vehicle.getPassengers().size();
        for (int i = 0; i < vehicle.getMaxPassengers(); i++) {
            if (vehicle.getNthEntity(i) == null && reserved(vehicle, i)) count++;
        }
        return count;
    }

    private static boolean hasDriver(VehicleEntity vehicle) {
        // A reserved driver seat counts, so passengers can be sent while the driver is still
        // walking over.
        return vehicle.getNthEntity(0) != null || reserved(vehicle, 0);
    }

    /** Next soldier of the pool that fits the vehicle, taken by proximity so crews stay
     *  close to their vehicle. */
    private static AbstractSoldier next(List<AbstractSoldier> pool, VehicleEntity vehicle) {
        // Returns null when no pool soldier fits this vehicle.
        return pool.stream()
                .filter(s -> fits(s, vehicle))
                .min(Comparator.comparingDouble(s -> s.distanceToSqr(vehicle)))
                .orElse(null);
    }

    private static boolean assign(AbstractSoldier soldier, VehicleEntity vehicle, int seat, ServerPlayer commander) {
        // Only a soldier without a commander is adopted. An existing commander is kept.
        if (!soldier.hasCommander()) soldier.setCommander(commander);
        return soldier.rtsBoarding().assign(vehicle, seat);
    }

    /**
     * RTS entry point: form crews from the selection. Driver pass then passenger pass (see class
     * Javadoc). Returns the number of soldiers assigned to a seat.
     */
    public static int authorize(ServerPlayer player, List<UUID> ids) {
        if (!RtsSessions.active(player)) return 0;

        ArrayList<AbstractSoldier> pool = new ArrayList<>();
        ArrayList<VehicleEntity> vehicles = new ArrayList<>();
        // Drops duplicate ids but keeps selection order, which is the order vehicles get their
        // drivers in pass 1.
        for (UUID id : new LinkedHashSet<>(ids)) {
            Entity e = player.serverLevel().getEntity(id);
            if (e == null || !RtsSessions.selectable(player, e)) continue;
            // Soldiers already authorized for a vehicle or already riding are left out. Rocket
            // soldiers qualify only while not yet type-63 authorized.
            if (e instanceof AbstractSoldier s
                    && !s.isVehicleAuthorized() && !s.isPassenger()
                    && (s instanceof ArmyEntity || s instanceof AirForceEntity
                        || (s instanceof RocketEntity r && !r.isType63Authorized()))) {
                pool.add(s);
            } else if (e instanceof VehicleEntity v
                    && v.getMaxPassengers() > 0 && !v.isWreck()
                    && (aircraft(v) || GroundVehicleProfile.canOperate(v))) {
                vehicles.add(v);
            }
        }

        int assigned = 0;
        // Pass 1 — drivers. Every vehicle gets a driver before the first passenger is chosen,
        // so no passenger is sent to a vehicle without a driver.
        for (VehicleEntity vehicle : vehicles) {
            if (hasDriver(vehicle)) continue;
            AbstractSoldier soldier = next(pool, vehicle);
            // If assignment fails, the soldier stays in the pool and can still become a later
            // driver or a passenger.
            if (soldier != null && assign(soldier, vehicle, 0, player)) {
                pool.remove(soldier);
                assigned++;
            }
        }
        // Pass 2 — passengers. Each round sends the closest fitting soldier to the least-loaded
        // vehicle that has a driver and a free seat; the pass ends when no such vehicle is left.
        while (!pool.isEmpty()) {
            // Requiring next(pool, v) != null guarantees a fitting soldier below. On equal load,
            // the earlier vehicle in selection order wins.
            VehicleEntity vehicle = vehicles.stream()
                    .filter(v -> hasDriver(v) && freeSeat(v, 1) >= 0 && next(pool, v) != null)
                    .min(Comparator.comparingInt(RtsCrew::load))
                    .orElse(null);
            if (vehicle == null) break;
            AbstractSoldier soldier = next(pool, vehicle);
            if (assign(soldier, vehicle, freeSeat(vehicle, 1), player)) assigned++;
            // Removed even when assign fails, so every round shrinks the pool and the loop ends.
            pool.remove(soldier);
        }
        return assigned;
    }

    private static boolean controls(ServerPlayer player, AbstractSoldier soldier) {
        // A soldier with no commander is never controlled.
        UUID owner = soldier.getCommanderUuid();
        Team team = TeamManager.getTeamOf(player.getUUID());
        return owner != null && (owner.equals(player.getUUID())
                || (team != null && team.isMember(owner)));
    }

    /**
     * RTS command withdrawal: revoke the vehicle's whole crew, end its mission and leave the
     * vehicle shut down. Only soldiers commanded by the player or a member of the player's team
     * are withdrawn.
     */
    public static int deauthorize(ServerPlayer player, List<UUID> ids) {
        if (!RtsSessions.active(player)) return 0;
        int count = 0;
        for (UUID id : new LinkedHashSet<>(ids)) {
            if (!(player.serverLevel().getEntity(id) instanceof VehicleEntity vehicle)
                    || !RtsSessions.selectable(player, vehicle)) continue;
            LinkedHashSet<AbstractSoldier> crew = new LinkedHashSet<>();
            // A soldier matching several conditions is only counted once. Crew means riding, bound
            // to, or on the way to board this vehicle.
            for (Entity entity : player.serverLevel().getAllEntities()) {
                if (entity instanceof AbstractSoldier s && controls(player, s)
                        && (s.getVehicle() == vehicle || id.equals(s.getBoundVehicleUuid())
                            || id.equals(s.rtsBoarding().vehicleId()))) crew.add(s);
            }
            // A vehicle with no controlled crew keeps its mission and all its data untouched.
            if (crew.isEmpty()) continue;
            for (AbstractSoldier s : crew) {
                s.rtsBoarding().cancel();
                s.rtsMove().clear();
                s.clearErrand();
                s.leaveFormation();
                if (s instanceof ArmyEntity army) {
                    army.clearDriveTo();
                    army.stopPatrol();
                    army.setAwaitingPosition(false);
                }
                if (s instanceof AirForceEntity air) {
                    air.clearFlyTo();
                    air.stopPatrol();
                    air.setAwaitingPosition(false);
                }
                if (s instanceof RocketEntity rocket) {
                    rocket.setType63Authorized(false);
                    rocket.setType63AutoFire(false);
                    rocket.setAwaitingPosition(false);
                }
                s.setVehicleAuthorized(false);
                s.setBoundVehicleUuid(null);
                s.setTarget(null);
                s.setVehicleAttackTarget(null);
                s.stopRiding();
                s.getNavigation().stop();
                count++;
            }
            // Vehicle cleanup runs only after at least one crew member was withdrawn.
            RtsMissions.cancel(vehicle);
            HappiestGhastControl.stop(vehicle);
            HeliAndPlaneCommandRouter.clearCrewTasks(vehicle);
            HeliAndPlaneCommandRouter.clearHeliNavNbt(vehicle);
            PlaneScanPayload.clearScanData(vehicle.getPersistentData());
            PlaneStrikePayload.clearStrikeData(vehicle.getPersistentData());
            vehicle.getPersistentData().remove("MyOrderlinessLanding");
            vehicle.getPersistentData().putBoolean("MyOrderlinessShutdown", true);
            vehicle.getPersistentData().remove("SoldierOwner");
            AirShipController.clearAllInputs(vehicle);
        }
        return count;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The sweep runs every 20 ticks. Between sweeps, reserved() already ignores stale holders.
        if (event.getServer().getTickCount() % 20 != 0) return;
        // Iterates over a copy because release() removes entries from the task map.
        for (RtsBoardingGoal goal : List.copyOf(TASKS.values())) {
            if (!goal.pending() || !goal.soldier().isAlive() || goal.soldier().isRemoved()) release(goal);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // The maps are static, so they are cleared to keep reservations from carrying over to the
        // next server started in the same process.
        TASKS.clear();
        SEATS.clear();
    }
}
