package com.lorrovia.myorderliness.compat.forge.tick;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Event pair for the start and end of a server tick, each holding the server it was built with.
 */
public abstract class ServerTickEvent extends Event {
    /**
     * Set once in the constructor; getServer returns that same reference.
     */
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static final class Pre extends ServerTickEvent {
        public Pre(MinecraftServer server) {
            super(server);
        }
    }

    public static final class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
