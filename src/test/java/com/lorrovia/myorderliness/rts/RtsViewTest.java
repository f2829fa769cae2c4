package com.lorrovia.myorderliness.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.lorrovia.myorderliness.AirWorld;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.screen.Ah6PermitScreen;
import com.lorrovia.myorderliness.common.client.screen.team.ScreenReader;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.rts.client.RtsClient;
import com.lorrovia.myorderliness.rts.client.RtsScreen;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Entering and leaving the RTS view, the camera and chunk streaming, selection, driven as the player drives them. */
class RtsViewTest {
    @BeforeAll
    static void boot(@TempDir Path dir) {
        RtsWorld.boot(dir, 40);
    }

    /** Ctrl+` opens the view; a right-drag box over a soldier selects it. */
    @Test
    void enterAndSelect() {
        AirForceEntity soldier = AirWorld.spawn(ModEntities.AIR_FORCE.get(), 0.5, 64, 4.5);
        soldier.setCommander(AirWorld.player);
        RtsWorld.tick(2);
        RtsScreen screen = RtsWorld.enter();
        assertTrue(RtsWorld.active());
        RtsWorld.tick(1);
        ScreenReader shown = ScreenReader.read();
        assertTrue(shown.shows("RTS Command") && shown.shows("Select units and give orders") && shown.shows("Ctrl+`: exit"));
        RtsWorld.select(screen, soldier);
        assertTrue(RtsClient.SELECTION.contains(soldier.getUUID()));
        RtsWorld.key(256, true);
        RtsWorld.key(256, false);
        RtsWorld.tick(1);
        assertFalse(RtsWorld.active());
        assertEquals(null, RtsWorld.mc.screen);
    }

    /**
     * Refused while riding (the client says so); granted after a permit's crew screen, opened by a right-click on the
     * ground, is closed with Esc; the camera stands 18 back and 24 up at pitch 60; Esc restores the body; a body moved over 4
     * blocks or a client silent over 100 ticks ends the view.
     */
    @Test
    void enterRefusedAndEnded() {
        ServerPlayer player = AirWorld.player;
        VehicleEntity car = AirWorld.spawn(com.atsuishio.superbwarfare.init.ModEntities.TYPE_63.get(), 0.5, 64, -8.5);
        player.startRiding(car);
        RtsWorld.tick(1);
        assertEquals(null, RtsWorld.enter());
        assertEquals("rts.myorderliness.denied", ((TranslatableContents) RtsWorld.mc.player.shownMessages.getLast().getContents()).getKey());
        player.stopRiding();
        car.discard();
        player.moveTo(0.5, 64, -8.5, 0, 0);
        VehicleEntity heli = AirWorld.spawn(com.atsuishio.superbwarfare.init.ModEntities.AH_6.get(), 6.5, 64, -8.5);
        AirForceEntity pilot = AirWorld.crew(heli, player);
        AirWorld.hold(ModItems.AH6_PERMIT.get());
        AirWorld.useOn(pilot, true);
        RtsWorld.tick(1);
        RtsWorld.mc.hitResult = new BlockHitResult(new Vec3(0.5, 64, -6.5), Direction.UP, new BlockPos(0, 63, -7), false);
        RtsWorld.mc.startUseItem();
        assertInstanceOf(Ah6PermitScreen.class, RtsWorld.mc.screen);
        RtsWorld.key(256, true);
        RtsWorld.key(256, false);
        heli.discard();
        pilot.discard();

        RtsWorld.enter();
        Entity camera = RtsClient.camera();
        assertEquals(0, camera.getEyePosition().distanceTo(new Vec3(0.5, 88, -26.5)), 1e-4);
        assertEquals(60, camera.getXRot());
        assertTrue(player.isNoGravity());
        RtsWorld.key(256, true);
        RtsWorld.key(256, false);
        assertFalse(RtsWorld.active() || player.isNoGravity());
        assertEquals(RtsWorld.mc.player, RtsWorld.mc.getCameraEntity());

        RtsWorld.enter();
        player.setPos(5.5, 64, -8.5);
        RtsWorld.tick(1);
        assertFalse(RtsClient.active() || RtsSessions.active(player));
        player.setPos(0.5, 64, -8.5);

        RtsWorld.enter();
        // The request came in the first of enter's two ticks: 100 ticks after it the view holds, the next one ends it.
        for (int i = 0; i < 99; i++) AirWorld.server.tick();
        assertTrue(RtsWorld.active());
        AirWorld.server.tick();
        assertFalse(RtsClient.active() || RtsSessions.active(player));
    }

