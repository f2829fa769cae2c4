/*
 * Checks that a nuclear blast in progress survives a server stop and boot in the same directory.
 * It detonates a hydrogen blast, ticks it into the destroy phase and stops the server. After
 * booting again it expects one new blast object with the same phase and counters, plus its fallout
 * zone, and expects that blast to finish the crater. It then appends a hand-built entry without an
 * Algorithm key to the saved file and expects it to load in the legacy phase and leave a charred
 * floor. start must run after every boot, because the floor has to be laid again each time.
 */
package com.lorrovia.myorderliness.nuclear;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.nuclear.explosion.HydrogenAftermathSavedData;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlast;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastParameters;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastSavedData;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Blasts and fallout zones are saved with the world and carry on after a restart; an older save still loads. */
class NuclearBlastSaveTest {
    @TempDir
    static Path dir;

    /** The ground the blast digs into; the stand-in keeps no chunks, so a restarted world gets it again as it was saved. */
    static ServerLevel start(MinecraftServer server) {
        // Lays stone over x and z from -30 to 30 and y from 52 to 63, so 61 × 12 × 61 blocks. Flag
        // 3 updates neighbours and sends the change to clients.
        ServerLevel level = server.overworld();
        for (BlockPos pos : BlockPos.betweenClosed(-30, 52, -30, 30, 63, 30)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        return level;
    }

    /**
     * Fails unless exactly one blast is active, so each phase of the test sees only the blast it
     * created.
     */
    static NuclearBlast only(ServerLevel level) {
        var active = NuclearBlastSavedData.get(level).activeBlasts();
        assertEquals(1, active.size());
        return active.getFirst();
    }

    static void finish(MinecraftServer server, NuclearBlast blast) {
        // The 1000-tick cap keeps a stuck blast from hanging the test.
        for (int i = 0; i < 1000 && !blast.finished(); i++) server.tick();
        assertTrue(blast.finished());
    }

    @Test
    void blastAndFalloutResumeAfterARestartAndALegacySaveLoads() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config/myorderliness"));
        // Written before the first boot, so every boot in this test reads the same blast settings.
        Files.writeString(config.resolve("nuclear-bombs.toml"), "atomicRadius = 10\nrayDensity = 0.25\ninspectionBudget = 256\nmodificationBudget = 16\n");
        MinecraftServer server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        ServerLevel level = start(server);
        NuclearBlastSavedData.detonate(level, new Vec3(0.5, 64.5, 0.5), NuclearBlastParameters.hydrogenFromConfig(), true, null);
        NuclearBlast blast = only(level);
        // Ticks until the blast is in destroy with at least 100 blocks removed, so the save
        // happens in the middle of carving.
        for (int i = 0; i < 200 && (!blast.phaseName().equals("destroy") || blast.removedBlocks() < 100); i++) server.tick();
        // Stopping the server writes the blast data file that the assertion below requires.
        server.stop();
        Path file = dir.resolve("world/data/myorderliness_nuclear_blasts.dat");
        assertTrue(Files.exists(file));

        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = start(server);
        NuclearBlast resumed = only(level);
        assertNotSame(blast, resumed);
        assertEquals("destroy", resumed.phaseName());
        assertEquals(blast.removedBlocks(), resumed.removedBlocks());
        assertEquals(blast.rayCount(), resumed.rayCount());
        assertEquals(1, HydrogenAftermathSavedData.get(level).zones().size());
        finish(server, resumed);
        // The resumed blast must remove more than 100 further blocks beyond the count it was saved
        // with.
        assertTrue(resumed.removedBlocks() > blast.removedBlocks() + 100);
        assertTrue(level.getBlockState(new BlockPos(0, 62, 0)).isAir());
        server.stop();

        // A blast saved by the older crater algorithm has no "Algorithm" entry.
        CompoundTag root = NbtIo.read(file);
        CompoundTag legacy = new CompoundTag();
        legacy.putDouble("X", 0.5);
        legacy.putDouble("Y", 64.5);
        legacy.putDouble("Z", 0.5);
        legacy.putFloat("Radius", 6.0F);
        legacy.putLong("Seed", 42L);
        root.getCompound("data").getList("Blasts", 10).add(legacy);
        NbtIo.write(root, file);
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = start(server);
        // only() again requires a single active blast, so the hydrogen blast that finished earlier
        // is not loaded among the active ones.
        NuclearBlast old = only(level);
        assertEquals("legacy", old.phaseName());
        finish(server, old);
        assertTrue(old.removedBlocks() > 50 && level.getBlockState(new BlockPos(0, 62, 0)).isAir());
        int charred = 0;
        // Counts blackstone and basalt in a 17 × 12 × 17 box around the centre.
        for (BlockPos pos : BlockPos.betweenClosed(-8, 52, -8, 8, 63, 8))
            if (level.getBlockState(pos).is(Blocks.BLACKSTONE) || level.getBlockState(pos).is(Blocks.BASALT)) charred++;
        assertTrue(charred > 10, "charred floor");
        server.stop();
    }
}
