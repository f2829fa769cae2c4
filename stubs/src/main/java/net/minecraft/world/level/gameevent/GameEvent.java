// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.gameevent;

public record GameEvent(String name, int notificationRadius) {
    public static final GameEvent ENTITY_PLACE = new GameEvent("entity_place", 16);
}