    /**
     * W flies the camera 2.4 blocks a 0.1 s frame, three times that after a double tap, up to the last chunk the server
     * sent; the RtsView of the next ticks leases chunks round the view and moves the sent chunks on; Shift stops two above
     * the bottom of the world; leaving releases the lease.
     */
    @Test
    void flyAndStream() throws InterruptedException {
        RtsWorld.enter();
        Entity camera = RtsClient.camera();
        double z = camera.getZ();
        RtsWorld.key(87, true);
        frames(1);
        assertEquals(z + 2.4, camera.getZ(), 1e-6);
        RtsWorld.key(87, false);
        RtsWorld.key(87, true);
        frames(1);
        assertEquals(z + 2.4 + 7.2, camera.getZ(), 1e-6);
        frames(10);
        int edge = camera.getBlockZ() >> 4;
        assertTrue(RtsWorld.mc.level.hasChunk(0, edge));
        assertFalse(RtsWorld.mc.level.hasChunk(0, (int) Math.floor(camera.getZ() + 7.2) >> 4));
        RtsWorld.key(87, false);

        RtsWorld.tick(4);
        ChunkPos view = camera.chunkPosition();
        ServerChunkCache chunks = AirWorld.level.getChunkSource();
        assertTrue(chunks.ticketsAt(view).contains("myorderliness_rts"));
        RtsWorld.key(87, true);
        frames(3);
        assertTrue(camera.getBlockZ() >> 4 > edge);
        RtsWorld.key(87, false);

        RtsWorld.key(340, true);
        RtsWorld.key(340, false);
        RtsWorld.key(340, true);
        frames(22);
        assertEquals(-62, camera.getY(), 1e-6);
        RtsWorld.key(340, false);

        // The grabbed mouse turns the camera, not the frozen body; with Ctrl held (selection mode) it turns nothing.
        float yaw = camera.getYRot(), pitch = camera.getXRot(), bodyYaw = RtsWorld.mc.player.getYRot();
        look(100, -40);
        assertEquals(yaw + 15, camera.getYRot(), 1e-4);
        assertEquals(pitch - 6, camera.getXRot(), 1e-4);
        assertEquals(bodyYaw, RtsWorld.mc.player.getYRot());
        RtsWorld.key(341, true);
        look(100, 0);
        RtsWorld.key(341, false);
        assertEquals(yaw + 15, camera.getYRot(), 1e-4);
        RtsWorld.key(256, true);
        RtsWorld.key(256, false);
        assertFalse(chunks.ticketsAt(view).contains("myorderliness_rts"));
        look(100, 0);
        assertEquals(bodyYaw + 15, RtsWorld.mc.player.getYRot(), 1e-4);
    }

    private static double cursorX, cursorY;

    /** The cursor moved by (dx, dy) through the window's callback, then a frame. */
    private static void look(double dx, double dy) {
        cursorX += dx;
        cursorY += dy;
        RtsWorld.mc.mouseHandler.onMove(RtsWorld.mc.getWindow().getWindow(), cursorX, cursorY);
        RtsWorld.mc.runTick(false);
    }

