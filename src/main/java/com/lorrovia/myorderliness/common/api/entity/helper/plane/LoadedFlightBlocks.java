/*
 * Serves block and fluid lookups for aircraft collision checks from chunks that are already
 * loaded, without loading any, and treats missing chunks or heights outside the sections as air.
 * Chunk lookups go through a per-instance cache, so each chunk is seen as it was at its first
 * request. The collides methods scan the cells under a box plus a one-block shell and test each
 * block's collision shape against the box and an optional filter.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.plane;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.HashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

public final class LoadedFlightBlocks implements BlockGetter {
    private final Level level;
    private final int minY, height, minSection;
    /**
     * Keyed by packed chunk coordinates; null results are cached too, so a chunk missing on first
     * request stays empty for this instance's life.
     */
    private final HashMap<Long, LevelChunk> chunks = new HashMap<>();
    public LoadedFlightBlocks(Level level) {
        this.level = level; minY = level.getMinBuildHeight(); height = level.getHeight(); minSection = minY >> 4;
    }
    /**
     * Returns only a chunk the server level already holds loaded; a client level or a chunk that
     * is not ready gives null instead of forcing a load.
     */
    public static LevelChunk readyChunk(Level level, int x, int z) {
        return level instanceof ServerLevel server ? server.getChunkSource().getChunkNow(x, z) : null;
    }
    private LevelChunk chunk(int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        // Uses containsKey rather than a null check, so a cached null is not looked up again.
        if (!chunks.containsKey(key)) chunks.put(key, readyChunk(level, cx, cz));
        return chunks.get(key);
    }
    public int getMinBuildHeight() { return minY; }
    public int getHeight() { return height; }
    @Override @NotNull public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunk(pos.getX() >> 4, pos.getZ() >> 4);
        // Sections count up from the world bottom: with a minimum height of -64, minSection is -4
        // and y 0 falls in section 4.
        int section = (pos.getY() >> 4) - minSection;
        return chunk == null || section < 0 || section >= chunk.getSections().length ? Blocks.AIR.defaultBlockState()
            : chunk.getSections()[section].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }
    @Override @NotNull public FluidState getFluidState(@NotNull BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
    }
    public boolean collides(VehicleEntity vehicle, AABB box) { return collides(vehicle, box, shape -> true); }
    public boolean collides(VehicleEntity vehicle, AABB box, Predicate<VoxelShape> accept) {
        // Adds a one-block shell on every side, and the 1e-7 nudge keeps a face lying exactly on a
        // block boundary inside the range; a box from x 0.2 to 1.8 scans cells -1 through 2.
        int minX = Mth.floor(box.minX - 1e-7) - 1, maxX = Mth.floor(box.maxX + 1e-7) + 1;
        int minY = Mth.floor(box.minY - 1e-7) - 1, maxY = Mth.floor(box.maxY + 1e-7) + 1;
        int minZ = Mth.floor(box.minZ - 1e-7) - 1, maxZ = Mth.floor(box.maxZ + 1e-7) + 1;
        CollisionContext ctx = CollisionContext.of(vehicle);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Built only when a shape other than a full cube needs the exact test, then reused for the
        // rest of the scan.
        VoxelShape query = null;
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
            LevelChunk chunk = chunk(cx, cz);
            if (chunk == null) continue;
            LevelChunkSection[] sections = chunk.getSections();
            int topSection = minSection + sections.length - 1;
            boolean active = false;
            // Skips the whole chunk when every section in the scanned height range holds only air.
            for (int sy = Math.max(minY >> 4, minSection); sy <= Math.min(maxY >> 4, topSection); sy++)
                if (!sections[sy - minSection].hasOnlyAir()) { active = true; break; }
            if (!active) continue;
            int x0 = Math.max(minX, cx << 4), x1 = Math.min(maxX, (cx << 4) + 15);
            int z0 = Math.max(minZ, cz << 4), z1 = Math.min(maxZ, (cz << 4) + 15);
            for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
                // Caps each column at its world-surface heightmap, so air above the highest block
                // is never read.
                int top = Math.min(maxY, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15));
                for (int sy = Math.max(minY >> 4, minSection); sy <= Math.min(top >> 4, topSection); sy++) {
                    LevelChunkSection section = sections[sy - minSection];
                    if (section.hasOnlyAir()) continue;
                    for (int y = Math.max(minY, sy << 4), yEnd = Math.min(top, (sy << 4) + 15); y <= yEnd; y++) {
                        BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                        if (state.isAir()) continue;
                        // Blocks in the padding shell only count if their shape can reach into the box
                        int edges = (x == minX || x == maxX ? 1 : 0) + (y == minY || y == maxY ? 1 : 0)
                            + (z == minZ || z == maxZ ? 1 : 0);
                        // A corner cell never counts, an edge cell counts only for a moving
                        // piston, and a face cell only for a block flagged with a large collision
                        // shape.
                        if (edges == 3 || edges == 1 && !state.hasLargeCollisionShape()
                            || edges == 2 && !state.is(Blocks.MOVING_PISTON)) continue;
                        pos.set(x, y, z);
                        VoxelShape part = state.getCollisionShape(this, pos, ctx);
                        if (part.isEmpty()) continue;
                        // Full cubes take a cheap box-against-cell test and other shapes an exact
                        // shape intersection; either way the filter sees the shape in world
                        // coordinates, and the first accepted hit ends the scan.
                        if (part == Shapes.block()) {
                            if (box.intersects(x, y, z, x + 1D, y + 1D, z + 1D) && accept.test(part.move(x, y, z)))
                                return true;
                        } else {
                            if (query == null) query = Shapes.create(box);
                            part = part.move(x, y, z);
                            if (Shapes.joinIsNotEmpty(part, query, BooleanOp.AND) && accept.test(part)) return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
