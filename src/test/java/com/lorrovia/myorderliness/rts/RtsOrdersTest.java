package com.lorrovia.myorderliness.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.lorrovia.myorderliness.AirWorld;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.lorrovia.myorderliness.common.api.fofi.TemporaryHostility;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.rts.client.RtsClient;
import com.lorrovia.myorderliness.rts.client.RtsScreen;
import com.lorrovia.myorderliness.utils.FormationUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Driven through the RTS screen: move orders, designation, crewing and withdrawing vehicles, formations; then the rules
 * they rest on (slot spiral, crew fit, formation slots). The commander stands at (0.5, 64, -8.5) facing south, so the view's
 * crosshair looks at the ground near (0.5, 64, -12.64).
 */
class RtsOrdersTest {
    /** Blocks a test placed, taken away after it. */
    static final List<BlockPos> PILLARS = new ArrayList<>();

    @BeforeAll
    static void boot(@TempDir Path dir) {
        RtsWorld.boot(dir, 40);
    }

    @AfterEach
    void clear() {
        if (RtsClient.active()) {
            RtsWorld.key(256, true);
            RtsWorld.key(256, false);
        }
        for (Entity e : AirWorld.level.getAllEntities()) if (!(e instanceof Player)) e.discard();
        for (BlockPos pos : PILLARS) AirWorld.level.removeBlock(pos, false);
        PILLARS.clear();
        RtsWorld.tick(3);
    }

    static ArmyEntity army(double x, double z) {
        ArmyEntity soldier = AirWorld.spawn(ModEntities.ARMY.get(), x, 64, z);
        soldier.setCommander(AirWorld.player);
        return soldier;
    }

    static VehicleEntity tank(double x, double z) {
        return AirWorld.spawn(com.atsuishio.superbwarfare.init.ModEntities.T_90A.get(), x, 64, z);
    }

    /** Enters the view with a frame captured. */
    static RtsScreen enter() {
        RtsWorld.tick(2);
        RtsScreen screen = RtsWorld.enter();
        RtsWorld.tick(1);
        return screen;
    }

    static void assertNotice(int action, int count) {
        RtsNotice notice = RtsClient.currentNotice();
        assertEquals(action, notice.action());
        assertEquals(count, notice.count());
    }

    static double flat(Vec3 a, Vec3 b) {
        return Math.sqrt(a.subtract(b).horizontalDistanceSqr());
    }

    /**
     * With Ctrl held a left-click sends the selected squad and the crewed tank to the ground point under the mouse; the
     * squad marches to slots 2.4 apart (kept loaded by its march leases after the view closes) and the tank drives there.
     */
    @Test
    void moveOrder() {
        List<ArmyEntity> squad = List.of(army(-1.5, 4.5), army(0.5, 4.5), army(2.5, 4.5));
        VehicleEntity tank = tank(10.5, 4.5);
        ArmyEntity driver = army(12.5, 4.5);
        driver.setVehicleAuthorized(true);
        driver.setBoundVehicleUuid(tank.getUUID());
        driver.startRiding(tank);
        RtsScreen screen = enter();
        RtsWorld.select(screen, squad.get(0), squad.get(1), squad.get(2), tank);
        RtsWorld.key(341, true);
        screen.mouseClicked(screen.width * 0.3, screen.height * 0.5, 0);
        RtsWorld.key(341, false);

        // Three soldiers and the tank took the order; the notice carries the ground point clicked.
        assertNotice(RtsOrder.MOVE, 4);
        Vec3 target = RtsClient.currentNotice().point();
        assertEquals(64.02, target.y, 1e-6);
        assertTrue(driver.hasDriveTarget());
        List<Vec3> slots = squad.stream().map(s -> s.rtsMove().destination()).toList();
        assertTrue(slots.stream().anyMatch(slot -> flat(slot, target) < 1e-6));
        for (Vec3 a : slots) {
            assertEquals(64.0, a.y);
            for (Vec3 b : slots) if (a != b) assertTrue(flat(a, b) >= 2.4);
        }

        // Out of the view, the chunks round the marching squad stay leased until it stands on its slots.
        RtsWorld.key(256, true);
        RtsWorld.key(256, false);
        assertFalse(RtsSessions.active(AirWorld.player));
        RtsWorld.tick(5);
        AbstractSoldier first = squad.getFirst();
        assertTrue(first.rtsMove().isMarching());
        assertTrue(AirWorld.level.getChunkSource().ticketsAt(first.chunkPosition()).contains("myorderliness_rts"));
        RtsWorld.tickUntil(() -> squad.stream().noneMatch(s -> s.rtsMove().isMarching()), 300);
        for (AbstractSoldier s : squad) assertTrue(flat(s.position(), s.rtsMove().destination()) < 1);
        RtsWorld.tick(10);
        assertFalse(AirWorld.level.getChunkSource().ticketsAt(first.chunkPosition()).contains("myorderliness_rts"));

        RtsWorld.tickUntil(() -> !driver.hasDriveTarget(), 400);
        assertTrue(flat(tank.position(), Vec3.atBottomCenterOf(BlockPos.containing(target))) < 4.5);
    }

