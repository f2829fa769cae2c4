// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MultiPlayerGameMode {
    /** As the container-button packet: the in-process server's player takes the click on its open menu. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer player = server == null || mc.player == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID());
        if (player == null || player.containerMenu.containerId != containerId || !player.containerMenu.stillValid(player)) return;
        if (player.containerMenu.clickMenuButton(player, buttonId)) player.containerMenu.broadcastChanges();
    }

    /** Use on a block: the client's half (event, block, item on the client level), then the server's as the packet would. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = ServerPlayerGameMode.useItemOn(player, hand, hit);
        serverPlayer(player).gameMode.useItemOn(hand, hit);
        return result;
    }

    /** Use in the air: the item's client-side use, then the server's as the packet would. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult result = InteractionResult.PASS;
        if (!stack.isEmpty()) {
            InteractionResultHolder<ItemStack> held = stack.use(player.level(), player, hand);
            player.setItemInHand(hand, held.getObject());
            result = held.getResult();
        }
        serverPlayer(player).gameMode.useItem(hand);
        return result;
    }

    private static ServerPlayer serverPlayer(Player player) {
        ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(player.getUUID());
        if (sp == null) throw new IllegalStateException("the client's player is not on the server");
        return sp;
    }
}
