/*
 * Stores a per-vehicle queue of aircraft orders in the vehicle's persistent NBT under KEY and
 * carries them out one at a time from the entity tick event. Players add tasks with append; arm,
 * pause, skip, clear and cancel change the plan's flags or remove it; arrived, complete and
 * observeAttack report progress from outside. Every server tick, tick checks arming, the pilot and
 * its owner, starts the head task through start, and watches for completion. advance removes the
 * head task, resets the per-task flags and calls tick again at once, so the next task starts in
 * the same tick. Ghast vehicles go through tickGhast and HappiestGhastControl instead of the
 * normal flight routers.
 */
package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.b2.B2BomberEntity;
import com.lorrovia.myorderliness.b2.B2Mission;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.AirShipAttackController;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.HappiestGhastControl;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.PlaneAttackController;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.network.PlaneScanPayload;
import com.lorrovia.myorderliness.common.network.PlaneStrikePayload;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "myorderliness")
public final class RtsMissions {
    /**
     * Maximum number of queued tasks; append refuses a new task once the queue holds this many.
     */
    public static final int LIMIT = 128;
    public static final String KEY = "RtsMissionPlan";

    /**
     * Returns the stored plan tag when it exists; otherwise Minecraft returns a new detached empty
     * tag, so writes made through it are lost unless the plan exists.
     */
    private static CompoundTag data(VehicleEntity vehicle) {
        return vehicle.getPersistentData().getCompound(KEY);
    }

    private static ListTag nodes(VehicleEntity vehicle) {
        return data(vehicle).getList("Nodes", Tag.TAG_COMPOUND);
    }

    public static int count(VehicleEntity vehicle) {
        return nodes(vehicle).size();
    }

    public static boolean active(VehicleEntity vehicle) {
        return data(vehicle).getBoolean("Active");
    }

    public static boolean paused(VehicleEntity vehicle) {
        return data(vehicle).getBoolean("Paused");
    }

    /**
     * Loads at most the first 32 tasks and returns them as an unmodifiable list, so callers cannot
     * edit the stored queue through it.
     */
    public static List<RtsTask> preview(VehicleEntity vehicle) {
        ListTag list = nodes(vehicle);
        List<RtsTask> tasks = new ArrayList<>();
        for (int i = 0; i < Math.min(32, list.size()); i++) {
            tasks.add(RtsTask.load(list.getCompound(i)));
        }
        return List.copyOf(tasks);
    }

