/*
 * Drives AH-6 and Mi-28 helicopters through their permit items and crew menus in a shared test
 * world, using the static AirWorld helpers to spawn, hold, use, click, type and tick. Soldiers are
 * first authorized by using the permit on them, then commanded through menu rows whose widget
 * indices come from row. Each step waits on world state, such as a persistent-data tag being
 * cleared, a flight target becoming null, ammo dropping or health falling, with a tick cap. The
 * world is booted once for the class, so every test begins by clearing the entities that earlier
 * tests left behind.
 */
package com.lorrovia.myorderliness.common.register.items;

import static com.lorrovia.myorderliness.AirWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.projectile.VehicleProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.screen.Ah6PermitScreen;
import com.lorrovia.myorderliness.common.client.screen.Mi28PermitScreen;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AH-6 and Mi-28 crews from their permits, menus and screens. */
class HelicopterPermitTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        // One boot serves both tests, which is why clearEarlierEntities has to run before each
        // one.
        boot(dir, 30);
    }

    /**
     * Each test starts with only the players: soldiers left from an earlier test would otherwise
     * walk over and fight its enemies (a deauthorized pilot is infantry again).
     */
    @BeforeEach
    void clearEarlierEntities() {
        // The box spans ±1000 on x and z and the full height from -64 to 320, so it covers every
        // spawn point in this class; players are kept because the permit user must stay connected.
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(-1000, -64, -1000, 1000, 320, 1000), e -> !(e instanceof Player))) e.discard();
        // One tick lets the level act on the discards before the test spawns anything new.
        tick(1);
    }

    /** Soldier row r's button: 0 shut down, 1 fly to, 2 take off, 3 return, 4 deauthorize, 5 patrol. */
    static int row(int r, int action) {
        // Each row is seven widget indices after the previous one, and row 0 starts at index 6, so
        // row(1, 2), the second soldier's take off, is 6 + 7 + 2 = 15.
        return 6 + r * 7 + action;
    }

    @Test
    void ah6CrewsTakeOffFlyPatrolEngageReturnAndStandDown() {
        // Two helicopters of the player's, 12 blocks apart, give the menu two rows.
        VehicleEntity heli = spawn(ModEntities.AH_6.get(), 0.5, 64, 0.5), second = spawn(ModEntities.AH_6.get(), 12.5, 64, 0.5);
        AirForceEntity pilot = crew(heli, player), pilot2 = crew(second, player);
        // A third helicopter crewed for a second player checks that the permit refuses soldiers of
        // another commander.
        AirForceEntity foreign = crew(spawn(ModEntities.AH_6.get(), -12.5, 64, 0.5), TestHost.join(server, "Stranger"));
        // Starting the minigun at 500 rounds lets the patrol step prove it fired by finding fewer.
        heli.modifyGunData("Minigun", g -> g.ammo.set(500));
        hold(ModItems.AH6_PERMIT.get());
        tick(1);
        // With nobody authorized yet, a use in the air only reports that there is no authorized
        // soldier.
        use();
        assertEquals("message.myorderliness.permit.no_authorized_soldier", lastMessage());
        useOn(foreign, true);
        assertEquals("message.myorderliness.permit.not_your_soldier", lastMessage());
        useOn(pilot, true);
        useOn(pilot2, true);
        assertTrue(pilot.isVehicleAuthorized() && pilot2.isVehicleAuthorized() && !foreign.isVehicleAuthorized());
        // On an authorized pilot, useOn with false first leaves it awaiting a position, and a
        // second such use gives the follow message.
        useOn(pilot, false);
        assertTrue(pilot.isAwaitingPosition());
        useOn(pilot, false);
        assertEquals("message.myorderliness.ah6_permit.follow", lastMessage());

        use();
        var menu = ((Ah6PermitScreen) Minecraft.getInstance().screen).getMenu();
        // Rows follow authorization order, pilot then pilot2, and the other player's pilot is not
        // listed.
        assertEquals(List.of(pilot.getUUID(), pilot2.getUUID()), menu.getSoldiers().stream().map(e -> e.uuid()).toList());
        click(row(0, 2));
        click(row(1, 2));
        // Take-off ends when the HelicopterTakeoff tag is removed; the wait is capped at 400
        // ticks.
        tickUntil(() -> !heli.getPersistentData().contains("HelicopterTakeoff"), 400);
        assertTrue(heli.getEngineStart() && heli.getY() > 105);

        click(row(0, 1));
        // With the coordinate boxes still blank, the fly-to button must leave the target unset.
        assertNull(pilot.getFlyToTarget(), "blank coordinates send nothing");
        type(0, "60", "110", "20");
        click(row(0, 1));
        assertEquals(new BlockPos(60, 110, 20), pilot.getFlyToTarget());
        // Arrival clears the target; the helicopter then has to be within 9 blocks of the centre
        // of block (60, 110, 20).
        tickUntil(() -> pilot.getFlyToTarget() == null, 600);
        assertTrue(heli.position().distanceTo(new Vec3(60.5, 110.5, 20.5)) < 9);

        Raider raider = raider(4.5, 8.5);
        type(0, "0", "95", "0");
        click(row(0, 5));
        assertEquals(new BlockPos(0, 95, 0), pilot.getPatrolCenter());
        // The raider stands near the patrol centre (0, 95, 0), and the patrol has up to 1200 ticks
        // to hurt it.
        tickUntil(() -> raider.getHealth() < raider.getMaxHealth(), 1200);
        assertTrue(heli.getAmmoCount("Minigun") < 500 && raider.getHealth() < raider.getMaxHealth());
        assertFalse(level.getEntitiesOfClass(VehicleProjectileEntity.class, heli.getBoundingBox().inflate(200)).isEmpty());
        // The raider is removed so that it cannot draw fire during the return and landing that
        // follow.
        raider.discard();

        click(row(0, 3));
        assertTrue(menu.isReturning(0));
        tickUntil(() -> !heli.getEngineStart(), 1500);
        // Landing within 6 blocks horizontally of the origin shows that the helicopter went back
        // to where it started, and returning also drops the patrol.
        assertTrue(heli.onGround() && Math.hypot(heli.getX(), heli.getZ()) < 6);
        assertNull(pilot.getPatrolCenter());

        type(0, "-40", "120", "-40");
        click(row(1, 1));
        tick(20);
        // Shutting down 20 ticks into the second flight must cancel the flight and stop the
        // engine, after which the helicopter sinks until it is on the ground.
        click(row(1, 0));
        assertTrue(pilot2.getFlyToTarget() == null && !second.getEngineStart(), "shut down, its flight dropped");
        tickUntil(second::onGround, 600);
        assertTrue(second.onGround());
        click(row(0, 4));
        assertFalse(pilot.isPassenger() || pilot.isVehicleAuthorized());
    }

    @Test
    void mi28PilotAndGunnerPatrolAndTheGunnerTurnsTheTurretOnAnEnemy() {
        VehicleEntity heli = spawn(ModEntities.MI_28.get(), -20.5, 64, -20.5);
        AirForceEntity pilot = crew(heli, player), gunner = crew(heli, player);
        heli.modifyGunData("Cannon", g -> g.ammo.set(250));
        hold(ModItems.MI28_PERMIT.get());
        useOn(pilot, true);
        useOn(gunner, true);
        use();
        var menu = ((Mi28PermitScreen) Minecraft.getInstance().screen).getMenu();
        assertEquals(2, menu.getSoldiers().size());
        click(row(0, 2));
        tickUntil(() -> !heli.getPersistentData().contains("HelicopterTakeoff"), 400);
        Raider raider = raider(-10.5, -25.5);
        type(0, "-20", "90", "-20");
        click(row(0, 5));
        tick(1);
        // The one tick before this check lets the patrol state reach the menu.
        assertTrue(menu.isPatrolling(0));
        tickUntil(() -> heli.getAmmoCount("Cannon") < 250, 1200);
        assertTrue(heli.getAmmoCount("Cannon") < 250);
        Vec3 toRaider = raider.getBoundingBox().getCenter().subtract(heli.position()).normalize();
        // A dot product above 0.95 puts the barrel within about 18 degrees of the line to the
        // raider.
        assertTrue(heli.getBarrelVector(1).dot(toRaider) > 0.95, "the gunner aimed the turret");
        raider.discard();
    }
}
