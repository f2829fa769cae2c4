// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

public class ChunkMap {
    final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }
}
