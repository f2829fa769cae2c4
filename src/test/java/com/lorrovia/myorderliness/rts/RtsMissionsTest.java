/*
 * Tests air mission plans, first through the RTS screen as a player would and then straight
 * through RtsMissions. RtsWorld boots once for the whole class, and both tests fly AH-6
 * helicopters in that shared world. The first test selects a crewed helicopter, takes it off from
 * the menu, and queues go and patrol nodes with the Tab menu and clicks. It then pauses, runs,
 * skips and clears the plan, checking the pilot's targets and the client's unit state. The second
 * test checks what append refuses, the node limit, saving and loading, and that skipping the last
 * node removes the plan.
 */
package com.lorrovia.myorderliness.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.AirWorld;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.rts.client.RtsClient;
import com.lorrovia.myorderliness.rts.client.RtsScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Air tasking, mission plans run by RtsMissions, driven as the player drives them. */
class RtsMissionsTest {
    /**
     * Runs once before both tests, so their helicopters share a single world.
     */
    @BeforeAll
    static void boot(@TempDir Path dir) {
        RtsWorld.boot(dir, 60);
    }

    /**
     * Reads the client's view of the unit by UUID; comparing it with server-side results shows
     * that the state was synced.
     */
    static RtsState.Unit unit(VehicleEntity v) {
        return RtsClient.unit(v.getUUID());
    }

    /** Tab held, the mouse over the task's cell, Tab released. */
    static void task(RtsScreen screen, int action) {
        // 258 is GLFW's Tab key; pressing it must open the menu with exactly two task cells.
        RtsWorld.key(258, true);
        assertTrue(screen.behaviorMenuOpen());
        assertEquals(List.of(21, 20), screen.taskOptions());
        // Bounds are x, y, width, height, so the mouse goes to the cell's centre.
        int[] b = screen.taskOptionBounds(action);
        screen.mouseMoved(b[0] + b[2] / 2.0, b[1] + b[3] / 2.0);
        RtsWorld.key(258, false);
        assertEquals(action, screen.taskAction());
    }

    /** A left click at a fraction of the screen (selection mode: at the mouse), then ticks past the order cooldown. */
    static void click(RtsScreen screen, double x, double y) {
        screen.mouseClicked(screen.width * x, screen.height * y, 0);
        RtsWorld.tick(3);
    }

    /**
     * Distance on the ground plane only, so the helicopter's altitude does not count.
     */
    static double flat(VehicleEntity v, BlockPos p) {
        return Math.hypot(v.getX() - p.getX(), v.getZ() - p.getZ());
    }

    /**
     * The menu takes the crewed AH-6 off; Tab picks go and patrol, clicks queue them; pause, run and skip from the
     * menu; the pilot's arrival and a patrol circuit advance the plan; clear drops it.
     */
    @Test
    void tabTasksQueueAndTheMenuRunsThePlan() {
        VehicleEntity heli = AirWorld.spawn(ModEntities.AH_6.get(), 0.5, 64, 6.5);
        AirWorld.hold(ModItems.AH6_PERMIT.get());
        AirForceEntity pilot = AirWorld.board(heli, 0);
        RtsScreen screen = RtsWorld.enter();
        RtsWorld.tick(1);
        RtsWorld.select(screen, heli);
        RtsWorld.tick(10);
        assertTrue(RtsClient.SELECTION.contains(heli.getUUID()));

        // With no plan the vehicle menu has only four rows; pause, run, skip and clear appear once
        // nodes are queued.
        RtsWorld.menu(screen, RtsOrder.TAKEOFF);
        RtsWorld.tick(3);
        assertEquals(List.of(15, 5, 6, 7), screen.vehicleActions(), "no plan: no plan rows");
        // Waits up to 400 ticks for the takeoff marker to leave the vehicle's data.
        RtsWorld.tickUntil(() -> !heli.getPersistentData().contains("HelicopterTakeoff"), 400);
        assertTrue(heli.getY() > 100);

        // Task 20 is the go task and 21 the patrol task, as the pilot's fly-to target and patrol
        // centre show below.
        task(screen, 20);
        // Control, GLFW code 341, stays held so that each click adds a node; the result is go, go,
        // patrol, go.
        RtsWorld.key(341, true);
        click(screen, 0.2, 0.5);
        click(screen, 0.8, 0.5);
        task(screen, 21);
        click(screen, 0.5, 0.3);
        task(screen, 20);
        click(screen, 0.5, 0.7);
        RtsWorld.key(341, false);
        List<RtsTask> plan = RtsMissions.preview(heli);
        assertEquals(List.of(20, 20, 21, 20), plan.stream().map(RtsTask::action).toList());
        assertEquals(plan, unit(heli).tasks());
        // The helicopter is already flying, so its first node goes to the pilot without waiting.
        assertEquals(plan.getFirst().flightPoint(), pilot.getFlyToTarget(), "airborne, the first node runs at once");

        RtsWorld.menu(screen, RtsOrder.PAUSE);
        RtsWorld.tick(3);
        assertEquals(List.of(15, 5, 6, 7, 9, 12, 10, 11), screen.vehicleActions());
        // Pause is checked on the server and in the flags the client got for the unit.
        assertTrue(RtsMissions.paused(heli) && (unit(heli).flags() & RtsAircraftTasks.PAUSED) != 0);
        RtsWorld.menu(screen, RtsOrder.RUN);
        RtsWorld.tick(3);
        assertTrue(RtsMissions.active(heli) && !RtsMissions.paused(heli));
        RtsWorld.menu(screen, RtsOrder.SKIP);
        RtsWorld.tick(3);
        // Skipping removes the running first node and leaves nodes 1 to 3.
        assertEquals(plan.subList(1, 4), unit(heli).tasks());
        assertEquals(plan.get(1).flightPoint(), pilot.getFlyToTarget());

        // The count falls to 2 when the pilot reaches node 1, which has up to 1500 ticks to
        // happen.
        RtsWorld.tickUntil(() -> RtsMissions.count(heli) == 2, 1500);
        // Arrival counts within 8 blocks on the ground plane.
        assertTrue(flat(heli, plan.get(1).point()) < 8, "arrived");
        assertEquals(plan.get(2).flightPoint(), pilot.getPatrolCenter());
        RtsWorld.tickUntil(() -> RtsMissions.count(heli) == 1, 3000);
        assertEquals(plan.get(3).flightPoint(), pilot.getFlyToTarget(), "one patrol circuit flown");

        RtsWorld.menu(screen, RtsOrder.CLEAR);
        RtsWorld.tick(3);
        assertFalse(heli.getPersistentData().contains(RtsMissions.KEY));
        assertEquals(0, unit(heli).taskCount());
        // After the clear the target no longer points at node 3.
        assertNotEquals(plan.get(3).flightPoint(), pilot.getFlyToTarget(), "it holds instead of flying on to the dropped node");
    }

