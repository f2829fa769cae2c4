/*
 * Checks how both bombs are drawn on the client. Two bombs are placed from the viewer's hand and
 * the game runs three ticks with two client frames each. The test then checks which renderer the
 * client copy of each bomb gets, and counts the vertices the bombs add to the solid block sheet.
 * Each bomb item is then held in turn, and one frame must draw one 24-vertex box with that item's
 * texture. Each vertex counter is read before and after, so only the difference is checked.
 */
package com.lorrovia.myorderliness.nuclear.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsAtomicBombEntity;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsHydrogenBombEntity;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bombs on the client: placed bombs drawn from their baked models, and the bomb items in hand through their GeckoLib renderers. */
class BombRendererTest {
    @TempDir
    static Path dir;
    static final Minecraft mc = Minecraft.getInstance();

    @Test
    void placedBombsAndHeldBombItemsRender() {
        // The server runs on the client side, so the same process both ticks and draws the world.
        MinecraftServer server = SoldierWorld.boot(dir, 24, Dist.CLIENT);
        ServerPlayer viewer = SoldierWorld.join(server, "Viewer", 0.5, -12.5);
        TestHost.connect(viewer);
        var buffers = mc.renderBuffers().bufferSource();
        // Baseline count taken before anything is placed; the assertion below uses only what was
        // added after this point.
        var sheet = buffers.drawnVertices(Sheets.solidBlockSheet());
        place(viewer, ModItems.ATOMIC_BOMB.get(), new BlockPos(-4, 63, 0));
        place(viewer, ModItems.HYDROGEN_BOMB.get(), new BlockPos(4, 63, 0));
        // Three passes with two client ticks each make the six frames counted below.
        for (int i = 0; i < 3; i++) {
            server.tick();
            mc.runTick(true);
            mc.runTick(false);
        }
        // The two search boxes meet at x 0, so the atomic bomb at x -4 and the hydrogen bomb at x
        // 4 are each found only in their own box.
        var atomic = server.overworld().getEntitiesOfClass(PhysicsAtomicBombEntity.class, new AABB(-8, 60, -4, 0, 70, 4)).getFirst();
        var hydrogen = server.overworld().getEntitiesOfClass(PhysicsHydrogenBombEntity.class, new AABB(0, 60, -4, 8, 70, 4)).getFirst();
        // The entity is looked up on the client by its server id, so the check covers the copy the
        // client actually draws.
        assertInstanceOf(PhysicsAtomicBombRenderer.class, mc.getEntityRenderDispatcher().getRenderer(mc.level.getEntity(atomic.getId())));
        assertInstanceOf(PhysicsHydrogenBombRenderer.class, mc.getEntityRenderDispatcher().getRenderer(mc.level.getEntity(hydrogen.getId())));
        // Two bombs of one box (six faces, four vertices each) a frame, six frames.
        assertEquals(6 * 2 * 24, buffers.drawnVertices(Sheets.solidBlockSheet()) - sheet);

        // The bomb items in the viewer's hand: each is drawn by its GeckoLib renderer from its .geo.json with its texture.
        for (String bomb : new String[]{"atomic_bomb", "hydrogen_bomb"}) {
            // Builds the render type from the item's texture path, so each bomb's vertices are
            // counted apart from the other's.
            RenderType texture = RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("myorderliness", "textures/item/" + bomb + ".png"));
            int before = buffers.drawnVertices(texture);
            viewer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(bomb.equals("atomic_bomb") ? ModItems.ATOMIC_BOMB.get() : ModItems.HYDROGEN_BOMB.get()));
            server.tick();
            mc.runTick(true);
            // Only one client tick runs here, so 24 vertices is one six-faced box; the bomb name
            // in the message tells which item failed.
            assertEquals(24, buffers.drawnVertices(texture) - before, bomb);
        }
        // The world is booted inside the test, so the test stops the server itself.
        server.stop();
    }

    static void place(ServerPlayer player, Item bomb, BlockPos floor) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(bomb));
        // Aims at the middle of the floor block's top face, half a block above its centre, on the
        // UP side.
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
    }
}
