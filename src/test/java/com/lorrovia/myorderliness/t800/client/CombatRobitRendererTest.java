/*
 * Boots a world with a client, spawns a T800 owned by a connected player, and steps server and
 * client together through play to check what the client draws. Drawing is judged by vertex counts
 * on the mod's shaders and on the render buffer, each read before and after some steps. The one
 * test runs in stages: deployment drawn by the metal shader, then a grapple cable once the owner
 * stands on a ledge, then overdrive flames after health drops and a raider appears. The static
 * server is set by the test before play uses it.
 */
package com.lorrovia.myorderliness.t800.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.t800.T800VehicleEntity;
import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ClientSetup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The T800 on the client: the robit drawn from its meshes while it deploys, then in overdrive its flame jets and their trail. */
class CombatRobitRendererTest {
    @TempDir
    static Path dir;
    static final Minecraft mc = Minecraft.getInstance();
    static MinecraftServer server;

    /**
     * Looks the shader up by its full id, the mod namespace plus the name; a name that is not
     * registered throws from orElseThrow and fails the test.
     */
    static ShaderInstance shader(String name) {
        return ClientSetup.SHADERS.stream().map(e -> e.getKey()).filter(s -> s.getName().equals("myorderliness:" + name)).findFirst().orElseThrow();
    }

    /**
     * Each step ticks the server once and then runs the client twice, first with true and then
     * with false, so the client always runs after that server tick.
     */
    static void play(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            mc.runTick(true);
            mc.runTick(false);
        }
    }

    @Test
    void robitIsDrawnWhileDeployingAndItsFlameTrailFollowsTheJets() {
        server = SoldierWorld.boot(dir, 24, Dist.CLIENT);
        // The owner stands 9 blocks from the robot along z, from -8.5 to 0.5.
        ServerPlayer owner = SoldierWorld.join(server, "Owner", 0.5, -8.5);
        TestHost.connect(owner);
        T800VehicleEntity vehicle = SoldierWorld.spawn(server.overworld(), ModEntities.T800.get(), 0.5, 0.5);
        vehicle.setOwnerUUID(owner.getUUID());
        ShaderInstance metal = shader("robit_metal");
        int drawn = metal.drawnVertices();
        play(2);
        T800BrainEntity brain = vehicle.brain();
        // The client's own copy of the brain, found by the server entity's id; the renderer and
        // the synced states below are read from it.
        T800BrainEntity copy = (T800BrainEntity) mc.level.getEntity(brain.getId());
        assertInstanceOf(CombatRobitRenderer.class, mc.getEntityRenderDispatcher().getRenderer(copy));
        assertTrue(metal.drawnVertices() > drawn, "the shell panels are drawn from the first frame");
        // DURATION more steps finish deployment, so it reads as 1.0.
        play(CombatRobitController.DURATION);
        assertTrue(CombatRobitController.deployment(copy, 0.0F) == 1.0F);
        drawn = metal.drawnVertices();
        play(1);
        // Deployed: the 17 skeleton parts, 6 shell panels and 5 links, one triangle each, in each of two frames.
        assertTrue(metal.drawnVertices() - drawn >= 2 * 28 * 3, "deployed " + (metal.drawnVertices() - drawn));
        // Not in overdrive yet, so the client copy has no plumes.
        assertNull(CombatRobitFlameTrail.plumes(copy));

        // Its owner up on a ledge: it grapples up, the client copy showing the cable from its synced grapple state.
        for (int x = 5; x <= 15; x++) for (int z = -6; z <= 6; z++) for (int y = 64; y <= 69; y++)
            server.overworld().setBlockAndUpdate(new net.minecraft.core.BlockPos(x, y, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        owner.moveTo(8.5, 70, 0.5, 0, 0);
        var chain = net.minecraft.client.renderer.RenderType.entityCutoutNoCull(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("myorderliness", "textures/entity/combat_robit_chain.png"));
        int cable = mc.renderBuffers().bufferSource().drawnVertices(chain);
        boolean grappling = false;
        // Waits up to 300 steps for the synced grapple state to show, stopping at the first step
        // where it does.
        for (int i = 0; i < 300 && !grappling; i++) {
            play(1);
            grappling = copy.t800$grappleState().visible();
        }
        assertTrue(grappling);
        // One more step draws a frame with the cable.
        play(1);
        assertTrue(mc.renderBuffers().bufferSource().drawnVertices(chain) > cable, "the grapple cable");

        // Below half health it goes into overdrive and burns the nearest hostile; the client's trail follows the jets.
        brain.setHealth(50);
        SoldierWorld.spawn(server.overworld(), SoldierWorld.RAIDER, 0.5, 5.5);
        ShaderInstance flame = shader("robit_flame"), volume = shader("robit_flame_volume");
        int glows = flame.drawnVertices();
        boolean burning = false;
        // Up to 100 steps, until either of the two plumes emits; plumes stays null until
        // overdrive.
        for (int i = 0; i < 100 && !burning; i++) {
            play(1);
            var plumes = CombatRobitFlameTrail.plumes(copy);
            burning = plumes != null && (plumes[0].emitting || plumes[1].emitting);
        }
        assertTrue(burning);
        assertTrue(flame.drawnVertices() > glows, "the chest lamp and eye glows of overdrive");
        int jets = volume.drawnVertices();
        play(1);
        assertTrue(volume.drawnVertices() > jets, "the burning jet's volume");
    }
}