    /** A middle-click with the crosshair on a villager marks it hostile for the commander; the client outlines it. */
    @Test
    void designateNeutral() {
        Villager villager = AirWorld.spawn(EntityType.VILLAGER, 0.5, 64, -12.5);
        RtsScreen screen = enter();
        assertFalse(RtsClient.designated(RtsWorld.mc.level.getEntity(villager.getId())));
        screen.mouseClicked(screen.width / 2.0, screen.height / 2.0, 2);
        assertNotice(RtsOrder.DESIGNATE, 1);
        assertTrue(TemporaryHostility.isEnemy(AirWorld.player.getUUID(), villager));
        assertTrue(RtsClient.designated(RtsWorld.mc.level.getEntity(villager.getId())));
    }

    /**
     * The context menu's authorize seats the selected riflemen in the selected tank (the nearer one drives); once they
     * ride, only the tank stays selected, and deauthorize brings them out and shuts the tank down.
     */
    @Test
    void crewAndWithdraw() {
        VehicleEntity tank = tank(-10.5, 4.5);
        ArmyEntity near = army(-6.5, 4.5);
        ArmyEntity far = army(-2.5, 8.5);
        RtsScreen screen = enter();
        RtsWorld.select(screen, far, near, tank);
        RtsWorld.menu(screen, RtsOrder.AUTHORIZE);
        assertNotice(RtsOrder.AUTHORIZE, 2);
        RtsWorld.tickUntil(() -> near.isPassenger() && far.isPassenger(), 300);
        assertSame(near, tank.getNthEntity(0));
        assertEquals(1, tank.getSeatIndex(far));
        assertEquals(tank.getUUID(), far.getBoundVehicleUuid());
        assertTrue(far.isVehicleAuthorized());

        RtsWorld.tick(10);
        assertEquals(List.of(tank.getUUID()), RtsClient.SELECTION.orderedIds());
        RtsWorld.menu(screen, RtsOrder.DEAUTHORIZE);
        assertNotice(RtsOrder.DEAUTHORIZE, 2);
        for (ArmyEntity s : List.of(near, far)) {
            assertFalse(s.isPassenger());
            assertFalse(s.isVehicleAuthorized());
        }
        assertTrue(tank.getPersistentData().getBoolean("MyOrderlinessShutdown"));
    }

    /** Assemble lines the selected riflemen up on the formation slots at the crosshair; dismiss lets them go. */
    @Test
    void assembleAndDismiss() {
        List<ArmyEntity> squad = List.of(army(-2.5, 4.5), army(0.5, 4.5), army(3.5, 4.5));
        RtsScreen screen = enter();
        RtsWorld.select(screen, squad.toArray(Entity[]::new));
        RtsWorld.menu(screen, RtsOrder.ASSEMBLE);
        assertNotice(RtsOrder.ASSEMBLE, 3);
        // The commander faces south, so the square faces north, back at him; it spreads east (its right) and south (its back).
        BlockPos anchor = BlockPos.containing(RtsClient.currentNotice().point());
        RtsWorld.tickUntil(() -> squad.stream().noneMatch(s -> s.rtsMove().isMarching()), 300);
        RtsWorld.tick(20);
        List<Vec3> expected = List.of(Vec3.atBottomCenterOf(anchor), Vec3.atBottomCenterOf(anchor.offset(2, 0, 2)),
                Vec3.atBottomCenterOf(anchor.offset(2, 0, 0)));
        for (ArmyEntity s : squad) {
            assertTrue(s.isInFormation());
            assertEquals(Direction.NORTH, s.getFormationDirection());
            assertTrue(flat(s.position(), expected.get(s.getFormationIndex())) < 1);
        }

        RtsWorld.menu(screen, RtsOrder.DISMISS);
        assertNotice(RtsOrder.DISMISS, 3);
        for (ArmyEntity s : squad) {
            assertFalse(s.isInFormation());
            assertNull(s.rtsMove().destination());
        }
    }

    static void pillar(int x, int z) {
        for (BlockPos pos : List.of(new BlockPos(x, 64, z), new BlockPos(x, 65, z))) {
            AirWorld.level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            PILLARS.add(pos);
        }
    }

    /**
     * Slot spiral: only the first kind met moves; the first soldier stands on the point, the others on open ground 2.4 or more
     * from each other and from a friendly soldier already standing there, never in a pillar.
     */
    @Test
    void slotSpiral() {
        enter();
        Vec3 target = new Vec3(0.5, 64.02, 20.5);
        ArmyEntity bystander = army(0.5, 17.5);
        pillar(3, 23);
        List<ArmyEntity> squad = new ArrayList<>();
        for (int i = 0; i < 10; i++) squad.add(army(-9.5 + 2 * i, 4.5));
        AirForceEntity pilot = AirWorld.spawn(ModEntities.AIR_FORCE.get(), 0.5, 64, 2.5);
        pilot.setCommander(AirWorld.player);
        List<UUID> ids = new ArrayList<>(squad.stream().map(Entity::getUUID).toList());
        ids.add(1, pilot.getUUID());
        ids.add(squad.getFirst().getUUID());
        assertEquals(10, RtsOrders.move(AirWorld.player, ids, target));
        assertNull(pilot.rtsMove().destination());
        assertEquals(new Vec3(0.5, 64, 20.5), squad.getFirst().rtsMove().destination());
        List<Vec3> slots = new ArrayList<>(squad.stream().map(s -> s.rtsMove().destination()).toList());
        for (Vec3 a : slots) {
            assertEquals(64.0, a.y);
            assertFalse(BlockPos.containing(a).equals(new BlockPos(3, 64, 23)));
            assertTrue(flat(a, bystander.position()) >= 2.4);
            for (Vec3 b : slots) if (a != b) assertTrue(flat(a, b) >= 2.4);
        }
    }

