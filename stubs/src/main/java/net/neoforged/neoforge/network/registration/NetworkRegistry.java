// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): the payload table filled from RegisterPayloadHandlersEvent.
// A payload sent in process is encoded through its codec into real bytes, decoded and handed to the other side's handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, PayloadRegistrar.Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public static void register(List<PayloadRegistrar> registrars) {
        for (PayloadRegistrar registrar : registrars)
            for (PayloadRegistrar.Registration<?> registration : registrar.getRegistrations())
                if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null)
                    throw new IllegalStateException("payload registered twice: " + registration.type().id());
    }

    public static Map<ResourceLocation, PayloadRegistrar.Registration<?>> payloads() {
        return Collections.unmodifiableMap(PAYLOADS);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, boolean toServer, Player receiver) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("unregistered payload " + payload.type().id());
        IPayloadHandler<T> handler = toServer ? registration.serverHandler() : registration.clientHandler();
        if (handler == null) throw new IllegalStateException(payload.type().id() + " has no handler on the " + (toServer ? "server" : "client"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        if (buf.isReadable()) throw new IllegalStateException(payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        // The handler runs synchronously inside the send call, so sendToServer and sendToPlayer
        // return only after it finishes, unlike a real send.
        handler.handle(decoded, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs at once on whatever thread made the send. NeoForge hands it to the
                // receiving side's main thread when called from another thread.
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                return receiver;
            }
        });
    }
}
