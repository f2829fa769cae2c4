/*
 * Exercises three flight helpers on vehicles in an AirWorld booted once for the class; boot, spawn
 * and level come from the static AirWorld import. FlightObstacleAvoidance is checked for routes
 * and safe points round a stone wall. RunwayApproach is checked for finding a landing strip by a
 * return point. PatrolController is checked for the points it feeds a HelicopterController round a
 * centre. The tests share one world, so each builds at separate coordinates.
 */
package com.lorrovia.myorderliness.common.api.entity.helper;

import static com.lorrovia.myorderliness.AirWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightObstacleAvoidance;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.HelicopterController;
import com.lorrovia.myorderliness.common.api.entity.helper.helicopter.PatrolController;
import com.lorrovia.myorderliness.common.api.entity.helper.plane.RunwayApproach;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flight rules the crews fly by: detours round obstacles, the runway search, the patrol ring. */
class FlightRulesTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        boot(dir, 60);
    }

    /**
     * A stone wall in the plane z, inclusive over x0..x1 and y0..y1.
     */
    static void wall(int x0, int x1, int y0, int y1, int z) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
    }

    @Test
    void routesDetourRoundAWallAndSafePointsRiseOutOfIt() {
        VehicleEntity heli = spawn(ModEntities.AH_6.get(), 200.5, 100, 15.5);
        FlightObstacleAvoidance avoidance = new FlightObstacleAvoidance(heli);
        Vec3 goal = new Vec3(200.5, 100, 80.5);
        // With nothing built yet, the route to the goal is expected to be exactly Route(goal, 1,
        // false, false).
        assertEquals(new FlightObstacleAvoidance.Route(goal, 1, false, false), avoidance.route(goal));
        // A wall 51 wide (x 175..225) reaching y=130 at z=30, between the helicopter at z=15.5 and
        // the goal at z=80.5.
        wall(175, 225, 64, 130, 30);
        // reset is called between the two route calls, so the second call routes against the new
        // wall.
        avoidance.reset();
        var route = avoidance.route(goal);
        assertTrue(route.avoiding() && !route.blocked() && !route.waypoint().equals(goal));
        // The line to the waypoint is clear and the direct line to the goal is not, both checked
        // with the same 0.4 argument.
        assertTrue(avoidance.clear(heli.position(), route.waypoint(), 0.4) && !avoidance.clear(heli.position(), goal, 0.4));
        // (200.5, 100, 30.5) lies inside the wall, whose top row is y=130, so the safe point must
        // come out above it.
        assertTrue(avoidance.safeDestination(new Vec3(200.5, 100, 30.5)).y > 130, "a point in the wall rises above it");
    }

    @Test
    void runwaySearchTakesAClearStripOfGroundByTheReturnPoint() {
        VehicleEntity plane = spawn(ModEntities.A_10A.get(), 0.5, 64, 0.5);
        // The plane stands on the floor at y=64, and the search starts from its own block.
        RunwayApproach strip = RunwayApproach.find(plane, plane.blockPosition());
        assertNotNull(strip);
        // Touchdown is 0.08 above the y=64 standing surface, to within 1e-9.
        assertEquals(64.08, strip.touchdown().y, 1e-9);
        assertTrue(strip.direction().z > 0.99 && !strip.compact(), "along the plane's heading when that is clear");
        // After a wall at z=-10 (x -10..10, y 64..70), the strip found must no longer run along
        // +z.
        wall(-10, 10, 64, 70, -10);
        RunwayApproach round = RunwayApproach.find(plane, plane.blockPosition());
        assertTrue(round != null && round.direction().z < 0.99, "a blocked run turns the strip");
        VehicleEntity stranded = spawn(ModEntities.A_10A.get(), 300.5, 91, 300.5);
        // A lone stone block under a plane far from everything else; find must return null there.
        level.setBlockAndUpdate(new BlockPos(300, 90, 300), Blocks.STONE.defaultBlockState());
        assertNull(RunwayApproach.find(stranded, stranded.blockPosition()), "no ground to roll out on");
    }

    @Test
    void patrolPointsCircleTheCentreOneWay() {
        VehicleEntity heli = spawn(ModEntities.AH_6.get(), -30.5, 90, -30.5);
        HelicopterController flight = new HelicopterController(heli);
        PatrolController patrol = new PatrolController(heli, flight);
        // The patrol centre is the helicopter's own block.
        BlockPos center = heli.blockPosition();
        patrol.startPatrol(center);
        // One tick after startPatrol must put the controller in PATROL with a target set.
        patrol.tick();
        assertEquals(PatrolController.Phase.PATROL, patrol.getPhase());
        Vec3 c = Vec3.atCenterOf(center);
        // The expected turn direction follows the parity of the entity id: even ids give +1 and
        // odd ids -1. angle starts as NaN, so the first point has no step to check.
        double sign = (heli.getId() & 1) == 0 ? 1 : -1, angle = Double.NaN;
        for (int i = 0; i < 4; i++) {
            Vec3 point = flight.target(), off = point.subtract(c);
            // Each point is 50 to 80 blocks out horizontally and within 6 blocks of the centre's
            // height.
            assertTrue(off.horizontalDistance() >= 50 && off.horizontalDistance() <= 80 && Math.abs(off.y) <= 6, point.toString());
            double next = Math.atan2(off.z, off.x);
            if (!Double.isNaN(angle)) {
                // atan2 of sin and cos wraps the angle difference into (-pi, pi], so crossing the
                // ±pi seam still gives a small step. For example, going from 3.0 to -2.9 radians
                // gives a raw -5.9, which wraps to about 0.38. Multiplied by sign, the step must
                // be a forward turn of 0.55 to 1.05 radians.
                double step = sign * Math.atan2(Math.sin(next - angle), Math.cos(next - angle));
                assertTrue(step >= 0.55 && step <= 1.05, "step " + step);
            }
            angle = next;
            // Putting the helicopter on the point and ticking makes the controller choose the next
            // point.
            heli.setPos(point);
            patrol.tick();
        }
    }
}
