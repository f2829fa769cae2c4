// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final List<Component> receivedMessages = new ArrayList<>();
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private ClientInformation clientInformation;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.clientInformation = info;
    }

    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) { return openMenu(provider, buf -> {}); }

    /**
     * The server menu, then (as the open-screen packet would) the client's menu and screen when the client in this
     * process plays as this player; data slots then follow the server menu.
     */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        java.util.OptionalInt id = super.openMenu(provider);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (id.isEmpty() || mc.player == null || !mc.player.getUUID().equals(getUUID())) return id;
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level().registryAccess());
        extraData.accept(buf);
        net.minecraft.world.inventory.AbstractContainerMenu client = net.minecraft.client.gui.screens.MenuScreens.create(containerMenu.getType(), mc, id.getAsInt(), provider.getDisplayName(), buf);
        containerMenu.setSynchronizer((menu, slot, value) -> client.setData(slot, (short) value));
        return id;
    }

    /** Each tick the open menu sends its changed data slots. */
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public MinecraftServer getServer() { return server; }

    public ServerRecipeBook getRecipeBook() { return recipeBook; }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { disconnected = true; }

    public int requestedViewDistance() { return clientInformation.viewDistance(); }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) { receivedMessages.add(message); }

    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    public List<Component> getReceivedMessages() { return receivedMessages; }

    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }
}
