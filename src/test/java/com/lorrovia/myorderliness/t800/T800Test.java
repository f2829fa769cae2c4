package com.lorrovia.myorderliness.t800;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.team.TeamOnboarding;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The T800 jobs (X1-X12), driven as the game reaches them. */
class T800Test {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
    }

    /** A stone floor at y 63 around (x, z), and a player standing on it. */
    static ServerPlayer player(String name, int x, int z) {
        for (int dx = -40; dx <= 40; dx++) for (int dz = -40; dz <= 40; dz++) level.setBlock(new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = TestHost.join(server, name);
        TeamOnboarding.choose(player, true, null);
        player.moveTo(x + 2.5, 64, z + 0.5, 0, 0);
        return player;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    static InteractionResultUse use(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return new InteractionResultUse(player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    record InteractionResultUse(net.minecraft.world.InteractionResult result) {}

    static ItemStack crowbar() {
        return new ItemStack(com.atsuishio.superbwarfare.init.ModItems.CROWBAR.get());
    }

    /** Places the creative-tab container at (x, 64, z) and opens it with a crowbar; returns the brain once deployed. */
    static T800BrainEntity deploy(ServerPlayer owner, int x, int z) {
        BlockPos pos = new BlockPos(x, 64, z);
        use(owner, T800Container.create(), pos.below());
        use(owner, crowbar(), pos);
        tick(1);
        T800VehicleEntity vehicle = level.getEntitiesOfClass(T800VehicleEntity.class, new AABB(pos).inflate(1)).getFirst();
        tick(CombatRobitController.DURATION + 1);
        return vehicle.brain();
    }

    @Test
    void x1DeployFromContainerWithCrowbar() {
        CreativeModeTab tab = ModItems.MAIN_TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, server.registryAccess()));
        assertTrue(tab.getDisplayItems().stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, T800Container.create())));

        ServerPlayer owner = player("x1", 0, 0);
        BlockPos pos = new BlockPos(0, 64, 0);
        use(owner, T800Container.create(), pos.below());
        assertTrue(level.getBlockEntity(pos) instanceof ContainerBlockEntity be && be.entityType == com.lorrovia.myorderliness.common.register.ModEntities.T800.get());
        use(owner, ItemStack.EMPTY, pos);
        use(owner, new ItemStack(com.atsuishio.superbwarfare.init.ModItems.HANDGUN_AMMO.get()), pos);
        tick(1);
        assertTrue(level.getEntitiesOfClass(T800VehicleEntity.class, new AABB(pos).inflate(2)).isEmpty());

        use(owner, crowbar(), pos);
        assertTrue(level.getBlockState(pos).isAir());
        List<T800VehicleEntity> vehicles = level.getEntitiesOfClass(T800VehicleEntity.class, new AABB(pos).inflate(2));
        assertEquals(owner.getUUID(), vehicles.getFirst().ownerUUID());
        tick(1);
        T800BrainEntity brain = vehicles.getFirst().brain();
        assertEquals(owner.getUUID(), brain.getOwnerUUID());
        assertEquals(CombatRobitController.DEPLOYING, brain.t800$phase());
        tick(CombatRobitController.DURATION);
        assertEquals(CombatRobitController.ONLINE, brain.t800$phase());
        assertTrue(brain.getFollowing());
        owner.moveTo(12.5, 64, 0.5, 0, 0);
        double before = brain.distanceToSqr(owner);
        tick(40);
        assertTrue(brain.distanceToSqr(owner) < before / 4, () -> "brain at " + brain.position());
    }
}
