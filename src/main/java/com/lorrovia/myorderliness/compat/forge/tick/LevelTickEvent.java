/*
 * Event pair for the start and end of a level's tick, each holding the level it was built with.
 */
package com.lorrovia.myorderliness.compat.forge.tick;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public abstract class LevelTickEvent extends Event {
    /**
     * Set once in the constructor; getLevel returns that same reference.
     */
    private final Level level;

    protected LevelTickEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static final class Pre extends LevelTickEvent {
        public Pre(Level level) {
            super(level);
        }
    }

    public static final class Post extends LevelTickEvent {
        public Post(Level level) {
            super(level);
        }
    }
}
