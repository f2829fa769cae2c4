/*
 * Boots a dedicated-server host, then uses Minecraft.getInstance() in the same process as the
 * client. It gives that client a level and runs the blast shaders' registration callbacks by hand,
 * so both tests start with the shaders loaded. nuclearSkyAndClouds feeds an aftermath packet and
 * then a blast packet to the client receivers. It reads back the sky and cloud colours, the sky
 * darkening and the active clouds shader. rtsViewAndMouse enters the RTS view for a team member
 * and checks the screen, mouse grab, gravity saving, camera and chunk tracking. It then leaves the
 * view and checks that mouse motion and the chunk view are dropped. The static server and client
 * are shared by both tests; the player and connection are set up only inside rtsViewAndMouse.
 */
package com.lorrovia.myorderliness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.api.team.TeamOnboarding;
import com.lorrovia.myorderliness.nuclear.client.effect.HydrogenAftermathClient;
import com.lorrovia.myorderliness.nuclear.client.effect.NuclearBlastClient;
import com.lorrovia.myorderliness.nuclear.client.effect.NuclearBlastShaders;
import com.lorrovia.myorderliness.nuclear.network.ClientboundHydrogenAftermathPacket;
import com.lorrovia.myorderliness.nuclear.network.ClientboundNuclearBlastPacket;
import com.lorrovia.myorderliness.rts.RtsSessions;
import com.lorrovia.myorderliness.rts.RtsView;
import com.lorrovia.myorderliness.rts.client.RtsClient;
import com.lorrovia.myorderliness.rts.client.RtsScreen;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client mixins (and the RTS view's server ones) change their targets in the stand-in host. */
class ClientMixinsTest {
    static MinecraftServer server;
    static Minecraft mc;

    /**
     * The single-player game, driven by hand: the loader runs as on a server, the client is Minecraft.getInstance() in
     * the same process.
     */
    @BeforeAll
    static void boot(@TempDir Path dir) throws IOException {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        mc = Minecraft.getInstance();
        // The tests read sky colour, cloud colour and darkening from this level, so it must be in
        // place before either test runs.
        mc.level = new ClientLevel(Level.OVERWORLD);
        // The blast shaders, from the mod's resources.
        List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaders = new ArrayList<>();
        // The event only collects each shader with its load callback into the list; nothing is
        // applied yet.
        NuclearBlastShaders.register(new RegisterShadersEvent(mc.getResourceManager(), shaders));
        // Running each callback with its shader does what the game would do after loading, so
        // NuclearBlastShaders holds its shader instances before the tests ask for them.
        shaders.forEach(entry -> entry.getValue().accept(entry.getKey()));
    }

    /** A hydrogen aftermath greys the sky, clouds and daylight; a blast above cloud height swaps the cloud shader. */
    @Test
    void nuclearSkyAndClouds() {
        HydrogenAftermathClient.receive(new ClientboundHydrogenAftermathPacket(Vec3.ZERO, 100, 1L, 200L, 0));
        // The distance between the expected and actual colour vectors is zero only when all three
        // components match, within 1e-9.
        assertEquals(0.0, new Vec3(0.035, 0.033, 0.030).distanceTo(mc.level.getSkyColor(Vec3.ZERO, 0)), 1e-9);
        assertEquals(0.0, new Vec3(0.085, 0.080, 0.075).distanceTo(mc.level.getCloudColor(0)), 1e-9);
        // A float tolerance of 1e-6 is used because getSkyDarken returns a float.
        assertEquals(0.08F, mc.level.getSkyDarken(0), 1e-6);

        NuclearBlastClient.receive(new ClientboundNuclearBlastPacket(new Vec3(0, 64, 0), 200, 7L, 100, false));
        // A fixed partial tick of 0, whether paused or not, keeps the render event deterministic.
        DeltaTracker delta = paused -> 0.0F;
        // The stage is AFTER_SKY with identity matrices; the checks below only look at which
        // clouds shader ends up installed.
        NuclearBlastShaders.prepareCloudClearing(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, new Matrix4f(), new Matrix4f(), delta,
                mc.gameRenderer.getMainCamera(), new Frustum(new Matrix4f(), new Matrix4f())));
        assertNotNull(NuclearBlastShaders.cloudShader());
        // assertSame checks identity: the game's clouds shader must be the very instance
        // NuclearBlastShaders holds, not just an equal one.
        assertSame(NuclearBlastShaders.cloudShader(), GameRenderer.getRendertypeCloudsShader());
    }

    /**
     * Reads a private double field of MouseHandler by reflection; when set is non-null it writes
     * that value first and returns it. For example, ("accumulatedDX", 5.0) returns 5.0, and
     * ("accumulatedDX", null) only reads.
     */
    private static double motion(MouseHandler mouse, String field, Double set) throws ReflectiveOperationException {
        var f = MouseHandler.class.getDeclaredField(field);
        f.setAccessible(true);
        if (set != null) f.setDouble(mouse, set);
        return f.getDouble(mouse);
    }

    /** Entering the RTS view grabs the mouse under RtsScreen, streams chunks around the camera, views from it, saves gravity; leaving drops mouse motion and the chunk view. */
    @Test
    void rtsViewAndMouse() throws ReflectiveOperationException {
        ServerPlayer player = TestHost.join(server, "Commander");
        TeamManager.createTeam(player, "Blue");
        TeamOnboarding.begin(player);
        // The client gets a LocalPlayer with the server player's profile and a connection before
        // RtsClient.enter is called. The assertion after enter checks both the client flag and the
        // server session.
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        mc.setConnection(new ClientPacketListener());

        RtsClient.enter();
        assertTrue(RtsClient.active() && RtsSessions.active(player));
        assertInstanceOf(RtsScreen.class, mc.screen);
        assertTrue(mc.mouseHandler.isMouseGrabbed());

        // Gravity is off on the live player, but the saved tag still has NoGravity false, so the
        // RTS view's change is not written to saves.
        assertTrue(player.isNoGravity());
        assertFalse(player.saveWithoutId(new CompoundTag()).getBoolean("NoGravity"));

        Camera camera = mc.gameRenderer.getMainCamera();
        // Setting up the camera with the RTS camera entity as its focus must put the view at that
        // entity's eye position.
        camera.setup(mc.level, RtsClient.camera(), true, false, 1.0F);
        assertEquals(RtsClient.camera().getEyePosition(), camera.getPosition());

        ChunkMap chunks = player.serverLevel().getChunkSource().chunkMap;
        // A view centred at x = z = 400 lies in chunk 400 / 16 = 25 on both axes, so chunk (25,
        // 25) becomes tracked and chunk (0, 0) is dropped.
        RtsSessions.updateView(player, new RtsView(new Vec3(400, 70, 400), List.of()));
        assertTrue(chunks.isChunkTracked(player, 25, 25));
        assertFalse(chunks.isChunkTracked(player, 0, 0));

        // Pending mouse motion of 5.0 is set before exiting, so the check after exit shows that
        // leaving the view clears it.
        motion(mc.mouseHandler, "accumulatedDX", 5.0);
        RtsClient.exit(true);
        assertFalse(RtsSessions.active(player));
        assertEquals(0.0, motion(mc.mouseHandler, "accumulatedDX", null));
        // After exit the tracked chunks swap back: (0, 0) returns and (25, 25) is no longer
        // tracked.
        assertTrue(chunks.isChunkTracked(player, 0, 0));
        assertFalse(chunks.isChunkTracked(player, 25, 25));
    }
}
