/*
 * Watches a hydrogen bomb go off from a client-side test host and checks the client effects at
 * three moments. A config under the temp directory shrinks the bomb, a stone floor is built, and a
 * player stands 60 blocks east of a stone platform. The test places the bomb on the platform,
 * breaks the platform so the bomb falls, and ticks until the bomb is gone. It then checks flash,
 * sound, shake, smoke ring and fog right after the blast, 12 ticks later, and 230 ticks after
 * that. play and the test share the static server and mc, so play works only after the server has
 * been booted.
 */
package com.lorrovia.myorderliness.nuclear;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.network.team.TeamEntryAction;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.nuclear.client.effect.HydrogenAftermathClient;
import com.lorrovia.myorderliness.nuclear.client.effect.NuclearBlastClient;
import com.lorrovia.myorderliness.nuclear.client.effect.ScreenShakeHandler;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsAtomicBombEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ClientSetup;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A hydrogen blast seen from the stand-in client, tick by tick and frame by frame. */
class NuclearClientTest {
    /**
     * JUnit gives one directory to the whole class; the config and the booted host both live under
     * it.
     */
    @TempDir
    static Path dir;
    /**
     * Assigned inside the test, and play() reads it, so play must not run before TestHost.boot
     * returns.
     */
    static MinecraftServer server;
    static Minecraft mc = Minecraft.getInstance();

    /** A game tick on both sides, with a frame on the tick and one between ticks. */
    static void play(int ticks) {
        // play(n) runs n server ticks and 2n client ticks; for example, play(12) gives 12 server
        // ticks and 24 client ticks.
        for (int i = 0; i < ticks; i++) {
            server.tick();
            mc.runTick(true);
            mc.runTick(false);
        }
    }

    /**
     * Finds the smoke-ring shader by name and returns component 3 of its RingShape uniform;
     * orElseThrow fails the test if that shader was never loaded. Only the change between two
     * reads is checked, never the value itself.
     */
    static float ringAge() {
        var ring = ClientSetup.SHADERS.stream().map(e -> e.getKey()).filter(s -> s.getName().equals("myorderliness:nuclear_smoke_ring")).findFirst().orElseThrow();
        return ring.getUniform("RingShape").getFloatBuffer().get(3);
    }

    @Test
    void blastFlashesSoundsLateShakesAndRaisesItsCloudOverFramesAndTheFalloutFogsTheView() throws Exception {
        // The client starts only once every issue's client resources are there (the B-2 and T800 shaders and meshes).
        assumeTrue(Stream.of("b2_surface", "robit_flame", "robit_flame_volume", "robit_metal")
                .allMatch(name -> Minecraft.class.getResource("/assets/myorderliness/shaders/core/" + name + ".json") != null), "other issues' client resources");
        // The config is written before the host is booted on the same directory.
        Path config = Files.createDirectories(dir.resolve("config/myorderliness"));
        Files.writeString(config.resolve("nuclear-bombs.toml"), "atomicRadius = 10\nrayDensity = 0.25\natomHeight = 20\natomRadiation = 0.5\n");
        server = TestHost.boot(dir, Dist.CLIENT);
        ServerLevel level = server.overworld();
        // Fills a stone slab 121 by 4 by 81 blocks, with its top at y 63; flag 3 updates
        // neighbours and sends each change to clients.
        for (BlockPos pos : BlockPos.betweenClosed(-40, 60, -40, 80, 63, 40)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        // A UUID built from the name bytes is the same on every run.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Watcher".getBytes()), "Watcher"), ClientInformation.createDefault());
        // Stands on the slab 60 blocks east of the platform, at yaw 90, which faces west toward
        // it.
        player.moveTo(60.5, 64, 0.5, 90.0F, 0.0F);
        TestHost.connect(player);
        server.getPlayerList().placeNewPlayer(player);
        PacketDistributor.sendToServer(new TeamEntryAction(TeamEntryAction.CREATE, ""));

        // The platform is 27 blocks above the slab top, so the bomb has room to fall.
        BlockPos platform = new BlockPos(0, 90, 0);
        level.setBlock(platform, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HYDROGEN_BOMB.get()));
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(platform), Direction.UP, platform, false));
        // Searches the platform block stretched 4 blocks up and down, y 86 to 95; getFirst throws
        // if no bomb was spawned there.
        PhysicsAtomicBombEntity bomb = level.getEntitiesOfClass(PhysicsAtomicBombEntity.class, new AABB(platform).inflate(0, 4, 0)).getFirst();
        // With its support gone the bomb falls; false means the broken block drops nothing.
        level.destroyBlock(platform, false);
        // Ticks at most 100 times and stops early once the bomb dies; the assertion below then
        // tells a detonation from a timeout.
        for (int i = 0; i < 100 && bomb.isAlive(); i++) play(1);
        assertTrue(bomb.isRemoved());

        var effect = NuclearBlastClient.activeEffects().getFirst();
        assertTrue(effect.hydrogen() && effect.debrisCount() > 0);
        assertTrue(NuclearBlastClient.flashAlpha(0.0F) > 0.5F);
        // At the moment of detonation the sound has not yet reached the watcher 60 blocks away.
        assertTrue(mc.level.playedSounds.isEmpty());
        // Shake is read at partial tick 0.5; both offsets are still zero here.
        assertArrayEquals(new float[]{0.0F, 0.0F}, ScreenShakeHandler.computeShakeOffset(0.5F));
        float ring = ringAge();
        play(12);
        // List equality checks both sounds and their order: the explosion first, then the thunder.
        assertEquals(java.util.List.of(SoundEvents.GENERIC_EXPLODE.value(), SoundEvents.LIGHTNING_BOLT_THUNDER), mc.level.playedSounds);
        assertNotEquals(0.0F, ScreenShakeHandler.computeShakeOffset(0.5F)[0]);
        assertTrue(ringAge() > ring);
        // The fog end is recorded while the blast effects are running and serves as the baseline
        // for the fallout check.
        float fogEnd = RenderSystem.getShaderFogEnd();
        // 230 more ticks bring the total to 242 after detonation.
        play(230);
        assertEquals(0, effect.debrisCount());
        assertTrue(NuclearBlastClient.flashAlpha(0.0F) < 0.01F);
        assertEquals(1, HydrogenAftermathClient.zoneCount());
        assertTrue(RenderSystem.getShaderFogEnd() < fogEnd && RenderSystem.getShaderFogEnd() < 150.0F, "ash fog " + RenderSystem.getShaderFogEnd());
        // Index 2 is the blue part of the RGBA fog colour.
        assertTrue(RenderSystem.getShaderFogColor()[2] < 0.5F);
    }
}
