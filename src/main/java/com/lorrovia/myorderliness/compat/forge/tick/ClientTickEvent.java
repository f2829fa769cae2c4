/*
 * Empty marker events for the start and end of a client tick, split into Pre and Post subclasses.
 */
package com.lorrovia.myorderliness.compat.forge.tick;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static final class Pre extends ClientTickEvent {
    }

    public static final class Post extends ClientTickEvent {
    }
}
