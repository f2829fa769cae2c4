/*
 * Kills two deployed robots with magic damage far above their health and checks what each leaves
 * behind. The first has a gun and ammo in its loadout: its vehicle must be gone, exactly those two
 * item types must lie within 4 blocks of its spot, and there must be no active nuclear blast. The
 * second has self-destruct set: its vehicle must be gone and the first active blast must be
 * centred on the position it held when hit. The test sets T800Test's static server and level
 * before using that class's helpers.
 */
package com.lorrovia.myorderliness.t800;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastSavedData;
import com.atsuishio.superbwarfare.init.ModItems;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** X10: a dead robot drops its loadout, or with self-destruct set starts a hydrogen blast where it fell. */
class T800SelfDestructTest {
    @TempDir
    static Path dir;

    @Test
    void deathDropsLoadoutOrDetonates() {
        // The T800Test helpers below act on whatever these static fields hold.
        T800Test.server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        T800Test.level = T800Test.server.overworld();
        var level = T800Test.level;
        ServerPlayer owner = T800Test.player("x10", 0, 0);
        var brain = T800Test.deploy(owner, 0, 0);
        brain.t800$loadout().items.setStackInSlot(0, new ItemStack(ModItems.M4.get()));
        brain.t800$loadout().items.setStackInSlot(5, new ItemStack(ModItems.HANDGUN_AMMO.get(), 20));
        // 100,000 magic damage is enough to kill the robot in a single hit.
        brain.hurt(level.damageSources().magic(), 100_000);
        T800Test.tick(1);
        // One tick later the vehicle id no longer resolves to an entity.
        assertTrue(level.getEntity(brain.vehicleId) == null);
        // This collects item types, not counts, so the result must be exactly the two loaded
        // items; any other item type dropped within range would fail the check.
        Set<Object> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(0, 64, 0)).inflate(4)).stream()
                .map(e -> e.getItem().getItem()).collect(Collectors.toSet());
        assertEquals(Set.of(ModItems.M4.get(), ModItems.HANDGUN_AMMO.get()), dropped);
        assertTrue(NuclearBlastSavedData.get(level).activeBlasts().isEmpty());

        // The second robot gets its own player and floor, 200 blocks from the first.
        var bomb = T800Test.deploy(T800Test.player("x10b", 200, 0), 200, 0);
        bomb.selfDestruct(true);
        // The position is read before the killing hit; the blast centre must equal this exact
        // vector.
        var at = bomb.position();
        bomb.hurt(level.damageSources().magic(), 100_000);
        T800Test.tick(1);
        assertTrue(level.getEntity(bomb.vehicleId) == null);
        // getFirst throws if no blast was started, which also fails the test.
        var blast = NuclearBlastSavedData.get(level).activeBlasts().getFirst();
        assertEquals(at, blast.center);
    }
}
