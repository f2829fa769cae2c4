/*
 * Wraps a payload registrar so each payload type registered through it gets both a network handler
 * and an entry in a shared handler table, letting dispatch send a payload to the same handler by
 * looking up its type. Registrars are cached per namespace, and both maps are concurrent.
 */
package com.lorrovia.myorderliness.compat.forge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.nikdo53.neobackports.event.RegisterPayloadHandlersEvent;
import net.nikdo53.neobackports.io.StreamCodec;
import net.nikdo53.neobackports.io.networking.CustomPacketPayload;
import net.nikdo53.neobackports.io.networking.IPayloadContext;
import net.nikdo53.neobackports.io.networking.PayloadRegistrar;

public final class ForgePayloads {
    /**
     * Filled by adapt; registering the same type again replaces the earlier handler.
     */
    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, IPayloadContext>> HANDLERS = new ConcurrentHashMap<>();
    /**
     * Keyed by namespace only: a later call with another version or event gets the first registrar
     * back, and its new arguments are ignored.
     */
    private static final Map<String, Registrar> REGISTRARS = new ConcurrentHashMap<>();

    private ForgePayloads() {
    }

    public static Registrar registrar(RegisterPayloadHandlersEvent event, String version, String namespace) {
        return REGISTRARS.computeIfAbsent(namespace, key -> new Registrar(event.registrar(version, key)));
    }

    public static void dispatch(CustomPacketPayload payload, IPayloadContext context) {
        var handler = HANDLERS.get(payload.type());
        // A payload whose type never went through playToServer or playToClient fails here instead
        // of being dropped.
        if (handler == null) throw new IllegalArgumentException("Unregistered payload: " + payload.type());
        handler.accept(payload, context);
    }

    public record Registrar(PayloadRegistrar delegate) {
        @SuppressWarnings("unchecked")
        private <T extends CustomPacketPayload> PayloadRegistrar.IPayloadHandler<T> adapt(CustomPacketPayload.Type<T> type, BiConsumer<T, IPayloadContext> handler) {
            // The stored entry casts the untyped payload back through type.type() before handing
            // it to the typed handler.
            HANDLERS.put(type, (payload, context) -> handler.accept(type.type().cast(payload), context));
            // The network-side handler takes the context from the supplier, wraps it for the typed
            // handler, and marks the packet handled only after the handler returns normally.
            return (payload, supplier) -> {
                var context = supplier.get();
                handler.accept(payload, new IPayloadContext(context));
                context.setPacketHandled(true);
            };
        }

        /**
         * Returns this so registrations can be chained; playToClient does the same for the other
         * direction.
         */
        public <T extends CustomPacketPayload> Registrar playToServer(
                CustomPacketPayload.Type<T> type,
                StreamCodec<T> codec,
                BiConsumer<T, IPayloadContext> handler
        ) {
            delegate.playToServer(type, codec, adapt(type, handler));
            return this;
        }

        public <T extends CustomPacketPayload> Registrar playToClient(
                CustomPacketPayload.Type<T> type,
                StreamCodec<T> codec,
                BiConsumer<T, IPayloadContext> handler
        ) {
            delegate.playToClient(type, codec, adapt(type, handler));
            return this;
        }
    }
}
