// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos chunkPos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.chunkPos = pos;
        this.sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() { return level; }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public int getSectionIndex(int y) { return (y >> 4) - (level.getMinBuildHeight() >> 4); }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public BlockState getBlockState(BlockPos pos) {
        int i = getSectionIndex(pos.getY());
        return i < 0 || i >= sections.length ? Blocks.AIR.defaultBlockState() : sections[i].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Only stores the state and returns the old one even when unchanged; Minecraft's version
     * returns null when nothing changes and also updates heightmaps, block entities and the placed
     * block.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int i = getSectionIndex(pos.getY());
        return i < 0 || i >= sections.length ? null : sections[i].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType type) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /**
     * Scans the sections from the top on each call, where Minecraft reads a stored heightmap.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int bx = chunkPos.getMinBlockX() + (x & 15), bz = chunkPos.getMinBlockZ() + (z & 15);
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--)
                if (type.isOpaque().test(sections[i].getBlockState(bx, y, bz))) return level.getMinBuildHeight() + (i << 4) + y;
        }
        return level.getMinBuildHeight() - 1;
    }

    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
}
