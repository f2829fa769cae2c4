/*
 * Event pair for the start and end of a player's tick, each holding the player it was built with.
 */
package com.lorrovia.myorderliness.compat.forge.tick;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public abstract class PlayerTickEvent extends Event {
    /**
     * Set once in the constructor; getEntity returns that same reference.
     */
    private final Player entity;

    protected PlayerTickEvent(Player entity) {
        this.entity = entity;
    }

    public Player getEntity() {
        return entity;
    }

    public static final class Pre extends PlayerTickEvent {
        public Pre(Player entity) {
            super(entity);
        }
    }

    public static final class Post extends PlayerTickEvent {
        public Post(Player entity) {
            super(entity);
        }
    }
}
