// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import io.netty.buffer.Unpooled;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

public class ChunkMap {
    final ServerLevel level;
    /** The server's view distance, in chunks. */
    int serverViewDistance = 10;
    /** Per player: the chunk its chunk view is centred on (its own chunk while absent). */
    final Map<UUID, ChunkPos> trackingCentres = new HashMap<>();
    /** Per player: the chunk it stood in at its last move. */
    private final Map<UUID, ChunkPos> lastChunks = new HashMap<>();

    ChunkMap(ServerLevel level) { this.level = level; }

    /** A player's view distance: the one its client asks for, within 2 and the server's. */
    int getPlayerViewDistance(ServerPlayer player) {
        return Math.clamp(player.requestedViewDistance(), 2, serverViewDistance);
    }

    /** The tracking centre follows the player into each new chunk it enters. */
    void move(ServerPlayer player) {
        ChunkPos chunk = player.chunkPosition();
        ChunkPos last = lastChunks.put(player.getUUID(), chunk);
        if (last != null && !last.equals(chunk)) trackingCentres.put(player.getUUID(), chunk);
    }

    public boolean isChunkTracked(ServerPlayer player, int x, int z) {
        ChunkPos centre = trackingCentres.getOrDefault(player.getUUID(), player.chunkPosition());
        return Math.max(Math.abs(x - centre.x), Math.abs(z - centre.z)) <= getPlayerViewDistance(player);
    }

    /**
     * The entity tracker, as its packets would: the in-process client, while it plays as a player of this level, gets a copy
     * of each entity within 128 blocks of that player from its spawn packet (type, id, UUID, position, rotation, motion, and the
     * spawn data of an IEntityWithComplexSpawn; no saved state), then each tick its moves, seats, synced data
     * (sent through its codecs), pose, names and equipment (the client's own player's seat and equipment too); a copy whose
     * entity is gone is discarded. The client level only ticks the copies.
     */
    void trackEntities() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer viewer = mc.player == null || mc.level == null ? null : level.getServer().getPlayerList().getPlayer(mc.player.getUUID());
        if (viewer == null || viewer.level() != level || mc.level.dimension() != level.dimension()) return;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Player) continue;
            Entity copy = mc.level.getEntity(e.getId());
            if (copy == null && !e.isRemoved() && e.distanceToSqr(viewer) < 128.0 * 128.0 && (copy = e.getType().create(mc.level)) != null) {
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                copy.setDeltaMovement(e.getDeltaMovement());
                if (e instanceof IEntityWithComplexSpawn spawn) {
                    var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), copy.level().registryAccess());
                    spawn.writeSpawnData(buf);
                    ((IEntityWithComplexSpawn) copy).readSpawnData(buf);
                }
                follow(e, copy);
                mc.level.addFreshEntity(copy);
            }
            if (copy == null) continue;
            if (e.isRemoved()) {
                copy.discard();
                continue;
            }
            follow(e, copy);
            copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            copy.setDeltaMovement(e.getDeltaMovement());
            copy.setOnGround(e.onGround());
            if (e instanceof LivingEntity from && copy instanceof LivingEntity to) {
                to.yBodyRot = from.yBodyRot;
                to.yHeadRot = from.yHeadRot;
            }
            Entity vehicle = e.getVehicle() == null ? null : mc.level.getEntity(e.getVehicle().getId());
            if (copy.getVehicle() != vehicle) {
                copy.stopRiding();
                if (vehicle != null) copy.startRiding(vehicle, true);
            }
        }
        equipment(viewer, mc.player);
        Entity seat = viewer.getVehicle() == null ? null : mc.level.getEntity(viewer.getVehicle().getId());
        if (mc.player.getVehicle() != seat) {
            mc.player.stopRiding();
            if (seat != null) mc.player.startRiding(seat, true);
        }
    }

    /** The entity data packet (every synced value through its codec), pose, names and equipment. */
    private static void follow(Entity e, Entity copy) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), copy.level().registryAccess());
        copy.getEntityData().assignValues(e.getEntityData().packAll().stream()
                .<SynchedEntityData.DataValue<?>>map(value -> value.copyThrough(buf)).toList());
        copy.setPose(e.getPose());
        copy.setSprinting(e.isSprinting());
        copy.setShiftKeyDown(e.isShiftKeyDown());
        copy.setCustomName(e.getCustomName());
        copy.setCustomNameVisible(e.isCustomNameVisible());
        equipment(e, copy);
    }

    /** Worn and held items as the equipment (and, for the player, inventory) packets send them. */
    private static void equipment(Entity e, Entity copy) {
        if (e instanceof LivingEntity from && copy instanceof LivingEntity to)
            for (EquipmentSlot slot : EquipmentSlot.values())
                if (!ItemStack.matches(from.getItemBySlot(slot), to.getItemBySlot(slot))) to.setItemSlot(slot, from.getItemBySlot(slot).copy());
    }
}
