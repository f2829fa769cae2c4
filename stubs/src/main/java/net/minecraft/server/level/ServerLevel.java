// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private net.minecraft.world.damagesource.DamageSources damageSources;
    private int clearWeatherTime, rainTime;
    /** Each scheduled block or fluid tick with the game time it is due; a position asks once per block or fluid until it has run. */
    private final Map<ScheduledTick, Long> scheduledTicks = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(storageFolder(server.getWorldPath(), dimension).resolve("data"), server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }

    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Iterable<Entity> getAllEntities() { return getEntities().getAll(); }

    /** The weather as the weather command sets it: clear for clearTime ticks, or rain (thunder is not kept) for weatherTime ticks. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        clearWeatherTime = clearTime;
        rainTime = weatherTime;
        this.raining = raining;
    }

    /** One level tick: time, weather, the level tick events, then every entity not riding another (riders tick after their vehicle). */
    public void tick() {
        gameTime++;
        dayTime++;
        // Clear while the clear time runs, else as set until its time runs out and it turns; the rain level follows by 0.01 a tick.
        if (clearWeatherTime > 0) { clearWeatherTime--; raining = false; }
        else if (rainTime > 0 && --rainTime == 0) raining = !raining;
        rainLevel = Math.clamp(rainLevel + (raining ? 0.01F : -0.01F), 0.0F, 1.0F);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        runScheduledTicks();
        for (Entity entity : getEntities().getAll()) if (!entity.isRemoved() && !entity.isPassenger()) tickEntity(entity);
        chunkSource.chunkMap.trackEntities();
        purgeRemoved();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /** A scheduled block or fluid tick: the position and the block or fluid that asked for it. */
    private record ScheduledTick(BlockPos pos, Object type) {}

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { scheduledTicks.putIfAbsent(new ScheduledTick(pos.immutable(), block), gameTime + delay); }

    @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) { scheduledTicks.putIfAbsent(new ScheduledTick(pos.immutable(), fluid), gameTime + delay); }

    /** Runs the due ticks whose block or fluid is still at their position. */
    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.entrySet().removeIf(e -> e.getValue() <= gameTime && due.add(e.getKey()));
        for (ScheduledTick t : due) {
            if (t.type() instanceof Block block && getBlockState(t.pos()).is(block)) getBlockState(t.pos()).tick(this, t.pos(), random);
            if (t.type() instanceof FlowingFluid fluid && getFluidState(t.pos()).getType() == fluid) fluid.tick(this, t.pos(), getFluidState(t.pos()));
        }
    }

    private void tickEntity(Entity entity) {
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            if (entity.isPassenger()) entity.rideTick();
            else entity.tick();
            if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity passenger : List.copyOf(entity.getPassengers())) if (!passenger.isRemoved()) tickEntity(passenger);
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) sent++;
        return sent;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    /** The vanilla layout: the overworld in the world folder, the nether in DIM-1, the end in DIM1, others under dimensions/. */
    private static java.nio.file.Path storageFolder(java.nio.file.Path world, ResourceKey<Level> dimension) {
        if (dimension == Level.OVERWORLD) return world;
        if (dimension == Level.NETHER) return world.resolve("DIM-1");
        if (dimension == Level.END) return world.resolve("DIM1");
        return world.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
}
