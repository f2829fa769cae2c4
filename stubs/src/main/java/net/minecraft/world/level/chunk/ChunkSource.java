// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public LevelChunk getChunk(int x, int z, boolean load) { return load || level.hasChunk(x, z) ? level.getChunk(x, z) : null; }

    public LevelChunk getChunkNow(int x, int z) { return getChunk(x, z, false); }
}
