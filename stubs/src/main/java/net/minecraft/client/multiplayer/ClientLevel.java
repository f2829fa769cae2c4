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
     * The client's copy of the in-process server's level, kept as the game's packets keep it (time, entity spawns with their
     * synced data sent through its codecs, equipment, moves and removals), then each copy ticked between its tick events.
     */
    public void tickEntities() {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerLevel source = server == null ? null : server.getLevel(dimension());
        if (source == null) return;
        gameTime = source.getGameTime();
        dayTime = source.getDayTime();
        var player = net.minecraft.client.Minecraft.getInstance().player;
        java.util.Map<Entity, Entity> copies = new java.util.LinkedHashMap<>();
        for (Entity remote : source.getAllEntities()) {
            if (remote.isRemoved()) continue;
            if (player != null && remote.getUUID().equals(player.getUUID())) {
                equipment(remote, player);
                continue;
            }
            Entity local = getEntity(remote.getId());
            if (local == null || local.getType() != remote.getType()) {
                local = remote.getType().create(this);
                if (local == null) continue;
                local.setId(remote.getId());
                local.setUUID(remote.getUUID());
                local.moveTo(remote.getX(), remote.getY(), remote.getZ(), remote.getYRot(), remote.getXRot());
                follow(remote, local);
                addFreshEntity(local);
            }
            copies.put(local, remote);
        }
        for (Entity local : getEntities().getAll()) if (!copies.containsKey(local)) local.discard();
        purgeRemoved();
        copies.forEach((local, remote) -> {
            follow(remote, local);
            if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(local)).isCanceled()) {
                local.tick();
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(local));
            }
            // The server's move packets win over the copy's own motion.
            local.setPos(remote.getX(), remote.getY(), remote.getZ());
            local.setYRot(remote.getYRot());
            local.setXRot(remote.getXRot());
            local.setDeltaMovement(remote.getDeltaMovement());
            local.setOnGround(remote.onGround());
            if (remote instanceof net.minecraft.world.entity.LivingEntity from && local instanceof net.minecraft.world.entity.LivingEntity to) {
                to.yBodyRot = from.yBodyRot;
                to.yHeadRot = from.yHeadRot;
            }
        });
    }

    private void follow(Entity remote, Entity local) {
        var buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
        local.getEntityData().assignValues(remote.getEntityData().packAll().stream()
                .<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>>map(value -> value.copyThrough(buf)).toList());
        local.setPose(remote.getPose());
        local.setSprinting(remote.isSprinting());
        local.setShiftKeyDown(remote.isShiftKeyDown());
        local.setCustomName(remote.getCustomName());
        local.setCustomNameVisible(remote.isCustomNameVisible());
        equipment(remote, local);
    }

    /** Worn and held items as the equipment (and, for the player, inventory) packets send them. */
    private static void equipment(Entity remote, Entity local) {
        if (remote instanceof net.minecraft.world.entity.LivingEntity from && local instanceof net.minecraft.world.entity.LivingEntity to)
            for (var slot : net.minecraft.world.entity.EquipmentSlot.values())
                if (!net.minecraft.world.item.ItemStack.matches(from.getItemBySlot(slot), to.getItemBySlot(slot)))
                    to.setItemSlot(slot, from.getItemBySlot(slot).copy());
    }

    /** The registries the server sent at login (here the in-process server's own). */
    @Override
    public net.minecraft.core.RegistryAccess registryAccess() {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.registryAccess() : super.registryAccess();
    }
}