    /**
     * Queue rules: tasks the aircraft cannot fly and amounts outside 1..100 are refused, 128 nodes at most; pause, skip
     * and clear; the plan and its flags are saved and loaded with the vehicle; skipping the last node drops the plan.
     */
    @Test
    void queueRules() {
        VehicleEntity heli = AirWorld.spawn(ModEntities.AH_6.get(), 30.5, 64, 30.5);
        AirWorld.hold(ModItems.AH6_PERMIT.get());
        AirWorld.board(heli, 0);
        ServerPlayer player = AirWorld.player;
        BlockPos at = new BlockPos(30, 64, 50);
        // With no plan all three calls fail; || stops at the first that returns true.
        assertFalse(RtsMissions.pause(heli) || RtsMissions.skip(heli) || RtsMissions.clear(heli), "nothing queued");
        assertFalse(RtsMissions.append(player, heli, new RtsTask(RtsTask.BOMB, at, 100, 1)), "a helicopter cannot bomb");
        // The fourth argument is the amount; 0 and 101 both fall just outside 1 to 100.
        assertFalse(RtsMissions.append(player, heli, new RtsTask(RtsTask.PATROL, at, 100, 0)));
        assertFalse(RtsMissions.append(player, heli, new RtsTask(RtsTask.PATROL, at, 100, 101)));
        // Fills the plan to the limit with go and patrol in turn; amounts run 1 to 100 and then
        // back to 1, so all are in range (i 99 gives 100, i 100 gives 1).
        for (int i = 0; i < RtsMissions.LIMIT; i++)
            assertTrue(RtsMissions.append(player, heli, new RtsTask(20 + i % 2, at.offset(i, 0, 0), 100 + i, 1 + i % 100)));
        assertFalse(RtsMissions.append(player, heli, new RtsTask(RtsTask.GO, at, 100, 1)), "128 nodes at most");
        assertTrue(RtsMissions.pause(heli) && RtsMissions.skip(heli));
        // One skip leaves node 1, which is one block east of the first node's point.
        assertEquals(at.offset(1, 0, 0), RtsMissions.current(heli).point());

        // A new helicopter loaded from the first one's save data must hold the same plan and pause
        // flag.
        VehicleEntity loaded = ModEntities.AH_6.get().create(AirWorld.level);
        loaded.load(heli.saveWithoutId(new CompoundTag()));
        assertEquals(RtsMissions.LIMIT - 1, RtsMissions.count(loaded));
        assertTrue(RtsMissions.paused(loaded));
        assertEquals(RtsMissions.preview(heli), RtsMissions.preview(loaded));
        // Clearing the loaded copy leaves the original helicopter's plan in place.
        assertTrue(RtsMissions.clear(loaded));
        assertEquals(0, RtsMissions.count(loaded));

        // The original still holds LIMIT minus 1 nodes, so every skip succeeds, even the one that
        // removes the final node.
        for (int i = 1; i < RtsMissions.LIMIT; i++) assertTrue(RtsMissions.skip(heli));
        assertFalse(heli.getPersistentData().contains(RtsMissions.KEY), "the last node skipped drops the plan");
    }
}
