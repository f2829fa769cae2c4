/*
 * Boots the mod with one named player and connects a LocalPlayer client in the same process. It
 * installs a new MultiPlayerGameMode on the shared Minecraft instance, replacing it each time a
 * Play is built. useOn and useInAir first copy the server player's inventory and sneaking to the
 * client, then send the action through the client game mode as a real client would. tick advances
 * only the server, while count, slotOf and lastMessage read server-side state.
 */
package com.lorrovia.myorderliness;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

/** The mod booted with one player whose client plays in this process: right-clicks and keys go the way the client sends them. */
public final class Play {
    public static final Minecraft mc = Minecraft.getInstance();
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final LocalPlayer client;

    public Play(Path dir, String name) {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
        player = TestHost.join(server, name);
        client = TestHost.connect(player);
        mc.gameMode = new MultiPlayerGameMode();
    }

    /** The client's inventory and sneaking follow the server's, as the game keeps them in step. */
    public void sync() {
        // Each stack is copied, so the client and server never share a stack object.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) client.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        client.setShiftKeyDown(player.isShiftKeyDown());
    }

    public void useOn(BlockPos pos) {
        sync();
        // The hit is at the block's centre on its top face and is not marked as inside the block.
        mc.gameMode.useItemOn(client, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    public void useInAir() {
        sync();
        mc.gameMode.useItem(client, InteractionHand.MAIN_HAND);
    }

    /** 340 is left Shift, 341 left Ctrl. */
    public void key(int key, boolean down) {
        // Action 1 is a press and 0 a release, sent to the client window's handle.
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, down ? 1 : 0, 0);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    public int count(Item item) {
        int n = 0;
        // Only slots 0–35, the hotbar and main inventory, are counted; armour and the offhand are
        // skipped.
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }

    public int slotOf(Item item) {
        // Returns the lowest matching slot and fails the test if the item is not present.
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) return i;
        throw new AssertionError("no " + item);
    }

    public String lastMessage() {
        // Returns the translation key of the last message received; the cast fails if that message
        // is not translatable.
        return ((TranslatableContents) player.getReceivedMessages().getLast().getContents()).getKey();
    }
}