    /**
     * Crew fit: drivers first (the nearest fitting soldier), then passengers to the least-loaded crewed vehicle; riflemen in
     * tanks, the airman in the helicopter, a rocket soldier in the ghast's one seat and none beyond it. A seated soldier boards
     * from within 2.5 blocks of the hull.
     */
    @Test
    void crewFit() {
        enter();
        VehicleEntity tankA = tank(-10.5, 20.5);
        VehicleEntity tankB = tank(10.5, 20.5);
        VehicleEntity heli = AirWorld.spawn(com.atsuishio.superbwarfare.init.ModEntities.AH_6.get(), 0.5, 64, 34.5);
        VehicleEntity ghast = AirWorld.spawn(com.atsuishio.superbwarfare.init.ModEntities.HAPPIEST_GHAST.get(), 0.5, 64, 8.5);
        // a1 stands 2.3 from tank A's hull, a2 2.7.
        ArmyEntity a1 = army(-5.9, 20.5), a2 = army(-5.5, 22.5), a3 = army(-4.5, 19.5), a4 = army(-3.5, 22.5);
        AirForceEntity airman = AirWorld.spawn(ModEntities.AIR_FORCE.get(), -1.5, 64, 20.5);
        RocketEntity r1 = AirWorld.spawn(ModEntities.ROCKET.get(), 3.5, 64, 14.5), r2 = AirWorld.spawn(ModEntities.ROCKET.get(), 5.5, 64, 14.5);
        for (AbstractSoldier s : List.of(airman, r1, r2)) s.setCommander(AirWorld.player);
        List<Entity> picked = List.of(tankA, tankB, heli, ghast, a4, a3, a2, a1, airman, r2, r1);
        assertEquals(6, RtsCrew.authorize(AirWorld.player, picked.stream().map(Entity::getUUID).toList()));
        Object[][] seats = {{a1, tankA, 0}, {a2, tankA, 1}, {a4, tankB, 0}, {a3, tankB, 1}, {airman, heli, 0}, {r1, ghast, 0}};
        for (Object[] seat : seats) {
            AbstractSoldier s = (AbstractSoldier) seat[0];
            assertEquals(((Entity) seat[1]).getUUID(), s.rtsBoarding().vehicleId());
            assertEquals(seat[2], s.rtsBoarding().seat());
        }
        assertFalse(r2.rtsBoarding().pending());
        assertFalse(r2.isVehicleAuthorized());
        AirWorld.tick(1);
        assertSame(tankA, a1.getVehicle());
        assertFalse(a2.isPassenger());
    }

    /**
     * Formation slots: a square two blocks a cell spreading behind the facing and to its right; assemble takes the first kind
     * only, and a slot without footing cancels the whole order.
     */
    @Test
    void formationSlots() {
        BlockPos anchor = new BlockPos(5, 64, 5);
        Set<BlockPos> square = new HashSet<>();
        for (int i = 0; i < 9; i++) square.add(FormationUtils.computePosition(anchor, i, Direction.EAST));
        Set<BlockPos> expected = new HashSet<>();
        // Facing east, the right is south and the back is west.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) expected.add(anchor.offset(-2 * r, 0, 2 * c));
        assertEquals(expected, square);
        assertEquals(anchor, FormationUtils.computePosition(anchor, 0, Direction.EAST));

        enter();
        ArmyEntity first = army(-2.5, 4.5), second = army(0.5, 4.5);
        AirForceEntity airman = AirWorld.spawn(ModEntities.AIR_FORCE.get(), 3.5, 64, 4.5);
        airman.setCommander(AirWorld.player);
        List<UUID> ids = List.of(first.getUUID(), airman.getUUID(), second.getUUID());
        assertEquals(2, RtsFormation.assemble(AirWorld.player, ids, new Vec3(0.5, 64.02, 20.5)));
        assertFalse(airman.isInFormation());
        assertEquals(new Vec3(2.5, 64, 22.5), second.rtsMove().destination());
        // The commander faces south: the square faces north, so slot 1 lies south-east of the anchor; a pillar there refuses it all.
        pillar(-8, 22);
        assertEquals(0, RtsFormation.assemble(AirWorld.player, ids, new Vec3(-9.5, 64.02, 20.5)));
        assertEquals(new BlockPos(0, 64, 20), first.getFormationAnchor());
        assertEquals(new Vec3(2.5, 64, 22.5), second.rtsMove().destination());
    }
}