    /**
     * Rejects a task the vehicle's capabilities do not support, an amount outside 1 to 100, or a
     * full queue; on the first task it creates the plan with the player as owner.
     */
    public static boolean append(ServerPlayer player, VehicleEntity vehicle, RtsTask task) {
        var capabilities = RtsAircraftTasks.capabilities(vehicle);
        if (!RtsAircraftTasks.supports(capabilities, task.action())
                || task.amount() < 1 || task.amount() > 100
                || count(vehicle) >= LIMIT) {
            return false;
        }
        CompoundTag root = vehicle.getPersistentData();
        if (!root.contains(KEY)) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", player.getUUID());
            tag.put("Nodes", new ListTag());
            // A plan created while the vehicle is airborne with its engine started is armed at
            // once; otherwise tick arms it later.
            tag.putBoolean("Armed", !vehicle.onGround()
                    && (vehicle.getEngineStart() || vehicle.getEngineStartOver()));
            root.put(KEY, tag);
        }
        // getList returns the list stored in the plan, so adding to it writes straight into the
        // vehicle's data.
        nodes(vehicle).add(task.save());
        return true;
    }

    /**
     * The count check ensures the plan exists, so data returns the stored tag and the flags
     * actually persist; clearing Active makes the next tick restart the head task.
     */
    public static void arm(VehicleEntity vehicle) {
        if (count(vehicle) <= 0) {
            return;
        }
        CompoundTag tag = data(vehicle);
        tag.putBoolean("Armed", true);
        tag.putBoolean("Paused", false);
        tag.putBoolean("Active", false);
    }

    /**
     * Removes the whole plan, including owner and flags, so post stops ticking this vehicle.
     */
    public static void cancel(VehicleEntity vehicle) {
        vehicle.getPersistentData().remove(KEY);
        if (HappiestGhastControl.isGhast(vehicle)) {
            HappiestGhastControl.resetTask(vehicle);
        }
    }

    public static RtsTask current(VehicleEntity vehicle) {
        ListTag list = nodes(vehicle);
        return list.isEmpty() ? null : RtsTask.load(list.getCompound(0));
    }

    /**
     * Only an active task can be marked complete, so a report that arrives before the task starts
     * is ignored.
     */
    public static void complete(VehicleEntity vehicle) {
        if (active(vehicle)) {
            data(vehicle).putBoolean("Complete", true);
        }
    }

    /**
     * Stops the vehicle in place: ghasts hold, grounded vehicles drop crew and helicopter
     * navigation, B2s navigate to their own block, and other aircraft fly to their own block.
     */
    private static void hold(VehicleEntity vehicle) {
        if (HappiestGhastControl.isGhast(vehicle)) {
            HappiestGhastControl.hold(vehicle);
        } else if (vehicle.onGround()) {
            HeliAndPlaneCommandRouter.clearCrewTasks(vehicle);
            HeliAndPlaneCommandRouter.clearHeliNavNbt(vehicle);
        } else if (vehicle instanceof B2BomberEntity b2) {
            b2.mission().rtsNavigate(vehicle.blockPosition());
        } else {
            HeliAndPlaneCommandRouter.commandFlyTo(vehicle, vehicle.blockPosition());
        }
    }

    public static boolean clear(VehicleEntity vehicle) {
        if (count(vehicle) == 0) {
            return false;
        }
        cancel(vehicle);
        hold(vehicle);
        return true;
    }

    /**
     * Pausing keeps the queue but marks it Paused and inactive, so tick returns early until arm
     * clears the flag.
     */
    public static boolean pause(VehicleEntity vehicle) {
        if (count(vehicle) == 0) {
            return false;
        }
        // Special case: a B2 whose head task is an active bombing run (action 24) that has already
        // begun dropping.
        if (vehicle instanceof B2BomberEntity b2 && active(vehicle)
                && RtsTask.load(nodes(vehicle).getCompound(0)).action() == 24
                && data(vehicle).getBoolean("BombStarted")) {
            RtsTask task = RtsTask.load(nodes(vehicle).getCompound(0));
            int rounds = b2.mission().rounds();
            if (rounds > 0) {
                // Rewrites the head task with the bomber's remaining rounds, so resuming only
                // drops what is left; for example, 10 ordered with 3 left is saved as 3.
                nodes(vehicle).set(0, new RtsTask(task.action(), task.point(), task.altitude(), rounds).save());
            } else if (b2.mission().state() == B2Mission.State.ORBIT) {
                data(vehicle).putBoolean("Paused", true);
                advance(vehicle);
            }
        }
        // Checked again because the advance above may have emptied the queue and removed the plan.
        if (count(vehicle) > 0) {
            data(vehicle).putBoolean("Paused", true);
            data(vehicle).putBoolean("Active", false);
        }
        hold(vehicle);
        return true;
    }

    /**
     * Drops the head task; if none remain the plan is gone and the vehicle is told to hold
     * position.
     */
    public static boolean skip(VehicleEntity vehicle) {
        if (count(vehicle) == 0) {
            return false;
        }
        advance(vehicle);
        if (count(vehicle) == 0) {
            hold(vehicle);
        }
        return true;
    }

    /**
     * Removes the head task and clears its progress flags; an empty queue cancels the plan,
     * otherwise tick runs at once to start the next task.
     */
    private static void advance(VehicleEntity vehicle) {
        if (HappiestGhastControl.isGhast(vehicle)) {
            HappiestGhastControl.resetTask(vehicle);
        }
        ListTag list = nodes(vehicle);
        if (!list.isEmpty()) {
            list.remove(0);
        }
        CompoundTag tag = data(vehicle);
        tag.putBoolean("Active", false);
        tag.remove("Complete");
        tag.remove("Arrived");
        tag.remove("BombStarted");
        if (list.isEmpty()) {
            cancel(vehicle);
        } else {
            tick(vehicle);
        }
    }

    /**
     * Set from outside when the vehicle reaches its target; tick reads it for the fly-to and
     * airship-drop actions.
     */
    public static void arrived(VehicleEntity vehicle) {
        if (active(vehicle)) {
            data(vehicle).putBoolean("Arrived", true);
        }
    }

    /**
     * Copies the attack controller's completed pass count and whether it ever had a target, which
     * the strike action's completion test uses.
     */
    public static void observeAttack(VehicleEntity vehicle, PlaneAttackController controller) {
        if (!active(vehicle) || nodes(vehicle).isEmpty()) {
            return;
        }
        CompoundTag tag = data(vehicle);
        tag.putInt("Passes", controller.completedPasses());
        if (controller.target() != null) {
            tag.putBoolean("HadTarget", true);
        }
    }

    /**
     * Sends the head task to the vehicle's flight systems; false means this vehicle cannot carry
     * out the action, and tick then pauses the plan.
     */
    private static boolean start(VehicleEntity vehicle, RtsTask task) {
        return switch (task.action()) {
            case 20 -> {
                if (vehicle instanceof B2BomberEntity b2) {
                    HeliAndPlaneCommandRouter.clearCrewTasks(vehicle);
                    b2.mission().rtsNavigate(task.flightPoint());
                    yield true;
                }
                // Action 20 flies to the task's flight point: B2s use their own mission navigation
                // after crew tasks are cleared, and other aircraft use the shared router.
                yield HeliAndPlaneCommandRouter.commandFlyTo(vehicle, task.flightPoint());
            }
            case 21 ->
                    HeliAndPlaneCommandRouter.commandPatrol(vehicle, task.flightPoint());
            case 22 -> {
                // Action 22 patrols like 21, turns on scanning and stores the scan centre (block
                // centre) and altitude on the vehicle.
                HeliAndPlaneCommandRouter.commandPatrol(vehicle, task.flightPoint());
                PlaneScanPayload.applyScan(vehicle);
                CompoundTag tag = vehicle.getPersistentData();
                tag.putDouble("MyOrderlinessScanCx", task.point().getX() + 0.5D);
                tag.putDouble("MyOrderlinessScanCz", task.point().getZ() + 0.5D);
                tag.putDouble("MyOrderlinessScanAlt", task.altitude());
                yield true;
            }
            case 23 -> {
                // Action 23 starts a strike on the task point; tick decides when it is done.
                PlaneStrikePayload.applyStrike(vehicle, task.point());
                yield true;
            }
            // Action 24 is a B2-only bombing run; other vehicles report failure.
            case 24 -> {
                if (!(vehicle instanceof B2BomberEntity b2)) {
                    yield false;
                }
                B2Mission mission = b2.mission();
                // Already orbiting close to this point: only retarget instead of flying a new approach.
                if (mission.state() == B2Mission.State.ORBIT
                        && mission.target() != null
                        && Math.hypot(mission.target().getX() - task.point().getX(),
                        mission.target().getZ() - task.point().getZ()) < 64.0D) {
                    b2.getPersistentData().putLong("B2Target", task.point().asLong());
                    yield true;
                }
                mission.moveTo(task.point());
                yield true;
            }
            case 25 ->
                    HeliAndPlaneCommandRouter.commandFlyTo(vehicle, task.flightPoint());
            default -> false;
        };
    }

    /**
     * True only when the plan has an owner and the pilot's commander is that owner or a member of
     * the owner's team; a pilot with no commander never matches.
     */
    private static boolean ownerMatches(VehicleEntity vehicle, AbstractSoldier pilot) {
        CompoundTag tag = data(vehicle);
        if (!tag.hasUUID("Owner")) {
            return false;
        }
        UUID owner = tag.getUUID("Owner");
        UUID commander = pilot.getCommanderUuid();
        Team ownerTeam = TeamManager.getTeamOf(owner);
        return commander != null
                && (owner.equals(commander)
                || (ownerTeam != null && ownerTeam.isMember(commander)));
    }

    /**
     * Runs once per server tick for vehicles with a plan, and again from advance; the checks are
     * ordered so that landing, returning and wrecks cancel, a missing or mismatched pilot only
     * waits, and unsupported tasks pause.
     */
    public static void tick(VehicleEntity vehicle) {
        if (vehicle.level().isClientSide || count(vehicle) == 0) {
            return;
        }
        if (HappiestGhastControl.isGhast(vehicle)) {
            tickGhast(vehicle);
            return;
        }
        // A landing, helicopter return or returning B2 overrides the queue, so the plan is dropped
        // instead of fighting those manoeuvres.
        if (vehicle.getPersistentData().getBoolean("MyOrderlinessLanding")
                || vehicle.getPersistentData().getBoolean("HelicopterReturn")
                || vehicle instanceof B2BomberEntity bomber && bomber.mission().state() == B2Mission.State.RETURNING) {
            cancel(vehicle);
            return;
        }
        if (paused(vehicle)) {
            return;
        }
        // An unarmed plan waits until the vehicle is airborne and its engine has finished
        // starting, then arms itself.
        if (!data(vehicle).getBoolean("Armed")) {
            if (vehicle.onGround() || !vehicle.getEngineStartOver()) {
                return;
            }
            data(vehicle).putBoolean("Armed", true);
        }
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(vehicle);
        // Tasks run only while the vehicle's authorized pilot is bound to this vehicle and answers
        // to the plan's owner; otherwise the plan just waits.
        if (pilot == null || !pilot.isVehicleAuthorized()
                || !vehicle.getUUID().equals(pilot.getBoundVehicleUuid())
                || !ownerMatches(vehicle, pilot)) {
            return;
        }
        if (vehicle.isWreck() || !vehicle.isAlive()) {
            cancel(vehicle);
            return;
        }

        CompoundTag root = vehicle.getPersistentData();
        CompoundTag tag = data(vehicle);
        RtsTask task = RtsTask.load(nodes(vehicle).getCompound(0));
        // Capabilities are checked again because the vehicle may have changed since the task was
        // queued.
        if (!RtsAircraftTasks.supports(RtsAircraftTasks.capabilities(vehicle), task.action())) {
            pause(vehicle);
            return;
        }
        // Starting the head task: not on the ground and not taking off or landing.
        if (!active(vehicle)) {
            if (vehicle.onGround() || root.getBoolean("HelicopterTakeoff")
                    || root.getBoolean("MyOrderlinessLanding")) {
                return;
            }
            // A B2 only takes a new task while orbiting or idle, so an approach or bombing in
            // progress is not interrupted.
            if (vehicle instanceof B2BomberEntity startingB2
                    && startingB2.mission().state() != B2Mission.State.ORBIT
                    && startingB2.mission().state() != B2Mission.State.IDLE) {
                return;
            }
            if (!start(vehicle, task)) {
                pause(vehicle);
                return;
            }
            tag.putBoolean("Active", true);
            // Snapshots the start time and starting bearing to the task point and zeroes all
            // progress counters used by the completion tests below.
            tag.putLong("Started", vehicle.level().getGameTime());
            tag.putDouble("Angle", Math.atan2(vehicle.getZ() - task.point().getZ(),
                    vehicle.getX() - task.point().getX()));
            tag.putDouble("Arc", 0.0D);
            tag.putInt("Passes", 0);
            tag.putBoolean("HadTarget", false);
            tag.putBoolean("Arrived", false);
            tag.putBoolean("Complete", false);
            tag.putBoolean("BombStarted", false);
        }

        // Fly-to (20) and airship drop (25) finish on arrival, not by circling.
        if (task.action() == 20 || task.action() == 25) {
            // Non-fixed-wing aircraft also count as arrived once the pilot's fly-to target has
            // been cleared.
            boolean arrived = tag.getBoolean("Arrived")
                    || (!FlightVehicleProfile.isFixedWing(vehicle) && pilot.getFlyToTarget() == null);
            if (arrived && task.action() == 20) {
                advance(vehicle);
                return;
            }
            if (arrived && task.action() == 25) {
                // A successful drop moves on to the next task; any other result pauses the plan.
                AirShipAttackController.DropResult result = AirShipAttackController.dropBomb(vehicle);
                if (result == AirShipAttackController.DropResult.OK) {
                    advance(vehicle);
                } else {
                    pause(vehicle);
                }
            }
            return;
        }

        // Bombing run: begin dropping once the B2 is orbiting, and advance once it reports no
        // rounds left while still orbiting.
        if (task.action() == 24 && vehicle instanceof B2BomberEntity b2) {
            if (!tag.getBoolean("BombStarted") && b2.mission().state() == B2Mission.State.ORBIT) {
                if (b2.mission().bomb(task.amount())) {
                    tag.putBoolean("BombStarted", true);
                }
            } else if (tag.getBoolean("BombStarted")
                    && b2.mission().rounds() == 0
                    && b2.mission().state() == B2Mission.State.ORBIT) {
                advance(vehicle);
            }
            return;
        }

        // Accumulate the signed angle swept around the task point to count full circuits.
        double angle = Math.atan2(vehicle.getZ() - task.point().getZ(),
                vehicle.getX() - task.point().getX());
        // Wraps the change in bearing into the range -π to π; for example, going from 3.1 to -3.1
        // radians gives about +0.08, not -6.2.
        double delta = Math.atan2(Math.sin(angle - tag.getDouble("Angle")),
                Math.cos(angle - tag.getDouble("Angle")));
        tag.putDouble("Angle", angle);
        double horizontal = vehicle.position().subtract(Vec3.atCenterOf(task.point())).horizontalDistance();
        // Only sweeps made between 15 and 600 blocks from the point count, so passing over the
        // point or flying far away does not add turns.
        if (horizontal > 15.0D && horizontal < 600.0D) {
            tag.putDouble("Arc", tag.getDouble("Arc") + delta);
        }
        long elapsed = vehicle.level().getGameTime() - tag.getLong("Started");
        // amount is a number of full circuits: amount 2 needs an accumulated arc of at least 4π
        // (about 12.57 radians) and at least 40 ticks since the start.
        boolean maneuverDone = Math.abs(tag.getDouble("Arc")) >= task.amount() * Math.PI * 2.0D
                && elapsed >= 40;
        if (task.action() != 23 && maneuverDone) {
            tag.putBoolean("Complete", true);
        }
        // Strike completion is checked every 20 ticks, only within 512 blocks of the point and
        // while its chunk is loaded.
        if (task.action() == 23 && elapsed % 20 == 0
                && horizontal < 512.0D && vehicle.level().hasChunkAt(task.point())) {
            // The search box is the target block grown by 256 blocks horizontally and 384
            // vertically on each side, roughly 513 by 769 by 513 blocks.
            AABB box = new AABB(task.point()).inflate(256.0D, 384.0D, 256.0D);
            boolean enemies = !vehicle.level().getEntities(vehicle, box,
                    entity -> FOFISystem.isEnemy(pilot, entity)).isEmpty();
            // Any enemy left in the box keeps the strike going; otherwise it is done after 40
            // ticks once a target was seen, enough passes were flown, or the circuits are
            // complete.
            if (enemies) {
                tag.putBoolean("Complete", false);
            } else if (elapsed >= 40
                    && (tag.getBoolean("HadTarget")
                    || tag.getInt("Passes") >= task.amount()
                    || maneuverDone)) {
                tag.putBoolean("Complete", true);
            }
        }
        // A completed last task stays at the head of the queue, so the vehicle keeps performing it
        // until it is skipped, paused or cleared.
        if (tag.getBoolean("Complete") && count(vehicle) > 1) {
            advance(vehicle);
        }
    }

    /**
     * Ghast version of tick: a destroyed ghast cancels and stops; otherwise HappiestGhastControl
     * starts the head task once, and fly-to (20) advances on arrival and strike (23) on
     * completion.
     */
    private static void tickGhast(VehicleEntity vehicle) {
        if (vehicle.isWreck() || !vehicle.isAlive()) {
            cancel(vehicle);
            HappiestGhastControl.stop(vehicle);
            return;
        }
        if (paused(vehicle) || !data(vehicle).getBoolean("Armed")) {
            return;
        }
        RocketEntity pilot = HappiestGhastControl.pilot(vehicle);
        if (pilot == null || !ownerMatches(vehicle, pilot)) {
            return;
        }
        RtsTask task = current(vehicle);
        if (task == null) {
            return;
        }
        CompoundTag tag = data(vehicle);
        if (!active(vehicle)) {
            HappiestGhastControl.startTask(vehicle, task);
            tag.putBoolean("Active", true);
            tag.putBoolean("Arrived", false);
            tag.putBoolean("Complete", false);
        }
        if (task.action() == 20 && tag.getBoolean("Arrived")
                || task.action() == 23 && tag.getBoolean("Complete")) {
            advance(vehicle);
        }
    }

    /**
     * Drives every vehicle that carries a plan from the entity post-tick event; tick itself skips
     * the client side.
     */
    @SubscribeEvent
    public static void post(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof VehicleEntity vehicle
                && vehicle.getPersistentData().contains(KEY)) {
            tick(vehicle);
        }
    }
}
