/*
 * Event pair for the start and end of an entity's tick, each holding the entity it was built with.
 */
package com.lorrovia.myorderliness.compat.forge.tick;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityTickEvent extends Event {
    /**
     * Set once in the constructor; getEntity returns that same reference.
     */
    private final Entity entity;

    protected EntityTickEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public static final class Pre extends EntityTickEvent {
        public Pre(Entity entity) {
            super(entity);
        }
    }

    public static final class Post extends EntityTickEvent {
        public Post(Entity entity) {
            super(entity);
        }
    }
}
