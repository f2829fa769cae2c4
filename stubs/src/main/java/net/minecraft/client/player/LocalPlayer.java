// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The messages shown to this player (chat and action bar), in order. */
    public final java.util.List<net.minecraft.network.chat.Component> shownMessages = new java.util.ArrayList<>();

    @Override
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        shownMessages.add(message);
    }

    /** The client's menu and screen close, and (as the close packet would) the in-process server's player closes its open menu. */
    @Override
    public void closeContainer() {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(getUUID());
        if (player != null) player.closeContainer();
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
