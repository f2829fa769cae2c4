// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        this.effects = new DimensionSpecialEffects("overworld".equals(dimension.location().getPath()) ? 192.0F : Float.NaN);
    }

    /** The blocks as the chunk packets bring them: those of the in-process server's level of this dimension. */
    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerLevel source = server == null ? null : server.getLevel(dimension());
        return source == null ? super.getBlockState(pos) : source.getBlockState(pos);
    }

    /** The sounds asked for, in order (the stand-in has no sound engine). */
    public final java.util.List<net.minecraft.sounds.SoundEvent> playedSounds = new java.util.ArrayList<>();

    @Override
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playedSounds.add(sound);
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getEntities().getAll();
    }

    private float sunCosine(float partialTick) {
        double day = (getDayTime() + partialTick) / 24000.0 - 0.25;
        day -= Math.floor(day);
        double timeOfDay = (day * 2.0 + (0.5 - Math.cos(day * Math.PI) / 2.0)) / 3.0;
        return (float) Math.cos(timeOfDay * Math.PI * 2.0);
    }

    public Vec3 getSkyColor(Vec3 position, float partialTick) {
        float brightness = Math.clamp(sunCosine(partialTick) * 2.0F + 0.5F, 0.0F, 1.0F);
        return new Vec3(0.47 * brightness, 0.65 * brightness, 1.0 * brightness);
    }

    public Vec3 getCloudColor(float partialTick) {
        float brightness = Math.clamp(sunCosine(partialTick) * 2.0F + 0.5F, 0.0F, 1.0F) * 0.9F + 0.1F;
        return new Vec3(brightness, brightness, brightness * 0.85F + 0.15F * brightness);
    }

    public float getSkyDarken(float partialTick) {
        float light = Math.clamp(sunCosine(partialTick) * 2.0F + 0.2F, 0.0F, 1.0F);
        return light * 0.8F + 0.2F;
    }

    /**
     * The client's tick of its level: the server's time, then each entity copy held here (the server's entity tracker adds,
     * moves and removes them) ticked between its tick events.
     */
    public void tickEntities() {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerLevel source = server == null ? null : server.getLevel(dimension());
        if (source == null) return;
        gameTime = source.getGameTime();
        dayTime = source.getDayTime();
        purgeRemoved();
        for (Entity entity : getEntities().getAll())
            if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) {
                entity.tick();
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
            }
    }

    /** The chunks the server has sent this client: those its chunk map tracks for the client's player. */
    @Override
    public boolean hasChunk(int x, int z) {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var player = net.minecraft.client.Minecraft.getInstance().player;
        var viewer = server == null || player == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        return viewer != null && viewer.level().dimension() == dimension() && viewer.serverLevel().getChunkSource().chunkMap.isChunkTracked(viewer, x, z);
    }

    /** The registries the server sent at login (here the in-process server's own). */
    @Override
    public net.minecraft.core.RegistryAccess registryAccess() {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.registryAccess() : super.registryAccess();
    }
}
