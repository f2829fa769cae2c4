/*
 * Boots a client-side world and connects a viewing player, so the client keeps its own copy of
 * each soldier. The test spawns a soldier with a spawn egg and finds that soldier's copy on the
 * client by network id. It then reads the pose of the SoldierModel used to draw that copy. play
 * advances the server and client together, and the model is read after play, so it holds the pose
 * from the frames just run. The test also opens the soldier's inventory screen and builds a wall,
 * so the pose can be checked while the soldier climbs.
 */
package com.lorrovia.myorderliness.common.client.renderer.entityrender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.common.client.model.SoldierModel;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The soldiers' renderer on the client: a spawned soldier's copy drawn with its skin, SoldierModel posing it from its synced state. */
class SoldierRendererTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer viewer;
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void boot() {
        server = SoldierWorld.boot(dir, 24, Dist.CLIENT);
        level = server.overworld();
        viewer = SoldierWorld.join(server, "Viewer", 0.5, -6.5);
        // Connecting gives the client a level and a player. model and the screen checks read both.
        TestHost.connect(viewer);
    }

    /** Game ticks on both sides, each with a frame on the tick and one between ticks. */
    static void play(int ticks) {
        // The server ticks first in each round, then the client runs its two frames.
        for (int i = 0; i < ticks; i++) {
            server.tick();
            mc.runTick(true);
            mc.runTick(false);
        }
    }

    /**
     * Looks up the client copy by the server entity's id and fails unless it is a soldier drawn by
     * SoldierRenderer. It returns that renderer's model.
     */
    static SoldierModel model(AbstractSoldier soldier) {
        AbstractSoldier copy = assertInstanceOf(AbstractSoldier.class, mc.level.getEntity(soldier.getId()));
        return assertInstanceOf(SoldierRenderer.class, mc.getEntityRenderDispatcher().getRenderer(copy)).getModel();
    }

    @Test
    void spawnedSoldierIsDrawnAndPosedStandingThenClimbing() {
        viewer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARMY_SPAWN_EGG.get()));
        // Uses the egg on the top face of block (0, 63, 0). The soldier is then found in a box
        // around block (0, 64, 0), grown by one block.
        viewer.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, new BlockPos(0, 63, 0), false));
        AbstractSoldier soldier = level.getEntitiesOfClass(AbstractSoldier.class, new AABB(new BlockPos(0, 64, 0)).inflate(1)).getFirst();
        play(3);
        AbstractSoldier copy = (AbstractSoldier) mc.level.getEntity(soldier.getId());
        assertEquals(soldier.getUUID(), copy.getUUID());
        assertTrue(copy.level().isClientSide());
        SoldierModel model = model(soldier);
        // Standing pose: the right arm is within 0.5 radians of hanging straight and the body is
        // not tilted.
        assertTrue(Math.abs(model.rightArm.xRot) < 0.5F && model.body.xRot == 0.0F, "standing " + model.rightArm.xRot);
        // Its commander opens its inventory; the screen is drawn over the next frames with its GUI textures.
        viewer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand, the viewer's interaction opens the soldier's inventory screen on the
        // client straight away.
        viewer.gameMode.interactOn(soldier, InteractionHand.MAIN_HAND);
        assertInstanceOf(com.lorrovia.myorderliness.common.client.screen.SoldierScreen.class, mc.screen);
        play(1);
        // The screen is closed before the climb test.
        mc.player.closeContainer();

        // A formation slot on top of a wall: the soldier climbs, the client copy follows its synced climb and the model reaches up.
        for (int x = -2; x <= 2; x++) for (int y = 64; y <= 67; y++) level.setBlockAndUpdate(new BlockPos(x, y, 6), Blocks.STONE.defaultBlockState());
        soldier.joinFormation(new BlockPos(0, 68, 6), 0, Direction.NORTH);
        boolean reached = false;
        // Runs until the server soldier is climbing and the client copy's climb amount is full. It
        // stops after 200 rounds at most, and the assertion below then fails.
        for (int i = 0; i < 200 && !reached; i++) {
            play(1);
            reached = soldier.isWallClimbing() && copy.wallClimbAmount(1.0F) == 1.0F;
        }
        assertTrue(reached);
        // Both arms are raised past -1.9 radians, and the head tilts to -0.3 within 0.02.
        assertTrue(model.rightArm.xRot < -1.9F && model.leftArm.xRot < -1.9F, "climbing " + model.rightArm.xRot);
        assertEquals(-0.3F, model.head.xRot, 0.02F);
    }
}
