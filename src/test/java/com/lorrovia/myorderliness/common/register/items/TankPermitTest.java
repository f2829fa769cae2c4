/*
 * Commands a T-90A crew through the tank permit and its screen, using local helpers that tick the
 * server, spawn a tank and soldiers, and click the permit panel by its fixed layout. The first
 * test walls off the straight path and checks that the driver goes round the wall, patrols,
 * returns and is deauthorized. The second test leaves an authorized gunner alone with a raider in
 * range and waits for one shot. Both tests share the server, level and player set in boot, so each
 * one cleans up what it changed.
 */
package com.lorrovia.myorderliness.common.register.items;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.AirWorld;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.client.menu.TankPermitMenu;
import com.lorrovia.myorderliness.common.client.screen.TankPermitScreen;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A tank crew commanded from the tank permit and its menu screen. */
class TankPermitTest {
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        // After the boot, the shared server, level and player are copied into local static fields.
        AirWorld.boot(dir, 40);
        server = AirWorld.server;
        level = AirWorld.level;
        player = AirWorld.player;
        // The player stands at (0.5, 64, -6.5), near the first test's tank.
        player.moveTo(0.5, 64, -6.5);
    }

    static String lastMessage() {
        var messages = player.getReceivedMessages();
        // The last message must be a translatable one, because the cast fails on any other kind,
        // and getLast throws if no message has arrived yet.
        return ((TranslatableContents) messages.getLast().getContents()).getKey();
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    static VehicleEntity tank(double x, double z) {
        VehicleEntity tank = ModEntities.T_90A.get().create(level);
        // The tank is always placed at y 64, facing yaw 0 with pitch 0.
        tank.moveTo(x, 64, z, 0, 0);
        level.addFreshEntity(tank);
        return tank;
    }

    static ArmyEntity crew(VehicleEntity tank) {
        ArmyEntity soldier = com.lorrovia.myorderliness.common.register.ModEntities.ARMY.get().create(level);
        // The soldier is put 3 blocks east of the tank, owned by the player, added to the level
        // and then made to board.
        soldier.moveTo(tank.getX() + 3, 64, tank.getZ(), 0, 0);
        soldier.setCommander(player);
        level.addFreshEntity(soldier);
        soldier.startRiding(tank);
        return soldier;
    }

    /** Clicks the permit screen at a point of its 280x220 panel (the layout TankPermitScreen places its widgets by). */
    static void click(int x, int y) {
        var screen = Minecraft.getInstance().screen;
        // The panel's left edge is (width - 280) / 2, so on a 480-wide screen click(45, 8) lands
        // at x 100 + 45 + 2 = 147; the extra 2 puts the click just inside the widget.
        screen.mouseClicked((screen.width - 280) / 2 + x + 2, (screen.height - 220) / 2 + y + 2, 0);
    }

    /** Types into the coordinate box at panel x (45 = X, 125 = Y, 205 = Z). */
    static void type(int x, String text) {
        // All three coordinate boxes sit at panel y 8, so only the x value chooses the box.
        click(x, 8);
        for (char c : text.toCharArray()) Minecraft.getInstance().screen.charTyped(c, 0);
    }

    static Vec3 flat(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    static void driveUntilArrived(ArmyEntity driver, VehicleEntity tank, double[] maxAbsX) {
        // The loop runs at most 800 ticks and stops as soon as the driver has no target left. The
        // largest |x| goes into the array, so it survives the call, and a later call keeps raising
        // it.
        for (int i = 0; i < 800 && driver.hasDriveTarget(); i++) {
            tick(1);
            maxAbsX[0] = Math.max(maxAbsX[0], Math.abs(tank.getX()));
        }
    }

    @Test
    void crewDrivesRoundAWallPatrolsReturnsAndIsDeauthorized() {
        // The wall is 13 blocks wide (x -6 to 6) and 3 high (y 64 to 66), at z 10, straight
        // between the tank and the z 22 goal.
        for (int x = -6; x <= 6; x++) for (int y = 64; y <= 66; y++) level.setBlockAndUpdate(new BlockPos(x, y, 10), Blocks.STONE.defaultBlockState());
        VehicleEntity tank = tank(0.5, 0.5);
        ArmyEntity driver = crew(tank);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.T90A_PERMIT.get()));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertEquals("message.myorderliness.permit.no_authorized_soldier", lastMessage());
        player.setShiftKeyDown(true);
        // A sneaking interaction with the permit authorizes the soldier, and sneak is released
        // before the next use.
        player.gameMode.interactOn(driver, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertTrue(driver.isVehicleAuthorized());
        assertEquals("message.myorderliness.tank_permit.authorized", lastMessage());

        // The crew menu lists the tank with its three seats, the driver in seat 0.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        TankPermitScreen screen = (TankPermitScreen) Minecraft.getInstance().screen;
        TankPermitMenu menu = screen.getMenu();
        // The menu belongs to the client screen; it is not the server player's open container.
        assertNotSame(player.containerMenu, menu);
        var group = menu.getVehicleGroups().getFirst();
        assertEquals(List.of(tank.getId(), 3, 0, driver.getId()), List.of(group.vehicleEntityId(), group.seatCount(),
                group.occupants().getFirst().seatIndex(), group.occupants().getFirst().soldierId()));

        // Drive to (0, blank Y, 22): the wall at z = 10 is driven round, not through.
        type(45, "0");
        type(205, "22");
        // The action buttons sit at y 155, 48 pixels apart: drive at x 86, patrol at 134, return
        // at 182 and deauthorize at 230.
        click(86, 155);
        assertTrue(driver.hasDriveTarget());
        double[] maxAbsX = {0};
        driveUntilArrived(driver, tank, maxAbsX);
        assertFalse(driver.hasDriveTarget());
        assertTrue(flat(tank.position()).distanceTo(new Vec3(0.5, 0, 22.5)) < 4.5, tank.position().toString());
        // A largest |x| above 6.5 shows that the tank passed the wall's end columns rather than
        // breaking through, which is confirmed by the wall block still being stone.
        assertTrue(maxAbsX[0] > 6.5, "went round the wall: " + maxAbsX[0]);
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(0, 64, 10)).getBlock());

        // Patrol round (0, 22): the first leg is the centre, the next ones random points around it.
        click(134, 155);
        tick(3);
        // Ticking the screen lets the menu take up the patrol state that the server set over the
        // previous three ticks.
        screen.tick();
        assertTrue(driver.isPatrolling() && menu.isPatrolling(0));
        BlockPos leg = driver.getTankController().target();
        // The first leg has to lie within 64 blocks of the patrol centre (0, 22) on both axes.
        assertTrue(Math.abs(leg.getX()) <= 64 && Math.abs(leg.getZ() - 22) <= 64, leg.toString());
        // Pressing patrol again turns patrolling off and clears the drive target.
        click(134, 155);
        assertFalse(driver.isPatrolling() || driver.hasDriveTarget());

        // Return drives back to where the driver boarded.
        click(182, 155);
        tick(1);
        screen.tick();
        assertTrue(driver.isReturning() && menu.isReturning(0));
        // The same maxAbsX array is passed in, but only the final position is checked after the
        // return.
        driveUntilArrived(driver, tank, maxAbsX);
        assertTrue(flat(tank.position()).distanceTo(new Vec3(0.5, 0, 0.5)) < 4.5, tank.position().toString());

        click(230, 155);
        assertFalse(driver.isVehicleAuthorized() || driver.isPassenger());
        assertEquals("message.myorderliness.tank_permit.deauthorized", lastMessage());
    }

    /**
     * A bare Monster subclass that exists only as a target the crew can shoot at.
     */
    static class Raider extends Monster {
        Raider(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }
    }

    @Test
    void crewPicksATargetInRangeAndFires() {
        VehicleEntity tank = tank(-30.5, -30.5);
        ArmyEntity gunner = crew(tank);
        // Setting the authorization directly skips the permit, because only the gunner's targeting
        // is under test.
        gunner.setVehicleAuthorized(true);
        tank.modifyGunData("Main", gun -> gun.ammo.set(2));
        // The raider is 25 blocks south of the tank, and its hitbox is 0.6 by 1.95 blocks.
        Raider raider = EntityType.Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("raider").create(level);
        raider.moveTo(-30.5, 64, -5.5, 0, 0);
        level.addFreshEntity(raider);
        // The loop waits up to 200 ticks for the first of the two loaded rounds to be fired.
        for (int i = 0; i < 200 && tank.getAmmoCount("Main") == 2; i++) tick(1);
        assertSame(raider, gunner.getCombatTarget());
        assertEquals(1, tank.getAmmoCount("Main"));
        Vec3 barrel = tank.getBarrelVector(1), toRaider = raider.position().subtract(tank.position()).normalize();
        // Only the horizontal heading is compared, and a dot product above 0.99 means within about
        // 8 degrees.
        assertTrue(flat(barrel).normalize().dot(flat(toRaider)) > 0.99, barrel.toString());
        raider.discard();
        // The raider is removed and the gunner deauthorized so neither carries over into the
        // shared world.
        gunner.setVehicleAuthorized(false);
    }
}
