/*
 * Deploys a T800 from its container, opens its menu by the owner's empty-hand use on the brain,
 * and checks that screen clicks change the robot's flags on the server. The server's open menu
 * must be a T800Menu, and the client screen's menu must be the client player's open menu, tied to
 * the same robot id. Clicks land at fixed offsets in the centred panel, and the flags are checked
 * on both the server brain and the client menu.
 */
package com.lorrovia.myorderliness.t800.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.SoldierWorld;
import com.lorrovia.myorderliness.t800.T800Container;
import com.lorrovia.myorderliness.t800.T800VehicleEntity;
import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** X2's client half: the owner's use on the brain opens T800Screen, whose toggle buttons change the robot's flags on the server. */
class T800ScreenTest {
    @TempDir
    static Path dir;

    @Test
    void x2ScreenTogglesChangeTheRobotsFlags() {
        MinecraftServer server = SoldierWorld.boot(dir, 12, Dist.CLIENT);
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer owner = SoldierWorld.join(server, "Owner", 2.5, 0.5);
        TestHost.connect(owner);
        BlockPos pos = new BlockPos(0, 64, 0);
        // The container item is used on the top of the block below pos, then the crowbar on pos
        // itself, where the container now is; the deployed vehicle is then searched for around
        // pos.
        for (ItemStack stack : new ItemStack[] {T800Container.create(), new ItemStack(com.atsuishio.superbwarfare.init.ModItems.CROWBAR.get())}) {
            owner.setItemInHand(InteractionHand.MAIN_HAND, stack);
            BlockPos at = stack.getItem() == com.atsuishio.superbwarfare.init.ModItems.CROWBAR.get() ? pos : pos.below();
            owner.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        }
        // DURATION ticks for deployment, plus two spare.
        for (int i = 0; i < CombatRobitController.DURATION + 2; i++) { server.tick(); mc.tick(); }
        T800BrainEntity brain = server.overworld().getEntitiesOfClass(T800VehicleEntity.class, new AABB(pos).inflate(3)).getFirst().brain();

        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.gameMode.interactOn(brain, InteractionHand.MAIN_HAND);
        assertInstanceOf(T800Menu.class, owner.containerMenu);
        T800Screen screen = assertInstanceOf(T800Screen.class, mc.screen);
        T800Menu menu = screen.getMenu();
        assertSame(mc.player.containerMenu, menu);
        assertEquals(brain.getId(), menu.robot.getId());
        // One more tick so the menu's flags reach the client before the defaults are checked.
        server.tick();
        mc.tick();
        assertTrue(menu.following() && !menu.selfDestruct() && menu.speech());

        // Clicks at the Follow, Self-destruct and Speech buttons (panel 340 x 291 centred).
        int left = (screen.width - 340) / 2, top = (screen.height - 291) / 2;
        assertTrue(screen.mouseClicked(left + 170, top + 35, 0));
        assertTrue(screen.mouseClicked(left + 250, top + 35, 0));
        assertTrue(screen.mouseClicked(left + 20, top + 265, 0));
        // No tick runs between the clicks and these reads, so each click must already have reached
        // the server brain.
        assertFalse(brain.getFollowing());
        assertTrue(brain.selfDestruct());
        assertFalse(brain.speechEnabled());
        assertTrue(!menu.following() && menu.selfDestruct() && !menu.speech());
        // A point inside the panel's corner hits no button, so the click is not handled.
        assertFalse(screen.mouseClicked(left + 5, top + 5, 0));
    }
}
