/*
 * Tests VehicleWeapons, which picks a crewed vehicle's usable guns and plans ranges and aim
 * against a target, in one sequence in an AirWorld. On an AH-6 it loads and empties ammo to see
 * the choice change, then revokes authorization. An MI-28 gets a crew member under another
 * commander. Fixed, turret and crew aim modes are checked, along with an AC-130H's side-firing
 * orbit. Line-of-fire checks run before and after a wall. The test calls plan again after each
 * ammo or crew change and reads the selection through names.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.vehicle;

import static com.lorrovia.myorderliness.AirWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.vehicle.VehicleWeapons.AimMode;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The weapon choice and aim planning the aircraft crews fire by. */
class VehicleWeaponsTest {
    @TempDir
    static Path dir;

    /**
     * Adds a crew member under the test player and marks it as allowed to use the vehicle.
     */
    static AirForceEntity authorized(VehicleEntity vehicle) {
        AirForceEntity soldier = crew(vehicle, player);
        soldier.setVehicleAuthorized(true);
        return soldier;
    }

    static List<String> names(VehicleWeapons weapons) {
        // Names of the selected weapons, in selection order.
        return weapons.selectedWeapons().stream().map(VehicleWeapons.Weapon::name).toList();
    }

    @Test
    void weaponsAreChosenFromTheArmedCrewAndAimedAtTheTarget() {
        boot(dir, 60);
        VehicleEntity heli = spawn(ModEntities.AH_6.get(), 0.5, 100, 0.5);
        AirForceEntity pilot = authorized(heli);
        Raider raider = raider(0.5, 60.5);
        VehicleWeapons weapons = new VehicleWeapons(heli, pilot);
        assertFalse(weapons.hasWeapons(), "nothing loaded");
        // With no ammo loaded, plan must equal the fixed Plan(24, 80, 50, null, false, false).
        assertEquals(new VehicleWeapons.Plan(24, 80, 50, null, false, false), weapons.plan(raider));

        heli.modifyGunData("Minigun", g -> g.ammo.set(500));
        heli.modifyGunData("Rocket", g -> g.ammo.set(12));
        VehicleWeapons.Plan plan = weapons.plan(raider);
        assertEquals(List.of("Minigun", "Rocket"), names(weapons), "against a soldier the fast gun outscores the big blast");
        // With Minigun and Rocket loaded, the ranges must be 16, 220 and preferred 99.
        assertEquals(List.of(16.0, 220.0, 99.0), List.of(plan.minRange(), plan.maxRange(), plan.preferredRange()));
        // Direction from the Minigun muzzle to the raider's centre; the body aim must be within
        // about 8 degrees of it (dot above 0.99).
        Vec3 toRaider = raider.getBoundingBox().getCenter().subtract(heli.getShootPos("Minigun", 1)).normalize();
        assertTrue(plan.armed() && !plan.bombing() && plan.bodyAim().dot(toRaider) > 0.99, "the body aims the fixed gun at it");

        // Setting Minigun to 0 rounds removes it from the selection at the next plan.
        heli.modifyGunData("Minigun", g -> g.ammo.set(0));
        plan = weapons.plan(raider);
        assertEquals(List.of("Rocket"), names(weapons), "an empty weapon drops out");
        assertEquals(16.0, plan.minRange(), "blast radius 4 + 12, at least 16");
        pilot.setVehicleAuthorized(false);
        assertFalse(weapons.hasWeapons(), "an unauthorized crew fires nothing");

        VehicleEntity mi28 = spawn(ModEntities.MI_28.get(), 20.5, 100, 0.5);
        AirForceEntity mi28Pilot = authorized(mi28);
        mi28.modifyGunData("Rocket", g -> g.ammo.set(20));
        mi28.modifyGunData("Cannon", g -> g.ammo.set(250));
        // A crew member under another player is authorized too, yet only the pilot's Rocket may be
        // chosen.
        AirForceEntity stranger = crew(mi28, TestHost.join(server, "Stranger"));
        stranger.setVehicleAuthorized(true);
        VehicleWeapons mi28Weapons = new VehicleWeapons(mi28, mi28Pilot);
        mi28Weapons.plan(raider);
        assertEquals(List.of("Rocket"), names(mi28Weapons), "another commander's gunner is no crew");
        assertEquals(AimMode.TURRET, VehicleWeapons.mode(mi28.getGunData("Cannon")));
        assertEquals(AimMode.FIXED, VehicleWeapons.mode(heli.getGunData("Minigun")));

        VehicleEntity gunship = spawn(ModEntities.AC_130H.get(), 40.5, 120, 0.5);
        AirForceEntity captain = authorized(gunship);
        // A second crew member under the same player; the test then expects side firing, orbit
        // direction 1 and no body aim.
        authorized(gunship);
        gunship.modifyGunData("Howitzer", g -> g.ammo.set(40));
        VehicleWeapons side = new VehicleWeapons(gunship, captain);
        VehicleWeapons.Plan orbit = side.plan(raider);
        assertEquals(AimMode.CREW, VehicleWeapons.mode(gunship.getGunData("Howitzer")));
        assertTrue(side.sideFiring() && side.orbitDirection() == 1 && orbit.bodyAim() == null, "the gunner's seat faces right");

        Vec3 muzzle = heli.getShootPos("Minigun", 1);
        // The same Minigun-to-raider shot must be safe in open air and unsafe once a stone column
        // rises at (0, 78..90, 30), between the helicopter at z=0.5 and the raider at z=60.5.
        assertTrue(weapons.safeShot(muzzle, raider.position(), raider, 0));
        for (int y = 78; y <= 90; y++) level.setBlockAndUpdate(new BlockPos(0, y, 30), Blocks.STONE.defaultBlockState());
        assertFalse(weapons.safeShot(muzzle, raider.position(), raider, 0), "a wall in the way");
    }
}
