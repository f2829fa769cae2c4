// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity;

/**
 * Holds the categories' spawn caps and flags; the game's enum has three more categories:
 * underground water creatures, water ambient and axolotls.
 */
public enum MobCategory {
    MONSTER("monster", 70, false, false), CREATURE("creature", 10, true, true), AMBIENT("ambient", 15, true, false),
    WATER_CREATURE("water_creature", 5, true, false), MISC("misc", -1, true, true);

    private final String name;
    private final int max;
    private final boolean friendly, persistent;

    MobCategory(String name, int max, boolean friendly, boolean persistent) {
        this.name = name; this.max = max; this.friendly = friendly; this.persistent = persistent;
    }

    public String getName() { return name; }

    public int getMaxInstancesPerChunk() { return max; }

    public boolean isFriendly() { return friendly; }

    public boolean isPersistent() { return persistent; }
}
