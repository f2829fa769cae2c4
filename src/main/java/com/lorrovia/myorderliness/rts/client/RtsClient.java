/*
 * Runs the client side of the RTS view: it asks the server to enter, builds a free camera and
 * screen when the server confirms, and tears everything down on exit. State sits in static fields;
 * wanted marks an outstanding request and a non-null camera marks the view as active. Each
 * RtsState rebuilds the unit, eligibility and enemy tables and trims the selection. While active,
 * tick events pin the player's body at the anchor and send view and keep-alive packets, frame
 * events move the camera and manage the mouse, and any change of player, level, screen or position
 * ends the view.
 */
package com.lorrovia.myorderliness.rts.client;

import com.lorrovia.myorderliness.rts.RtsNotice;
import com.lorrovia.myorderliness.rts.RtsRequest;
import com.lorrovia.myorderliness.rts.RtsSelection;
import com.lorrovia.myorderliness.rts.RtsState;
import com.lorrovia.myorderliness.rts.RtsView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class RtsClient {
    /**
     * Set when a start request is sent and cleared by exit(); a confirmation arriving without it
     * is declined.
     */
    private static boolean wanted;
    private static LocalPlayer body;
    private static Vec3 anchor;
    private static boolean gravity;
    private static CameraType previousPerspective;
    private static RtsCamera camera;
    private static RtsScreen screen;
    private static int heartbeat;
    /**
     * Ticks spent waiting for the server's answer.
     */
    private static int pendingTicks;
    /**
     * nanoTime of the last handled frame, 0 when the next frame should move nothing.
     */
    private static long lastFrame;
    /**
     * Network entity id to UUID, so eligible() rejects an id that now belongs to a different
     * entity.
     */
    private static final Map<Integer, UUID> ELIGIBLE = new HashMap<>();
    private static final Map<UUID, RtsState.Unit> UNITS = new HashMap<>();
    private static final Set<UUID> ENEMIES = new HashSet<>();
    private static RtsNotice lastNotice;
    private static long noticeUntil;
    public static final RtsSelection SELECTION = new RtsSelection();

    public static boolean active() {
        return camera != null;
    }

    public static Entity camera() {
        return camera;
    }

    public static Vec3 anchor() {
        return anchor;
    }

    public static boolean eligible(Entity entity) {
        return entity.getUUID().equals(ELIGIBLE.get(entity.getId()));
    }

    public static RtsState.Unit unit(UUID id) {
        return UNITS.get(id);
    }

    public static boolean designated(Entity entity) {
        return ENEMIES.contains(entity.getUUID());
    }

    public static RtsNotice currentNotice() {
        return System.nanoTime() < noticeUntil ? lastNotice : null;
    }

    /** Keeps a notice current for five seconds while the RTS view is active. */
    public static void notice(RtsNotice notice) {
        if (!active()) return;
        lastNotice = notice;
        noticeUntil = System.nanoTime() + 5_000_000_000L;
    }

    public static void enter() {
        var mc = Minecraft.getInstance();
        // Ignores repeats while a request is outstanding, and does nothing without a player or
        // while any screen is open.
        if (wanted || mc.player == null || mc.screen != null) return;

        wanted = true;
        pendingTicks = 0;
        PacketDistributor.sendToServer(new RtsRequest(true));
    }

    public static void accept(RtsState state) {
        var mc = Minecraft.getInstance();
        if (!state.active()) {
            // True only when a request was out but the view never opened, which is shown to the
            // player as a refusal.
            var denied = wanted && !active();
            exit(false);
            if (denied && mc.player != null) {
                mc.player.displayClientMessage(Component.translatable("rts.myorderliness.denied"), true);
            }
            return;
        }

        // An active state the client did not ask for, or cannot use, is answered with a stop
        // request.
        if (!wanted || mc.player == null || mc.level == null) {
            if (mc.getConnection() != null) {
                PacketDistributor.sendToServer(new RtsRequest(false));
            }
            return;
        }
        if (!active()) {
            // A screen opened meanwhile or a dead player aborts entry and tells the server.
            if (mc.screen != null || !mc.player.isAlive()) {
                exit(true);
                return;
            }

            body = mc.player;
            anchor = state.position();
            gravity = body.isNoGravity();
            body.setPos(anchor);
            body.setYRot(state.yaw());
            body.setXRot(state.pitch());

            previousPerspective = mc.options.getCameraType();
            camera = new RtsCamera(mc.level);
            var yaw = body.getYRot();
            // Puts the camera 18 blocks behind the anchor along the body's yaw with its eyes 24
            // blocks above, pitched 60 degrees down; at yaw 0 the offset is 18 blocks toward
            // negative Z.
            var back = Vec3.directionFromRotation(0, yaw).scale(-18.0);
            camera.setPos(anchor.add(back).add(0.0, 24.0F - camera.getEyeHeight(), 0.0));
            camera.setYRot(yaw);
            camera.setXRot(60.0F);
            camera.setOldPosAndRot();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.setCameraEntity(camera);
            SELECTION.clear();
            heartbeat = 0;
            lastFrame = 0L;
            screen = new RtsScreen();
            // The screen must be current before captureMouse(), which checks for it.
            mc.setScreen(screen);
            screen.syncControlKey();
            captureMouse();
            freezeBody();
        }

        // Tables are rebuilt on every state, so units absent from the latest state vanish before
        // prune() trims the selection.
        ELIGIBLE.clear();
        UNITS.clear();
        for (var unit : state.units()) {
            ELIGIBLE.put(unit.id(), unit.uuid());
            UNITS.put(unit.uuid(), unit);
        }
        ENEMIES.clear();
        ENEMIES.addAll(state.enemies());
        prune();
    }

    public static void exit(boolean notify) {
        var mc = Minecraft.getInstance();
        wanted = false;
        if (active()) {
            releaseMouse();
        }
        var old = screen;
        // Queued altitude changes are sent only when the server is told of the exit and a
        // connection exists; otherwise they are dropped.
        if (old != null && notify && mc.getConnection() != null) {
            old.flushAltitude();
        }
        screen = null;
        if (body != null) {
            body.setNoGravity(gravity);
            body.setDeltaMovement(Vec3.ZERO);
            // The camera returns to the body only if it is still the local player.
            if (mc.player == body) {
                mc.setCameraEntity(body);
            }
        }
        if (previousPerspective != null) {
            mc.options.setCameraType(previousPerspective);
        }
        body = null;
        camera = null;
        previousPerspective = null;
        anchor = null;
        lastFrame = 0L;
        ELIGIBLE.clear();
        UNITS.clear();
        ENEMIES.clear();
        lastNotice = null;
        SELECTION.clear();
        KeyMapping.releaseAll();
        // Closes the screen only if it is still the RTS screen, leaving any other screen open.
        if (old != null && mc.screen == old) {
            mc.setScreen(null);
        }
        if (notify && mc.getConnection() != null) {
            PacketDistributor.sendToServer(new RtsRequest(false));
        }
    }

    private static void prune() {
        var mc = Minecraft.getInstance();
        Set<UUID> valid = new HashSet<>();
        if (mc.level != null) {
            for (var entry : ELIGIBLE.entrySet()) {
                var entity = mc.level.getEntity(entry.getKey());
                // A unit stays selectable unless its entity is loaded, matches its id and is dead;
                // with no level, nothing is valid and the selection is emptied.
                if (entity == null || !eligible(entity) || entity.isAlive()) {
                    valid.add(entry.getValue());
                }
            }
        }
        SELECTION.retain(valid);
    }

    /**
     * Pins the body at the anchor with no gravity, motion, fall distance or movement input; it
     * runs both before and after each client tick.
     */
    private static void freezeBody() {
        if (body == null) return;
        body.setNoGravity(true);
        body.setPos(anchor);
        body.setDeltaMovement(Vec3.ZERO);
        body.fallDistance = 0.0F;
        body.input.forwardImpulse = 0.0F;
        body.input.leftImpulse = 0.0F;
        body.input.shiftKeyDown = false;
        body.input.jumping = false;
        body.setSprinting(false);
        body.setShiftKeyDown(false);
    }

    public static void fly(double forward, double right, double vertical, double seconds) {
        if (camera == null || seconds <= 0.0) return;
        if (screen != null && screen.isSelectionMode()) return;

        var yaw = Math.toRadians(camera.getYRot());
        // At yaw 0 forward maps to +Z and right to -X.
        var direction = new Vec3(
                -Math.sin(yaw) * forward - Math.cos(yaw) * right,
                vertical,
                Math.cos(yaw) * forward - Math.sin(yaw) * right);
        // Only vectors longer than one are normalized, so diagonal input is no faster than one key
        // while partial input stays partial.
        if (direction.lengthSqr() > 1.0) {
            direction = direction.normalize();
        }
        var scroll = screen == null ? 1.0 : screen.flightSpeed();
        // 24 blocks per second times the screen's factor, with the step capped at 0.1 s: at 50 ms
        // and factor 1 that is 1.2 blocks.
        moveCamera(direction.scale(24.0 * scroll * Math.min(0.1, seconds)));
    }

    public static void moveCamera(Vec3 delta) {
        if (camera == null) return;
        var mc = Minecraft.getInstance();
        var next = camera.position().add(delta);
        next = new Vec3(next.x,
                Mth.clamp(next.y, mc.level.getMinBuildHeight() + 2, mc.level.getMaxBuildHeight() + 128),
                next.z);
        // Shifting by 4 gives chunk coordinates and floors negatives, so x = -1 lands in chunk -1.
        var chunkX = Mth.floor(next.x) >> 4;
        var chunkZ = Mth.floor(next.z) >> 4;
        // A step leaving the world border or entering an unloaded chunk is dropped whole rather
        // than shortened.
        if (!mc.level.getWorldBorder().isWithinBounds(BlockPos.containing(next))
                || !mc.level.hasChunk(chunkX, chunkZ)) return;
        camera.setPos(next);
        camera.setOldPosAndRot();
    }

    public static void turnCamera(double yaw, double pitch) {
        if (camera == null || screen == null) return;
        // Syncs the control key first so selection mode is current before deciding whether to
        // turn.
        screen.syncControlKey();
        if (screen.isSelectionMode()) return;
        camera.turn(yaw, pitch);
        camera.setOldPosAndRot();
    }

    public static void captureMouse() {
        var mc = Minecraft.getInstance();
        if (active() && mc.screen == screen
                && mc.getOverlay() == null
                && !screen.isSelectionMode()) {
            ((RtsMouseAccess) mc.mouseHandler).myorderliness$captureRtsMouse();
        }
    }

    public static void releaseMouse() {
        var mouse = Minecraft.getInstance().mouseHandler;
        mouse.releaseMouse();
        ((RtsMouseAccess) mouse).myorderliness$clearRtsMotion();
    }

    @SubscribeEvent
    public static void pre(ClientTickEvent.Pre event) {
        if (active()) {
            // 16 is 4 squared: a body more than four blocks from the anchor ends the view.
            if (body.position().distanceToSqr(anchor) > 16.0) {
                exit(true);
                return;
            }
            freezeBody();
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        while (RtsKeys.TOGGLE.consumeClick()) {
            if (mc.screen == null) {
                enter();
            }
        }
        if (!active()) {
            // After more than 100 ticks without confirmation the request is dropped and the server
            // told.
            if (wanted && ++pendingTicks > 100) {
                exit(true);
            }
            return;
        }
        if (mc.player != body || mc.level != camera.level() || !body.isAlive() || mc.screen != screen
                || body.position().distanceToSqr(anchor) > 16.0) {
            exit(true);
            return;
        }

        freezeBody();
        prune();
        // Camera position and selected ids go out every fourth tick, and a repeated start request
        // every twentieth.
        if (++heartbeat % 4 == 0) {
            PacketDistributor.sendToServer(new RtsView(
                    camera.position(), SELECTION.orderedIds()));
        }
        if (heartbeat % 20 == 0) {
            PacketDistributor.sendToServer(new RtsRequest(true));
        }
    }

    @SubscribeEvent
    public static void animate(RenderFrameEvent.Pre event) {
        if (!active()) return;

        var mc = Minecraft.getInstance();
        var now = System.nanoTime();
        // Frame time is capped at 0.1 s, and the first frame after a reset moves nothing.
        var seconds = lastFrame == 0 ? 0.0 : Math.min(0.1, (now - lastFrame) / 1_000_000_000.0);
        lastFrame = now;
        // Lost focus, an overlay or another screen cancels box selection and flight input and
        // frees the mouse; resetting lastFrame keeps the return from producing one long step.
        if (!mc.isWindowActive() || mc.getOverlay() != null || mc.screen != screen) {
            screen.cancelBox();
            screen.clearFlightInput();
            releaseMouse();
            lastFrame = 0L;
            return;
        }
        screen.syncControlKey();
        if (!screen.isSelectionMode()) {
            captureMouse();
            screen.moveCamera(seconds);
        }
    }

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        if (!active() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        screen.capture(event);
    }

    @SubscribeEvent
    public static void gui(RenderGuiEvent.Pre event) {
        // Hides the normal in-game HUD while the view is active.
        if (active()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hands(RenderHandEvent event) {
        if (active()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out ends the view without sending a stop request.
        exit(false);
    }
}
