/*
 * Flies A-10, Ju-87 and AC-130H planes through their permit screens in one world, booted after a
 * nuclear-bomb config file has been written. Coordinates are typed into boxes in X, Z, Y order and
 * sent with button indices that follow the boxes. Each phase waits on world state, such as
 * horizontal distance to a point, ammo spent, a target dying or the MyOrderlinessLanding tag
 * clearing, with a tick cap. The A-10 tests then check the strike, scan, bomb loading and landing
 * paths, and the last test does the same for the other two planes.
 */
package com.lorrovia.myorderliness.common.register.items;

import static com.lorrovia.myorderliness.AirWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.network.PlaneScanPayload;
import com.lorrovia.myorderliness.common.network.PlaneStrikePayload;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsAtomicBombEntity;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsHydrogenBombEntity;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastSavedData;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ju-87, A-10 and AC-130H crews from their permits (A-10 and AC-130H screens: 9 boxes X Z Y, then return, deauthorize, launch, strike/scan). */
class PlanePermitTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config/myorderliness"));
        // The config is written before boot, so it is already in place when the world starts.
        Files.writeString(config.resolve("nuclear-bombs.toml"), "atomicRadius = 10\nrayDensity = 0.25\ninspectionBudget = 256\nmodificationBudget = 16\n");
        boot(dir, 110);
    }

    static double flat(VehicleEntity v, double x, double z) {
        // Horizontal distance only, because the checks care where over the ground a plane is, not
        // how high it flies.
        return Math.hypot(v.getX() - x, v.getZ() - z);
    }

    @Test
    void a10LaunchesStrikesScansReturnsAndLands() {
        VehicleEntity plane = spawn(ModEntities.A_10A.get(), 0.5, 64, 0.5);
        hold(ModItems.A10_PERMIT.get());
        AirForceEntity pilot = board(plane, 0);
        plane.modifyGunData("Cannon", g -> g.ammo.set(1000));
        use();
        // Boxes 0 and 1 take the flight's X and Z; the height goes into box 2, and button 11
        // launches.
        type(0, "300", "0");
        click(11);
        assertNull(pilot.getFlyToTarget(), "a blank height sends nothing");
        type(2, "120");
        click(11);
        assertEquals(new BlockPos(300, 120, 0), pilot.getFlyToTarget());
        tick(40);
        // After 40 ticks the plane must still be on the ground but moving more than 0.5 blocks per
        // tick horizontally, which means it is rolling for take-off.
        assertTrue(plane.onGround() && plane.getDeltaMovement().horizontalDistance() > 0.5, "rolls");
        tickUntil(() -> flat(plane, 300.5, 0.5) < 40, 1500);
        assertTrue(flat(plane, 300.5, 0.5) < 40 && plane.getY() > 100);

        Raider raider = raider(60.5, 60.5);
        // Boxes 3 to 5 take the strike point in X, Z, Y order: x 60, z 60, height 64, which is
        // where the raider stands.
        type(3, "60", "60", "64");
        click(12);
        assertTrue(PlaneStrikePayload.isStriking(plane));
        tickUntil(() -> !raider.isAlive(), 1500);
        assertTrue(plane.getAmmoCount("Cannon") < 1000 && !raider.isAlive(), "a gun run at the strike point");

        int ammo = plane.getAmmoCount("Cannon");
        click(13);
        // Button 13 switches the plane from striking to scanning.
        assertTrue(PlaneScanPayload.isScanning(plane) && !PlaneStrikePayload.isStriking(plane));
        var scan = PlaneScanPayload.readScanData(plane);
        // The second raider is placed at the scan's centre, clamped to ±100, so that it stays
        // inside the tested area.
        Raider second = raider(Math.clamp(scan.center().x, -100, 100), Math.clamp(scan.center().z, -100, 100));
        tickUntil(() -> !second.isAlive(), 2000);
        assertTrue(plane.getAmmoCount("Cannon") < ammo && !second.isAlive(), "the scan found and engaged the raider");

        click(9);
        assertFalse(PlaneScanPayload.isScanning(plane));
        // Button 9 returns the plane and ends the scan; the landing is finished when the
        // MyOrderlinessLanding tag is removed, within 4000 ticks.
        tickUntil(() -> !plane.getPersistentData().contains("MyOrderlinessLanding"), 4000);
        assertTrue(plane.onGround() && !plane.getEngineStart() && flat(plane, 0.5, 0.5) <= 16);
        click(10);
        assertFalse(pilot.isPassenger() || pilot.isVehicleAuthorized());
    }

    @Test
    void a10StrikeWithAtomicBombsInItsInventoryChoosesLoadsAndDropsOneThatDetonatesOnImpact() {
        VehicleEntity plane = spawn(ModEntities.A_10A.get(), -30.5, 64, -100.5);
        hold(ModItems.A10_PERMIT.get());
        AirForceEntity pilot = board(plane, 0);
        use();
        type(0, "-90", "-250", "120");
        click(11);
        tickUntil(() -> flat(plane, -89.5, -249.5) < 40 && plane.getY() > 100, 1500);
        type(3, "-90", "40", "64");
        click(12);
        tick(60);
        // While the inventory holds no bomb, the selected bomb ammo type must stay at 0.
        assertEquals(0, plane.getGunData("Bomb").selectedAmmoType.get(), "nothing in stock: no bomb of the mod's");
        plane.setItem(0, new ItemStack(ModItems.ATOMIC_BOMB.get()));
        tickUntil(() -> plane.getAmmoCount("Bomb") > 0, 60);
        // Putting an atomic bomb in slot 0 must load it, switch the selected type to 1 and empty
        // the slot, all within 60 ticks.
        assertTrue(plane.getItem(0).isEmpty() && plane.getGunData("Bomb").selectedAmmoType.get() == 1, "the atomic bomb, loaded from the inventory");
        AABB area = plane.getBoundingBox().inflate(400);
        tickUntil(() -> !level.getEntitiesOfClass(PhysicsAtomicBombEntity.class, area).isEmpty(), 1000);
        PhysicsAtomicBombEntity bomb = level.getEntitiesOfClass(PhysicsAtomicBombEntity.class, area).getFirst();
        // The bomb has to be the atomic kind, not the hydrogen subclass.
        assertFalse(bomb instanceof PhysicsHydrogenBombEntity);
        assertTrue(bomb.isAerialDrop() && bomb.getOwner() == pilot);
        tickUntil(bomb::isRemoved, 200);
        // The bomb is removed on impact, and a blast must then be recorded within 3 blocks of its
        // last position.
        assertTrue(NuclearBlastSavedData.get(level).activeBlasts().stream().anyMatch(b -> b.center.distanceTo(bomb.position()) < 3), "a blast where it hit");
        // Adding 89.5 to x and subtracting 40.5 from z measures the horizontal offset from the
        // centre of the strike block (-90, 40); it must be under 20.
        assertTrue(Math.hypot(bomb.getX() + 89.5, bomb.getZ() - 40.5) < 20, "near the target: " + bomb.position());
        click(10);
        // The plane is discarded so that it cannot affect the tests that share this world.
        plane.discard();
    }

    @Test
    void ju87AndAc130hCrewsLaunchAndTheGunshipCirclesFiringFromTheSideThenReturnsAndLands() {
        VehicleEntity stuka = spawn(ModEntities.JU_87.get(), -60.5, 64, -80.5);
        AirForceEntity stranger = crew(spawn(ModEntities.JU_87.get(), -90.5, 64, -80.5), TestHost.join(server, "Stranger"));
        hold(ModItems.JU87_PERMIT.get());
        useOn(stranger, true);
        assertEquals("message.myorderliness.permit.not_your_soldier", lastMessage());
        AirForceEntity pilot = crew(stuka, player), gunner = crew(stuka, player);
        useOn(pilot, true);
        useOn(gunner, true);
        use();
        type(0, "-60", "400", "110");
        // On the Ju-87 screen, launch is widget 8 and deauthorize is widget 7.
        click(8);
        tickUntil(() -> stuka.getY() > 90, 600);
        // The Stuka spawned at z -80.5, so z above -40 after climbing past y 90 shows it flew at
        // least 40 blocks towards z 400.
        assertTrue(stuka.getY() > 90 && stuka.getZ() > -40);
        click(7);
        assertFalse(pilot.isPassenger() || gunner.isPassenger() || pilot.isVehicleAuthorized());

        VehicleEntity gunship = spawn(ModEntities.AC_130H.get(), 60.5, 64, -80.5);
        hold(ModItems.AC130H_PERMIT.get());
        board(gunship, 0);
        // The soldier in seat 1 is the one whose yaw is compared with the plane's below.
        AirForceEntity loader = board(gunship, 1);
        gunship.modifyGunData("Howitzer", g -> g.ammo.set(40));
        use();
        type(0, "0", "0", "130");
        click(11);
        tickUntil(() -> flat(gunship, 0.5, 0.5) < 60, 1500);
        Raider raider = raider(20.5, 20.5);
        // On the AC-130H, button 12 starts a scan rather than a strike.
        click(12);
        assertTrue(PlaneScanPayload.isScanning(gunship));
        tickUntil(() -> gunship.getAmmoCount("Howitzer") < 40, 2000);
        assertTrue(gunship.getAmmoCount("Howitzer") < 40);
        // wrapDegrees brings the yaw difference into -180..180, so any value beyond ±45 means the
        // loader faces well away from the nose.
        assertTrue(Math.abs(Mth.wrapDegrees(loader.getYRot() - gunship.getYRot())) > 45, "the loader fires from the side");
        raider.discard();

        click(9);
        tickUntil(() -> !gunship.getPersistentData().contains("MyOrderlinessLanding"), 4000);
        // The gunship must land within 16 blocks of the point it launched from, not at the origin.
        assertTrue(gunship.onGround() && !gunship.getEngineStart() && flat(gunship, 60.5, -80.5) <= 16, "lands at its return point");
    }
}
