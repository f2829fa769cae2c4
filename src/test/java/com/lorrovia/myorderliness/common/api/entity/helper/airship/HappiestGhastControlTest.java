/*
 * Runs one long scenario in an AirWorld. A rocket soldier is authorized with the ghast through RTS
 * packets and boards it as pilot. It flies to a commanded station and empties Main on a strike
 * order. It then turns the Cannon on the nearer of two raiders. Each phase waits with tickUntil up
 * to a tick cap, and later checks rely on the state the earlier phases leave.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.airship;

import static com.lorrovia.myorderliness.AirWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.projectile.VehicleProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.HappiestGhastEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.rts.RtsMissions;
import com.lorrovia.myorderliness.rts.RtsOrder;
import com.lorrovia.myorderliness.rts.RtsRequest;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rocket soldier pilots a Happiest Ghast: an RTS strike task, then self-defence. */
class HappiestGhastControlTest {
    @TempDir
    static Path dir;

    @Test
    void rocketSoldierFliesTheGhastToItsStationFiresOnTheStrikeAndDefendsItself() {
        boot(dir, 90);
        // Creates a team named Air through the teamhelper command, run as the test player at
        // permission level 0.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, level, player, 0), "/teamhelper create Air");
        HappiestGhastEntity ghast = spawn(ModEntities.HAPPIEST_GHAST.get(), 0.5, 64, 0.5);
        RocketEntity rocket = spawn(com.lorrovia.myorderliness.common.register.ModEntities.ROCKET.get(), 3.5, 64, 0.5);
        rocket.setCommander(player);
        // Main gets 4 rounds and Cannon 8, so the strike can empty Main, and the defence phase
        // shows up as Cannon dropping below 8.
        ghast.modifyGunData("Main", g -> g.ammo.set(4));
        ghast.modifyGunData("Cannon", g -> g.ammo.set(8));
        tick(1);
        // An RtsRequest goes first; then an AUTHORIZE order names both the rocket soldier and the
        // ghast, at the ghast's position.
        PacketDistributor.sendToServer(new RtsRequest(true));
        PacketDistributor.sendToServer(new RtsOrder(RtsOrder.AUTHORIZE, List.of(rocket.getUUID(), ghast.getUUID()), ghast.position()));
        // Waits up to 200 ticks for the soldier to board, after which pilot must return this
        // soldier.
        tickUntil(rocket::isPassenger, 200);
        assertSame(rocket, HappiestGhastControl.pilot(ghast));

        tick(3);
        // Immediately after order code 23 aimed at (60.5, 64, 0.5), the ghast's NAV entry, stored
        // as a packed BlockPos long, must read (0, 100, 0).
        PacketDistributor.sendToServer(new RtsOrder(23, List.of(ghast.getUUID()), new Vec3(60.5, 64, 0.5), 100, 1));
        assertEquals(new BlockPos(0, 100, 0), BlockPos.of(ghast.getPersistentData().getLong(HappiestGhastControl.NAV)));
        tick(20);
        // Within 20 ticks, a vehicle projectile must exist within 60 blocks of the ghast.
        assertFalse(level.getEntitiesOfClass(VehicleProjectileEntity.class, ghast.getBoundingBox().inflate(60)).isEmpty(), "a missile leaves");
        // Waits up to 600 ticks for the mission count to reach 0; by then Main must be empty and
        // the ghast within 3 blocks of (0.5, 100, 0.5).
        tickUntil(() -> RtsMissions.count(ghast) == 0, 600);
        assertEquals(0, ghast.getAmmoCount("Main"), "one magazine on the strike");
        assertEquals(0, RtsMissions.count(ghast), "the strike task completed");
        assertTrue(ghast.position().distanceTo(new Vec3(0.5, 100, 0.5)) < 3);

        // Horizontally, near is about 36 blocks from the ghast's column and far about 86.
        Raider near = raider(30.5, 20.5), far = raider(80.5, -30.5);
        tickUntil(() -> ghast.getAmmoCount("Cannon") < 8, 400);
        assertTrue(ghast.getAmmoCount("Cannon") < 8);
        // The barrel must point within about 18 degrees (cosine above 0.95) of the line from the
        // ghast's eye to the near raider's centre.
        Vec3 toNear = near.getBoundingBox().getCenter().subtract(ghast.getEyePosition()).normalize();
        assertTrue(ghast.getBarrelVector(1).dot(toNear) > 0.95, "the turret is on the nearest enemy");
        // Both raiders are removed at the end of the scenario.
        near.discard();
        far.discard();
    }
}
