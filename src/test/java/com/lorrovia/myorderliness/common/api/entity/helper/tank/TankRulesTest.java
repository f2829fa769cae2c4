/*
 * Tests the tank helpers on a fixed course built once for the class. The course has a stone floor
 * at y=63 over x and z -30..30. It has a three-high wall across z=10 for x -6..6, and a two-tier
 * platform at x 10..25, z -25..-10. TankPathfinder is checked for a route round the wall and for
 * no route when every heading is blocked. TankTerrain is checked for surface heights, climb and
 * drop limits and straight corridors. TankCrushing and TankController are checked for breaking
 * wood but not stone. Each test spawns its own T_90A through tank.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.tank;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.TestHost;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ground-navigation rules the tank jobs rest on: the heading A*, terrain probing, crushing. */
class TankRulesTest {
    @TempDir
    static Path dir;
    static ServerLevel level;
    /**
     * PLANKS is a breakable block (strength 2) with this wood sound type; its other sounds are
     * null.
     */
    static final SoundType WOOD = new SoundType(1, 1, SoundEvents.WOOD_BREAK, null, null, null, null);
    static final Block PLANKS = new Block(BlockBehaviour.Properties.of().strength(2).sound(WOOD));

    @BeforeAll
    static void boot() {
        // Boots through TestHost directly, so the floor and course are laid here.
        level = TestHost.boot(dir, Dist.DEDICATED_SERVER).overworld();
        fill(-30, 63, -30, 30, 63, 30, Blocks.STONE.defaultBlockState());
        fill(-6, 64, 10, 6, 66, 10, Blocks.STONE.defaultBlockState()); // a wall across +z
        // The platform top at y=64 gives a standing surface of 65; the tier at x 18..25 adds y=65,
        // so its standing surface is 66.
        fill(10, 64, -25, 25, 64, -10, Blocks.STONE.defaultBlockState()); // a one-block platform
        fill(18, 65, -25, 25, 65, -10, Blocks.STONE.defaultBlockState()); // and a second tier on it
    }

