/*
 * Checks how a soldier moves to its formation slot on a server booted once for the class with a 65
 * by 65 stone floor. Each test builds stone or water on that floor and spawns soldiers. A test
 * gives a slot either directly through joinFormation or through a commander's whistle. It then
 * ticks up to a cap and asserts arrival within one block of the slot's bottom centre. All tests
 * share one world, so they build in separate places: the wall at x=-10, the block at 10..16 and
 * the water strip at z=-20..-17.
 */
package com.lorrovia.myorderliness.common.api.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The soldier's ground navigation, wall climbing and swimming, on the way to its formation slot. */
class SoldierMovementTest {
    /**
     * Static, so one JUnit temp dir serves the whole class and can be used by the static BeforeAll
     * method.
     */
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        server = SoldierWorld.boot(dir, 32);
        level = server.overworld();
    }

    /**
     * Fills an inclusive box with stone; bounds must be given low to high, or nothing is placed.
     */
    private static void fill(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
    }

    /**
     * Gives the slot straight to the soldier, with no commander or whistle involved.
     */
    private static AbstractSoldier sentTo(double x, double z, BlockPos slot) {
        AbstractSoldier soldier = SoldierWorld.spawn(level, ModEntities.ARMY.get(), x, z);
        soldier.joinFormation(slot, 0, Direction.NORTH);
        return soldier;
    }

    private static boolean arrived(AbstractSoldier soldier, BlockPos slot) {
        // A squared distance below 1.0 means within one block of the slot's bottom centre; for
        // example, slot (-5, 64, 0) has its bottom centre at (-4.5, 64, 0.5).
        return Vec3.atBottomCenterOf(slot).distanceToSqr(soldier.position()) < 1.0;
    }

    @Test
    void navigationWalksRoundAWallAndKeepsToDryLoadedFloors() {
        // A three-high wall (y=64..66) at x=-10 from z=-6 to 6, between the soldier at x=-15.5 and
        // its slot at x=-5, with open floor round both ends.
        fill(-10, 64, -6, -10, 66, 6);
        BlockPos slot = new BlockPos(-5, 64, 0);
        AbstractSoldier soldier = sentTo(-15.5, 0.5, slot);
        // Two ticks let the soldier settle onto the floor before a path is requested.
        SoldierWorld.tick(server, 2); // standing on the floor
        var path = soldier.getNavigation().createPath(slot, 0);
        assertTrue(path != null && path.canReach());
        // Each node must lie past a wall end (|z| at least 7) or off the wall column x=-10, so no
        // node goes through or over the wall.
        for (int i = 0; i < path.getNodeCount(); i++) assertTrue(Math.abs(path.getNode(i).z) >= 7 || path.getNode(i).x != -10, "the path goes round the wall");
        boolean climbed = false;
        // Ticks up to 300 times, stopping on arrival, and records whether the soldier was climbing
        // at any tick.
        for (int i = 0; i < 300 && !arrived(soldier, slot); i++) { server.tick(); climbed |= soldier.isWallClimbing(); }
        assertTrue(arrived(soldier, slot), soldier.position().toString());
        assertFalse(climbed, "a wall with a way round is walked round, not climbed");

        // A destination needs a loaded, dry, sturdy floor.
        level.setBlockAndUpdate(new BlockPos(-20, 63, 0), Blocks.WATER.defaultBlockState());
        var nav = soldier.getNavigation();
        // (-20, 64, 2) stands on stone, while the same column at z=0 now has water under it.
        assertTrue(nav.isStableDestination(new BlockPos(-20, 64, 2)));
        assertFalse(nav.isStableDestination(new BlockPos(-20, 64, 0)), "water floor");
        assertFalse(nav.isStableDestination(new BlockPos(-20, 66, 0)), "air floor");
        // At the minimum build height the block below lies outside the world, so there is no floor
        // to read.
        assertFalse(nav.isStableDestination(new BlockPos(-20, level.getMinBuildHeight(), 0)), "unloaded floor");
    }

    @Test
    void soldierClimbsAWallWhenNoPathLeadsUp() {
        // A solid 7 by 7 stone block four high (y=64..67); the slot on top at y=68 has no steps
        // leading up to it.
        fill(10, 64, 10, 16, 67, 16);
        BlockPos slot = new BlockPos(13, 68, 13);
        AbstractSoldier soldier = sentTo(5.5, 13.5, slot);
        boolean climbed = false;
        // Up to 600 ticks; climbed must turn true at some tick, and the soldier must end on top.
        for (int i = 0; i < 600 && !arrived(soldier, slot); i++) { server.tick(); climbed |= soldier.isWallClimbing(); }
        assertTrue(climbed);
        assertTrue(arrived(soldier, slot), soldier.position().toString());
    }

    @Test
    void whistledSoldiersSwimAcrossDeepWaterToTheirSlots() {
        // A strip of water two blocks deep across the whole floor, in a stone bed.
        fill(-33, 61, -21, 33, 63, -16);
        // Hollows the stone box to water at y=62..63, leaving a stone bed at y=61 and stone rims
        // at z=-21 and -16; the water surface is level with the floor.
        for (int x = -32; x <= 32; x++) for (int y = 62; y <= 63; y++) for (int z = -20; z <= -17; z++)
            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState());
        // The commander and the three soldiers (x=-1.5, 0.5, 2.5 at z=-29.5) start on the far side
        // of the strip from the target near z=-11.5.
        ServerPlayer commander = SoldierWorld.join(server, "Swimmer", 0.5, -26.5);
        List<AbstractSoldier> soldiers = IntStream.range(0, 3).mapToObj(i -> {
            AbstractSoldier s = SoldierWorld.spawn(level, ModEntities.ARMY.get(), -1.5 + 2 * i, -29.5);
            s.setCommander(commander);
            return s;
        }).toList();
        // The test sends the soldiers by sneak-using the whistle on floor block (0, 63, -12),
        // beyond the strip; each soldier's slot is then read back from getFormationSlotPosition.
        commander.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHISTLE.get()));
        commander.setShiftKeyDown(true);
        commander.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(0.5, 64, -11.5), Direction.UP, new BlockPos(0, 63, -12), false));
        boolean swam = false;
        for (int i = 0; i < 600 && !soldiers.stream().allMatch(s -> arrived(s, s.getFormationSlotPosition())); i++) {
            server.tick();
            // Swimming counts only when a soldier is both in the swimming state and in water
            // during the same tick.
            swam |= soldiers.stream().anyMatch(s -> s.isSwimming() && s.isInWater());
        }
        assertTrue(swam);
        for (AbstractSoldier s : soldiers) assertTrue(arrived(s, s.getFormationSlotPosition()), s.position() + " vs " + s.getFormationSlotPosition());
    }
}
