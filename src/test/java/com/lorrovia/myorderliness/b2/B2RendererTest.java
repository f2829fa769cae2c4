/*
 * One test boots a client-side world, makes the in-process client play as a viewer 41 blocks south
 * of a spawned B-2, and watches the b2_surface shader's running vertex counter. Over six frames
 * the server ticks only on even frames, and the client tick is passed true on just those frames.
 * Each frame's draw count is the counter difference, which must cover the required parts and be
 * whole triangles.
 */
package com.lorrovia.myorderliness.b2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.common.register.ModEntities;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ClientSetup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The B-2 on the client: its mesh parts drawn with the b2_surface shader each frame, the glass ones through the sorted glass pass. */
class B2RendererTest {
    /**
     * JUnit fills this static field before the test runs, and the world folder is created inside
     * it.
     */
    @TempDir
    static Path dir;
    static final Minecraft mc = Minecraft.getInstance();

    @Test
    void bomberIsDrawnPartByPartEveryFrame() {
        MinecraftServer server = SoldierWorld.boot(dir, 40, Dist.CLIENT);
        // The viewer at z -30.5 and the plane at z 10.5 keep the bomber 41 blocks in front of the
        // client.
        ServerPlayer viewer = SoldierWorld.join(server, "Viewer", 0.5, -30.5);
        TestHost.connect(viewer);
        B2BomberEntity plane = SoldierWorld.spawn(server.overworld(), ModEntities.B2_SPIRIT.get(), 0.5, 10.5);
        // Looks up the shader among the registered client shaders by name; the test fails at once
        // if it was never registered.
        ShaderInstance surface = ClientSetup.SHADERS.stream().map(e -> e.getKey()).filter(s -> s.getName().equals("myorderliness:b2_surface")).findFirst().orElseThrow();
        server.tick();
        // One server tick, then one client tick, lets the client receive the plane before its
        // renderer is looked up by entity id.
        mc.runTick(true);
        assertInstanceOf(B2Renderer.class, mc.getEntityRenderDispatcher().getRenderer(mc.level.getEntity(plane.getId())));
        for (int frame = 0; frame < 6; frame++) {
            int before = surface.drawnVertices();
            if (frame % 2 == 0) server.tick();
            mc.runTick(frame % 2 == 0);
            // The counter only grows, so subtracting the earlier reading gives this frame's
            // vertices alone.
            int drawn = surface.drawnVertices() - before;
            // At least the airframe, the canopy, both bay doors, both gear doors and both elevons, one triangle each.
            assertTrue(drawn >= 8 * 3 && drawn % 3 == 0, "frame " + frame + ": " + drawn);
        }
        // Read after the loop, so it holds the value set by the last pass of the final frame.
        assertEquals(1.0F, surface.safeGetUniform("B2Glass").getFloatBuffer().get(0), "the glass is drawn last, after the entities");
        // The server is started inside this test, so the test stops it itself.
        server.stop();
    }
}