    static void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        // betweenClosed reuses one mutable position, so immutable() takes a copy for each block
        // set.
        for (BlockPos pos : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) level.setBlockAndUpdate(pos.immutable(), state);
    }

    static VehicleEntity tank(double x, double z, float yaw) {
        VehicleEntity tank = ModEntities.T_90A.get().create(level);
        // In Minecraft's yaw convention, 0 faces +z, -90 faces +x and 90 faces -x.
        tank.moveTo(x, 64, z, yaw, 0);
        level.addFreshEntity(tank);
        return tank;
    }

    @Test
    void headingSearchGoesRoundWallsAndKeepsToBlockedHeadings() {
        VehicleEntity tank = tank(0.5, 0.5, 0);
        TankPathfinder planner = new TankPathfinder(tank);
        // From (0, 64, 0) to (0, 64, 20), straight through the wall at z=10.
        List<BlockPos> path = planner.findPath(tank.blockPosition(), new BlockPos(0, 64, 20));
        assertTrue(planner.reachedGoal());
        // The last node must be within 2 blocks (squared distance 4) of the goal.
        assertTrue(path.getLast().distSqr(new BlockPos(0, 64, 20)) <= 4);
        assertTrue(path.stream().anyMatch(p -> Math.abs(p.getX()) > 6), path.toString());
        // No node may come within 2 blocks of the wall band x -6..6, z 8..12.
        assertTrue(path.stream().noneMatch(p -> Math.abs(p.getX()) <= 6 && Math.abs(p.getZ() - 10) <= 2), path.toString());
        // Consecutive nodes are at most squared distance 8 apart, for example a flat 2 by 2
        // diagonal step from (0,64,0) to (2,64,2).
        for (int i = 1; i < path.size(); i++) assertTrue(path.get(i).distSqr(path.get(i - 1)) <= 8, path.toString());
        // Every heading out of the start column blocked: there is no first move, so no path.
        TankPathfinder boxedIn = new TankPathfinder(tank, Map.of(ChunkPos.asLong(0, 0), new TankPathfinder.Blockage(64, 0xFF)));
        // The blockage map is keyed by chunk (0, 0) as a packed long, with height 64 and mask 0xFF
        // setting all eight low bits.
        assertTrue(boxedIn.findPath(tank.blockPosition(), new BlockPos(0, 64, -15)).isEmpty());
        assertFalse(boxedIn.reachedGoal());
        tank.discard();
    }

    @Test
    void terrainReadsHeightsAndKeepsToTheClimbAndDropLimits() {
        // The tank faces +x (yaw -90) on the floor west of the platform.
        VehicleEntity tank = tank(0.5, -20.5, -90);
        TankTerrain terrain = new TankTerrain(tank);
        GroundVehicleProfile profile = terrain.profile();
        // Climb limit 1.1 and drop limit 1.5: a one-block step passes, and a two-block step fails
        // in either direction.
        assertEquals(1.1, profile.step(), 1e-6);
        assertEquals(1.5, profile.fall(), 1e-6);
        // Probes three columns with the profile limits: the floor at x=3, the platform at x=13 and
        // the second tier at x=21.
        BlockPos floor = terrain.surface(3, 64, -18, profile.step(), profile.fall());
        BlockPos tier1 = terrain.surface(13, 64, -18, profile.step(), profile.fall());
        BlockPos tier2 = terrain.surface(21, 65, -18, profile.step(), profile.fall());
        // The results are standing heights: 64 on the floor, 65 on the platform, 66 on the second
        // tier.
        assertEquals(List.of(new BlockPos(3, 64, -18), new BlockPos(13, 65, -18), new BlockPos(21, 66, -18)), List.of(floor, tier1, tier2));
        // One-block moves pass going up at heading -90 (+x) and coming down at heading 90 (-x).
        assertTrue(terrain.canTraverse(floor, tier1, -90) && terrain.canTraverse(tier1, tier2, -90) && terrain.canTraverse(tier1, floor, 90));
        assertFalse(terrain.canTraverse(floor, tier2, -90), "a two-block climb");
        assertFalse(terrain.canTraverse(tier2, floor, 90), "a two-block drop");
        // The corridor along z from 0.5 to 20.5 meets the wall at z=10; the one to (-10.5, 64,
        // -5.5) crosses open floor.
        assertFalse(terrain.corridor(new Vec3(0.5, 64, 0.5), new Vec3(0.5, 64, 20.5)), "through the wall");
        assertTrue(terrain.corridor(new Vec3(0.5, 64, 0.5), new Vec3(-10.5, 64, -5.5)));
        tank.discard();
    }

    @Test
    void tanksCrushWoodButNotStoneOrUnbreakableBlocks() {
        // material accepts the strength-2 wood block and rejects stone; it also rejects a
        // wood-sounding block with strength -1, which makes it unbreakable.
        assertTrue(TankCrushing.material(PLANKS.defaultBlockState()));
        assertFalse(TankCrushing.material(Blocks.STONE.defaultBlockState()));
        assertFalse(TankCrushing.material(new Block(BlockBehaviour.Properties.of().strength(-1).sound(WOOD)).defaultBlockState()));
        // A plank fence across the way is driven through: the blocks ahead break.
        VehicleEntity tank = tank(-20.5, -20.5, 0);
        // A two-high plank fence at z=-12 from x -24 to -17, across the tank's line from z=-20.5
        // to the target at z=-2.
        fill(-24, 64, -12, -17, 65, -12, PLANKS.defaultBlockState());
        TankController drive = new TankController(tank);
        drive.navigateTo(new BlockPos(-20, 64, -2));
        // drive.tick steers and the server tick moves the world, for up to 400 rounds.
        for (int i = 0; i < 400 && !drive.hasArrived(); i++) {
            drive.tick();
            level.getServer().tick();
        }
        assertTrue(drive.hasArrived(), tank.position().toString());
        // The block straight ahead at x=-20 is gone, while the fence end at x=-24 remains.
        assertTrue(level.getBlockState(new BlockPos(-20, 64, -12)).isAir());
        assertTrue(level.getBlockState(new BlockPos(-24, 64, -12)).is(PLANKS), "only what the hull meets breaks");
    }
}