    /** Client frames without ticks, each 0.1 s of real time after the last (the camera flies on real frame time). */
    private static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Thread.sleep(101);
            RtsWorld.mc.runTick(false);
        }
    }

    /**
     * A right-drag box over two army soldiers, a recruit and a vehicle keeps the army soldiers and the vehicle; a click
     * on a selected soldier drops it and a second click brings it back; a click on the recruit puts it in their place. The
     * frames between render the HUD with the box being dragged and the selection outlined.
     */
    @Test
    void boxAndToggle() {
        List<AbstractSoldier> army = List.of(soldier(-3.5), soldier(-1.5));
        AbstractSoldier recruit = AirWorld.spawn(ModEntities.RECRUIT.get(), 2.5, 64, -6.5);
        recruit.setCommander(AirWorld.player);
        VehicleEntity car = AirWorld.spawn(com.atsuishio.superbwarfare.init.ModEntities.TYPE_63.get(), 6.5, 64, -4.5);
        RtsWorld.tick(2);
        RtsScreen screen = RtsWorld.enter();
        RtsWorld.tick(1);
        RtsWorld.key(341, true);
        List<RtsScreen.Visible> mine = screen.visibleUnits().stream().filter(v -> v.entity().getId() == car.getId()
                || v.entity().getId() == recruit.getId() || army.stream().anyMatch(s -> s.getId() == v.entity().getId())).toList();
        assertEquals(4, mine.size());
        double left = mine.stream().mapToDouble(RtsScreen.Visible::left).min().orElseThrow() - 2;
        double top = mine.stream().mapToDouble(RtsScreen.Visible::top).min().orElseThrow() - 2;
        double right = mine.stream().mapToDouble(RtsScreen.Visible::right).max().orElseThrow() + 2;
        double bottom = mine.stream().mapToDouble(RtsScreen.Visible::bottom).max().orElseThrow() + 2;
        screen.mouseClicked(left, top, 1);
        screen.mouseDragged(right, bottom, 1, right - left, bottom - top);
        RtsWorld.tick(1);
        screen.mouseReleased(right, bottom, 1);
        RtsWorld.tick(1);
        assertEquals(Set.of(army.get(0).getUUID(), army.get(1).getUUID(), car.getUUID()), RtsClient.SELECTION.ids());

        click(screen, army.get(0));
        assertEquals(Set.of(army.get(1).getUUID(), car.getUUID()), RtsClient.SELECTION.ids());
        click(screen, army.get(0));
        assertEquals(3, RtsClient.SELECTION.size());
        click(screen, recruit);
        assertEquals(Set.of(recruit.getUUID(), car.getUUID()), RtsClient.SELECTION.ids());
        RtsWorld.key(341, false);
        RtsWorld.key(256, true);
        RtsWorld.key(256, false);
        for (Entity e : List.of(army.get(0), army.get(1), recruit, car)) e.discard();
    }

    private static AbstractSoldier soldier(double x) {
        AbstractSoldier soldier = AirWorld.spawn(ModEntities.ARMY.get(), x, 64, -6.5);
        soldier.setCommander(AirWorld.player);
        return soldier;
    }

    /** A right click in selection mode (press and release in place) on the entity as last captured. */
    private static void click(RtsScreen screen, Entity entity) {
        double[] at = RtsWorld.onScreen(screen, entity);
        screen.mouseClicked(at[0], at[1], 1);
        screen.mouseReleased(at[0], at[1], 1);
        RtsWorld.tick(1);
    }

    /**
     * The selection rules: per category the kind with most hits wins (a tie to the first seen); a plain select replaces only
     * the categories it hits, an additive one keeps the kind chosen; a toggle of another kind replaces its category, of the
     * same kind adds; missing everything clears only when not additive.
     */
    @Test
    void selectionRules() {
        UUID a1 = UUID.randomUUID(), a2 = UUID.randomUUID(), r1 = UUID.randomUUID(), r2 = UUID.randomUUID(), tank = UUID.randomUUID(),
                car = UUID.randomUUID(), truck = UUID.randomUUID();
        RtsSelection s = new RtsSelection();
        s.select(List.of(new RtsSelection.Hit(a1, "soldier:ARMY"), new RtsSelection.Hit(r1, "soldier:RECRUIT"),
                new RtsSelection.Hit(r2, "soldier:RECRUIT"), new RtsSelection.Hit(tank, "vehicle:w:tank"),
                new RtsSelection.Hit(car, "vehicle:w:car")), false);
        assertEquals(Set.of(r1, r2, tank), s.ids());
        s.select(List.of(new RtsSelection.Hit(a1, "soldier:ARMY")), false);
        assertEquals(Set.of(a1, tank), s.ids());
        s.select(List.of(new RtsSelection.Hit(r1, "soldier:RECRUIT"), new RtsSelection.Hit(r2, "soldier:RECRUIT"),
                new RtsSelection.Hit(a2, "soldier:ARMY")), true);
        assertEquals(Set.of(a1, a2, tank), s.ids());
        s.toggle(new RtsSelection.Hit(a1, "soldier:ARMY"));
        s.toggle(new RtsSelection.Hit(car, "vehicle:w:car"));
        assertEquals(Set.of(a2, car), s.ids());
        s.toggle(new RtsSelection.Hit(truck, "vehicle:w:car"));
        s.select(List.of(), true);
        assertEquals(Set.of(a2, car, truck), s.ids());
        s.select(List.of(), false);
        assertEquals(0, s.size());
    }

    /**
     * The lease radii: the view distance plus one round the view chunk, 5 round each selected unit's chunk; a unit no longer
     * selected has its chunks released at the next view.
     */
    @Test
    void leaseRadii() {
        ServerPlayer player = AirWorld.player;
        AbstractSoldier soldier = soldier(35.5);
        RtsWorld.tick(1);
        RtsWorld.enter();
        ServerChunkCache chunks = AirWorld.level.getChunkSource();
        RtsSessions.updateView(player, new RtsView(new Vec3(-600, 70, 0), List.of(soldier.getUUID())));
        ChunkPos view = new ChunkPos(-38, 0), unit = soldier.chunkPosition();
        assertTrue(chunks.ticketsAt(new ChunkPos(view.x - 3, 3)).contains("myorderliness_rts"));
        assertFalse(chunks.ticketsAt(new ChunkPos(view.x - 4, 0)).contains("myorderliness_rts"));
        assertTrue(chunks.ticketsAt(new ChunkPos(unit.x + 5, unit.z - 5)).contains("myorderliness_rts"));
        assertFalse(chunks.ticketsAt(new ChunkPos(unit.x + 6, unit.z)).contains("myorderliness_rts"));
        for (int i = 0; i < 3; i++) AirWorld.server.tick();
        RtsSessions.updateView(player, new RtsView(new Vec3(-600, 70, 0), List.of()));
        assertFalse(chunks.ticketsAt(unit).contains("myorderliness_rts"));
        assertTrue(chunks.ticketsAt(view).contains("myorderliness_rts"));
        RtsWorld.key(256, true);
        RtsWorld.key(256, false);
        soldier.discard();
    }
}
