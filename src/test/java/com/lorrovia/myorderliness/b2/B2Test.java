package com.lorrovia.myorderliness.b2;

import static com.atsuishio.superbwarfare.init.ModEntities.SC_250;
import static com.atsuishio.superbwarfare.init.ModEntities.SC_50;
import static com.lorrovia.myorderliness.AirWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.entity.projectile.VehicleProjectileEntity;
import com.lorrovia.myorderliness.b2.B2Mission.State;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The B-2 from the mod's start: its parts, bay and racks, the permit screen driving B2Mission, bombs steered to their cells, the container. */
class B2Test {
    @TempDir
    static Path dir;
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void start() {
        boot(dir, 110);
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, level, player, 0), "/teamhelper create Bombers");
        tick(1);
    }

    static B2BomberEntity plane(double x, double y, double z) {
        return spawn(ModEntities.B2_SPIRIT.get(), x, y, z);
    }

    static void assertNear(Vec3 expected, Vec3 actual, double within) {
        assertTrue(expected.distanceTo(actual) < within, "expected " + expected + " got " + actual);
    }

    /** The 15 collision parts follow the hull boxes as the plane turns, and the gear as it retracts. */
    @Test
    void collisionPartsFollowHullAndGear() {
        B2BomberEntity plane = plane(-20.5, 64, 20.5);
        tick(1);
        B2CollisionPart[] parts = plane.getParts();
        assertEquals(15, parts.length);
        assertEquals(plane.getId() + 1, parts[0].getId());
        // Part 1 is the left inner wing box at (-7.5, 4, -1.5) of the plane; turned a quarter it lies across the nose.
        assertNear(plane.position().add(-7.5, 4, -1.5), parts[1].getBoundingBox().getCenter(), 1e-6);
        plane.setYRot(90);
        tick(1);
        assertNear(plane.position().add(1.5, 4, -7.5), parts[1].getBoundingBox().getCenter(), 1e-6);
        // The nose leg (part 9) stands under the nose, solid, until the gear is fully up.
        AABB leg = parts[9].getBoundingBox();
        assertEquals(plane.getY() + 0.9, leg.minY, 1e-6);
        assertTrue(parts[9].canBeCollidedWith());
        plane.setGearUp(true);
        tick(32);
        assertTrue(parts[9].canBeCollidedWith() && parts[9].getBoundingBox().minY > leg.minY + 0.5);
        tick(32);
        assertFalse(parts[9].canBeCollidedWith());
        assertTrue(parts[9].getBoundingBox().minY > plane.getY() + 3);
        plane.discard();
    }

    /** The pilot holding attack sends B2HoldPayload; the bay opens and each bomb leaves once it is fully open; racks and gear pose reach the client. */
    @Test
    void pilotHoldingAttackReleasesBombsThroughTheBay() {
        B2BomberEntity plane = plane(20.5, 64, -10.5);
        plane.setEngineStart(true);
        plane.modifyGunData(B2BomberEntity.MEDIUM, gun -> gun.ammo.set(25));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.interactOn(plane, InteractionHand.MAIN_HAND);
        assertEquals(0, plane.getSeatIndex(player));
        tick(1);
        mc.tick();
        B2BomberEntity seen = (B2BomberEntity) mc.level.getEntity(plane.getId());
        assertSame(seen, mc.player.getVehicle());
        assertEquals(25, seen.visibleAmmunition(B2BomberEntity.MEDIUM));

        mc.options.keyAttack.setDown(true);
        int opening = 0;
        while (plane.ammunition(B2BomberEntity.MEDIUM) == 25 && opening < 40) {
            assertTrue(plane.bay(1) < 0.999F);
            mc.tick();
            tick(1);
            opening++;
        }
        assertEquals(18, opening);
        assertEquals(1.0F, plane.bay(1), 1e-6);
        mc.tick();
        tick(2);
        mc.options.keyAttack.setDown(false);
        mc.tick();
        tick(1);
        List<VehicleProjectileEntity> bombs = level.getEntitiesOfClass(VehicleProjectileEntity.class, plane.getBoundingBox().inflate(8));
        assertEquals(25 - plane.ammunition(B2BomberEntity.MEDIUM), bombs.size());
        assertTrue(bombs.size() >= 3 && bombs.stream().allMatch(b -> b.getType() == SC_250.get() && b.getOwner() == player && !b.getPersistentData().contains("B2CellX")));
        mc.tick();
        assertEquals(plane.ammunition(B2BomberEntity.MEDIUM), seen.visibleAmmunition(B2BomberEntity.MEDIUM));
        int left = plane.ammunition(B2BomberEntity.MEDIUM);
        tick(60);
        assertEquals(left, plane.ammunition(B2BomberEntity.MEDIUM));
        assertEquals(0.0F, plane.bay(1));

        plane.setGearUp(true);
        tick(16);
        mc.tick();
        assertEquals(0.25F, seen.gear(1), 1e-6);
        player.stopRiding();
        plane.discard();
    }

    /** The permit lists the commander's B-2s; its screen moves, bombs, sets home, returns and switches planes through B2Mission's states; each bomb lands on its cell. */
    @Test
    void permitScreenRunsTheMissionAndBombsLandOnTheirCells() {
        B2BomberEntity plane = plane(0.5, 149, -150.5);
        plane.setDeltaMovement(0, 0, 2.5);
        B2BomberEntity parked = plane(60.5, 64, -30.5);
        AirForceEntity pilot = crew(plane, player), other = crew(parked, player);
        hold(ModItems.B2_PERMIT.get());
        use();
        assertEquals("b2.myorderliness.no_controllable_aircraft", lastMessage());
        useOn(pilot, true);
        useOn(other, true);
        use();
        B2PermitMenu menu = ((B2PermitScreen) mc.screen).getMenu();
        assertEquals(Set.of(plane.getId(), parked.getId()), Set.copyOf(menu.vehicles));
        if (menu.vehicles.getFirst() != plane.getId()) click(11);
        tick(1);
        assertEquals(plane.getId(), menu.vehicles.get(menu.data.get(0)));

        // Widgets: X, home X, Y, home Y, Z, home Z, rounds, then Move, Bomb, Set home, Return, Next.
        type(6, "1");
        click(8);
        assertEquals("b2.myorderliness.wait_orbit", lastMessage());
        type(0, "0");
        type(2, "64");
        type(4, "0");
        click(7);
        assertEquals(State.TRANSIT, plane.mission().state());
        tickUntil(() -> plane.mission().state() != State.TRANSIT, 600);
        tick(1);
        assertEquals(State.ORBIT.ordinal(), menu.data.get(1));
        assertTrue(Math.hypot(plane.getX() - 0.5, plane.getZ() - 0.5) < 60 && Math.abs(plane.getY() - 149) < 12, plane.position().toString());

        // The screen never sends 0 or 101 rounds; 2 rounds wait in RELOADING until racks are loaded.
        for (String rounds : new String[] {"0", "101", "2"}) {
            type(6, rounds);
            click(8);
            tick(1);
        }
        assertEquals(List.of(State.RELOADING, 2), List.of(plane.mission().state(), plane.mission().rounds()));
        tick(10);
        assertEquals(State.RELOADING, plane.mission().state());
        plane.modifyGunData(B2BomberEntity.MEDIUM, gun -> gun.ammo.set(2));
        plane.modifyGunData(B2BomberEntity.SMALL, gun -> gun.ammo.set(2));
        tick(2);
        assertEquals(State.BOMBING, plane.mission().state());

        // The first round drops its four bombs on a 3 x 2 grid round the target, then waits for full racks.
        Set<VehicleProjectileEntity> bombs = new HashSet<>();
        AABB sky = new AABB(-300, -64, -300, 300, 320, 300);
        for (int i = 0; i < 2000 && (plane.mission().state() == State.BOMBING || bombs.stream().anyMatch(b -> !b.isRemoved())); i++) {
            tick(1);
            bombs.addAll(level.getEntitiesOfClass(VehicleProjectileEntity.class, sky));
        }
        assertEquals(List.of(State.RELOADING, 1), List.of(plane.mission().state(), plane.mission().rounds()));
        assertEquals(2, bombs.stream().filter(b -> b.getType() == SC_250.get()).count());
        assertEquals(2, bombs.stream().filter(b -> b.getType() == SC_50.get()).count());
        Vec3 forward = new Vec3(plane.getPersistentData().getDouble("B2CoverageX"), 0, plane.getPersistentData().getDouble("B2CoverageZ"));
        List<Vec3> cells = new ArrayList<>();
        for (int i = 0; i < 4; i++) cells.add(B2Coverage.cell(BlockPos.ZERO.above(64), forward, i, 4).multiply(1, 0, 1));
        for (VehicleProjectileEntity bomb : bombs) {
            Vec3 cell = new Vec3(bomb.getPersistentData().getDouble("B2CellX"), 0, bomb.getPersistentData().getDouble("B2CellZ"));
            assertTrue(cells.remove(cell), "a cell of the grid: " + cell);
            assertTrue(bomb.isRemoved() && Math.abs(bomb.getY() - 64) < 0.5);
            assertNear(cell, bomb.position().multiply(1, 0, 1), 2.5);
        }
        tick(20);
        assertEquals(State.RELOADING, plane.mission().state());

        // Set home, return, then Next selects the parked plane.
        type(1, "0");
        type(3, "64");
        type(5, "-100");
        click(9);
        assertEquals(new BlockPos(0, 64, -100), ReturnPointEditPayload.readReturnPos(plane));
        click(10);
        assertEquals(State.RETURNING, plane.mission().state());
        click(11);
        tick(1);
        assertEquals(parked.getId(), menu.vehicles.get(menu.data.get(0)));
        assertEquals(State.IDLE.ordinal(), menu.data.get(1));
        mc.setScreen(null);
        player.closeContainer();
        plane.discard();
        parked.discard();
    }

    /** Cells spread the count over a grid up to 72 either side, snaking row by row, turned with the heading. */
    @Test
    void coverageCellsFormASnakingGrid() {
        BlockPos c = new BlockPos(100, 64, 100);
        Vec3 south = new Vec3(0, 0, 1), east = new Vec3(1, 0, 0);
        // 12 bombs: 5 columns, 3 rows; row 1 runs back from the right.
        assertEquals(new Vec3(28.5, 64.5, 28.5), B2Coverage.cell(c, south, 0, 12));
        assertEquals(new Vec3(100.5, 64.5, 28.5), B2Coverage.cell(c, south, 2, 12));
        assertEquals(new Vec3(172.5, 64.5, 100.5), B2Coverage.cell(c, south, 5, 12));
        assertEquals(new Vec3(28.5, 64.5, 172.5), B2Coverage.cell(c, south, 10, 12));
        // Heading east turns the grid with it.
        assertEquals(new Vec3(28.5, 64.5, 172.5), B2Coverage.cell(c, east, 0, 12));
        // A full load of 60 gets 60 distinct cells within the square.
        Set<Vec3> full = new HashSet<>();
        for (int i = 0; i < 60; i++) full.add(B2Coverage.cell(c, south, i, 60));
        assertEquals(60, full.size());
        assertTrue(full.stream().allMatch(v -> Math.abs(v.x - 100.5) <= 72 && Math.abs(v.z - 100.5) <= 72));
    }

    /** The creative tab holds, after the B-2 permit, a container that deploys a B-2 once placed and opened. */
    @Test
    void creativeTabContainerDeploysABomber() {
        CreativeModeTab tab = ModItems.MAIN_TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, null));
        List<ItemStack> items = List.copyOf(tab.getDisplayItems());
        int permit = items.indexOf(items.stream().filter(s -> s.is(ModItems.B2_PERMIT.get())).findFirst().orElseThrow());
        ItemStack container = items.get(permit + 1);
        assertEquals("myorderliness:b2_spirit", container.get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getString("EntityType"));

        BlockPos floor = new BlockPos(30, 63, 30), at = floor.above();
        player.setItemInHand(InteractionHand.MAIN_HAND, container.copy());
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        ContainerBlockEntity placed = (ContainerBlockEntity) level.getBlockEntity(at);
        assertSame(ModEntities.B2_SPIRIT.get(), placed.entityType);
        level.setBlockAndUpdate(at, level.getBlockState(at).setValue(ContainerBlock.OPENED, true));
        List<B2BomberEntity> planes = level.getEntitiesOfClass(B2BomberEntity.class, new AABB(at).inflate(2));
        assertEquals(1, planes.size());
        planes.getFirst().discard();
    }
}
