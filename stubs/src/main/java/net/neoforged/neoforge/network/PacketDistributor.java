// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): sends payloads in process between the one client
// (Minecraft.getInstance().player) and the running server, through NetworkRegistry.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player client = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Works only with a server in this same process, finding the sender by the client's UUID.
        // NeoForge sends over the client's connection, so it reaches remote servers too.
        if (client == null || server == null) throw new IllegalStateException("not connected to a server");
        ServerPlayer sender = server.getPlayerList().getPlayer(client.getUUID());
        if (sender == null) throw new IllegalStateException("the client's player is not on the server");
        NetworkRegistry.deliver(payload, true, sender);
        for (CustomPacketPayload more : payloads) NetworkRegistry.deliver(more, true, sender);
    }

    /** Reaches the client only when it plays as that player; other players have no client in this process. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player client = Minecraft.getInstance().player;
        if (client == null || !client.getUUID().equals(player.getUUID())) return;
        NetworkRegistry.deliver(payload, false, client);
        for (CustomPacketPayload more : payloads) NetworkRegistry.deliver(more, false, client);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players())
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, payloads);
    }
}
