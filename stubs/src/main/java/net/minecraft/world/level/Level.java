// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final LevelEntityGetter<Entity> entityGetter = new LevelEntityGetter<>() {
        @Override public Entity get(int id) { return entitiesById.get(id); }

        @Override public Entity get(UUID uuid) { return entitiesByUuid.get(uuid); }

        @Override public Iterable<Entity> getAll() { return List.copyOf(entitiesById.values()); }
    };
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected float rainLevel;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public boolean isRaining() { return rainLevel > 0.2F; }

    public boolean isRainingAt(BlockPos pos) { return isRaining() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return null; }

    public RecipeManager getRecipeManager() { return null; }

    public DamageSources damageSources() { return null; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public GameRules getGameRules() { return gameRules; }

    // Blocks

    @Override public BlockState getBlockState(BlockPos pos) {
        // Outside the build height and in chunks never written this gives plain air, whereas the
        // game gives void air outside the height and loads the chunk otherwise.
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /**
     * Reads only flag bits 1 and 64; the game also acts on 2 (send to clients) and 16 (skip shape
     * updates) and updates neighbour shapes and light.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        LevelChunk chunk = getChunkAt(key);
        BlockState old = chunk.setBlockState(key, state, (flags & 64) != 0);
        if (old == null || old.equals(state)) return false;
        BlockEntity be = chunk.getBlockEntity(key);
        if (be != null && old.getBlock() != state.getBlock()) { chunk.removeBlockEntity(key); be = null; }
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock eb && (be = eb.newBlockEntity(key, state)) != null) chunk.setBlockEntity(be);
        if (!isClientSide) {
            state.onPlace(this, key, old, (flags & 64) != 0);
            // Neighbours are told at once in Direction.values() order, not through the game's
            // queued neighbour updater, which uses west, east, down, up, north, south order.
            if ((flags & 1) != 0)
                for (Direction d : Direction.values()) getBlockState(key.relative(d)).handleNeighborChanged(this, key.relative(d), state.getBlock(), key, false);
        }
        return true;
    }

    /** Ticks are scheduled and run by the server level; the client's level schedules none. */
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {}

    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {}

    /** Whether a neighbouring block gives this position redstone power. */
    public boolean hasNeighborSignal(BlockPos pos) {
        // Reads only each neighbour's own signal, so power carried through a solid block is
        // missed; the game also counts strong power from blocks around a conducting neighbour.
        for (Direction d : Direction.values()) if (getBlockState(pos.relative(d)).getSignal(this, pos.relative(d), d) > 0) return true;
        return false;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public void setBlockEntity(BlockEntity be) { getChunkAt(be.getBlockPos()).setBlockEntity(be); }

    public void removeBlockEntity(BlockPos pos) { getChunkAt(pos).removeBlockEntity(pos); }

    /**
     * Always leaves air, whereas the game leaves the block of the position's fluid, so water stays
     * after a waterlogged block is removed.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (isMoving ? 64 : 0)); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) net.minecraft.world.level.block.Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        // Also leaves plain air where a fluid was, and plays no break particles or game event,
        // unlike the game.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1; }

    public boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    public boolean hasChunk(int x, int z) { return true; }

    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }

    public ChunkSource getChunkSource() { return chunkSource; }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    // Collisions and ray casts

    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = floor(box.minX - 1.0E-7) - 1; x <= floor(box.maxX + 1.0E-7) + 1; x++)
            for (int y = floor(box.minY - 1.0E-7) - 1; y <= floor(box.maxY + 1.0E-7) + 1; y++)
                for (int z = floor(box.minZ - 1.0E-7) - 1; z <= floor(box.maxZ + 1.0E-7) + 1; z++) {
                    BlockState state = getBlockState(p.set(x, y, z));
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, p, ctx);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB b : moved.toAabbs()) if (b.intersects(box)) { out.add(moved); break; }
                }
        return out;
    }

    /**
     * Looks only at blocks; the game's check also fails on colliding entities such as boats and on
     * the world border.
     */
    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return miss(ctx);
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0 - frac(from.x) : frac(from.x));
        double ty = tdy * (sy > 0 ? 1.0 - frac(from.y) : frac(from.y));
        double tz = tdz * (sz > 0 ? 1.0 - frac(from.z) : frac(from.z));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        while (true) {
            BlockHitResult hit = clipBlock(ctx, p.set(x, y, z), from, to);
            if (hit != null) return hit;
            if (tx > 1.0 && ty > 1.0 && tz > 1.0) return miss(ctx);
            if (tx < ty) {
                if (tx < tz) { x += sx; tx += tdx; } else { z += sz; tz += tdz; }
            } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
    }

    private BlockHitResult miss(ClipContext ctx) {
        Vec3 d = ctx.getFrom().subtract(ctx.getTo());
        return BlockHitResult.miss(ctx.getTo(), nearest(d), BlockPos.containing(ctx.getTo()));
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        List<AABB> boxes = new ArrayList<>(state.isAir() ? List.of() : ctx.getBlockShape(state, this, pos).move(pos.getX(), pos.getY(), pos.getZ()).toAabbs());
        // A pickable fluid counts as a full cube here, whereas the game ray-casts against the
        // fluid's own shape, which is usually lower than a full block.
        if (ctx.canPick(state.getFluidState())) boxes.add(new AABB(pos));
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : boxes) {
            Vec3 at = box.clip(from, to).orElse(null);
            if (at == null) continue;
            double d = at.distanceToSqr(from);
            if (d < bestDist) { bestDist = d; best = new BlockHitResult(at, faceOf(box, at, from), pos.immutable(), box.contains(from)); }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 at, Vec3 from) {
        double e = 1.0E-7;
        if (Math.abs(at.x - box.minX) < e && from.x <= box.minX) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < e && from.x >= box.maxX) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < e && from.y <= box.minY) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < e && from.y >= box.maxY) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < e && from.z <= box.minZ) return Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < e && from.z >= box.maxZ) return Direction.SOUTH;
        Vec3 d = from.subtract(at);
        return nearest(d);
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    private static double frac(double v) { return v - Math.floor(v); }

    private static Direction nearest(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return d.y > 0 ? Direction.UP : Direction.DOWN;
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        // A later entity with the same id or UUID replaces the earlier one here, whereas the
        // game's server level refuses an entity whose UUID is already present.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    protected LevelEntityGetter<Entity> getEntities() { return entityGetter; }

    /**
     * Removed entities stay visible to getEntity and players until this runs, whereas the game
     * drops them from its lookups once removed.
     */
    protected void purgeRemoved() {
        entitiesById.values().removeIf(Entity::isRemoved);
        entitiesByUuid.values().removeIf(Entity::isRemoved);
    }

    public Entity getEntity(int id) { return entitiesById.get(id); }

    public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) { return entitiesByUuid.get(uuid) instanceof Player p ? p : null; }

    public Player getNearestPlayer(Entity entity, double range) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p == entity || p.isSpectator()) continue;
            double d = p.distanceToSqr(entity);
            if ((range < 0 || d < range * range) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(cls), box, filter);
    }

    // Events and effects that need an engine: no-ops here

    public void levelEvent(int type, BlockPos pos, int data) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void gameEvent(Entity entity, GameEvent event, BlockPos pos) {}
}
