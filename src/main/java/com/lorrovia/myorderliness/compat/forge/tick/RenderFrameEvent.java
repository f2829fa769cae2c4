/*
 * Event pair for the start and end of a rendered frame, each carrying the partial tick it was
 * built with.
 */
package com.lorrovia.myorderliness.compat.forge.tick;

import net.minecraftforge.eventbus.api.Event;

public abstract class RenderFrameEvent extends Event {
    /**
     * Copied from the Forge render tick's renderTickTime by ClientTickBridge.
     */
    private final float partial;

    public float getPartialTick() {
        return partial;
    }

    protected RenderFrameEvent(float partial) {
        this.partial = partial;
    }

    public static final class Pre extends RenderFrameEvent {
        public Pre(float partial) {
            super(partial);
        }
    }

    public static final class Post extends RenderFrameEvent {
        public Post(float partial) {
            super(partial);
        }
    }
}
