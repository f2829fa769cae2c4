package com.lorrovia.myorderliness.rts;

import com.lorrovia.myorderliness.AirWorld;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.api.team.TeamOnboarding;
import com.lorrovia.myorderliness.rts.client.RtsClient;
import com.lorrovia.myorderliness.rts.client.RtsScreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

/** The commander of AirWorld on the client with a connection: client frames after each server tick, keys, the RTS view entered by its key. */
public final class RtsWorld {
    public static final Minecraft mc = Minecraft.getInstance();

    private RtsWorld() {
    }

    public static void boot(Path dir, int floor) {
        AirWorld.boot(dir, floor);
        mc.setConnection(new ClientPacketListener());
        // The commander leads a team, which ends the onboarding that refuses the view.
        TeamManager.createTeam(AirWorld.player, "Blue");
        TeamOnboarding.begin(AirWorld.player);
        mc.setScreen(null);
    }

    /** Server ticks, each followed by a client frame with its tick (client tick, screen tick, render with the RTS capture). */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            AirWorld.server.tick();
            mc.runTick(true);
        }
    }

    /** 341 is left Control, 96 the grave accent. */
    public static void key(int key, boolean down) {
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, down ? 1 : 0, down ? modifiers() : 0);
    }

    private static int modifiers() {
        return net.minecraft.client.gui.screens.Screen.hasControlDown() ? 2 : 0;
    }

    /** Ctrl+` pressed and released in game, then frames until the view opens. */
    public static RtsScreen enter() {
        key(341, true);
        key(96, true);
        key(96, false);
        key(341, false);
        tick(2);
        return (RtsScreen) mc.screen;
    }

    /** Where the entity stands on the RTS screen as last captured: its screen box's centre. */
    public static double[] onScreen(RtsScreen screen, Entity entity) {
        for (RtsScreen.Visible v : screen.visibleUnits())
            if (v.entity().getUUID().equals(entity.getUUID())) return new double[] {(v.left() + v.right()) / 2, (v.top() + v.bottom()) / 2};
        for (RtsScreen.Visible v : screen.visibleNeutrals())
            if (v.entity().getUUID().equals(entity.getUUID())) return new double[] {(v.left() + v.right()) / 2, (v.top() + v.bottom()) / 2};
        throw new AssertionError("not on screen: " + entity);
    }

    /** Whether the RTS view is open on both sides. */
    public static boolean active() {
        return RtsClient.active() && RtsSessions.active(AirWorld.player);
    }

    /** Holding Ctrl, a right-drag box round the entities' places on screen. */
    public static void select(RtsScreen screen, Entity... entities) {
        double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        for (Entity e : entities) {
            double[] at = onScreen(screen, e);
            left = Math.min(left, at[0]);
            top = Math.min(top, at[1]);
            right = Math.max(right, at[0]);
            bottom = Math.max(bottom, at[1]);
        }
        key(341, true);
        screen.mouseClicked(left - 4, top - 4, 1);
        screen.mouseDragged(right + 4, bottom + 4, 1, right - left + 8, bottom - top + 8);
        screen.mouseReleased(right + 4, bottom + 4, 1);
        key(341, false);
        assertEquals(entities.length, RtsClient.SELECTION.size());
    }

    /** A right-click at the crosshair opens the context menu; a left-click on the action's row picks it. */
    public static void menu(RtsScreen screen, int action) {
        screen.mouseClicked(screen.width / 2.0, screen.height / 2.0, 1);
        assertTrue(screen.vehicleMenuOpen());
        int[] row = screen.contextActionBounds(action);
        screen.mouseClicked(row[0] + 10, row[1] + row[3] / 2.0, 0);
        assertFalse(screen.vehicleMenuOpen());
    }

    /** Frames and server ticks (the view's heartbeat goes on) until done, failing after max ticks. */
    public static void tickUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) tick(1);
        assertTrue(done.getAsBoolean());
    }
}
