// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ChunkMap {
    final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /**
     * The entity tracker, as its packets would: the in-process client, while it plays as a player of this level, gets a copy
     * of each entity within 128 blocks of that player (same id, saved state), then its moves and seats each tick; a copy whose
     * entity is gone is discarded.
     */
    void trackEntities() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer viewer = mc.player == null || mc.level == null ? null : level.getServer().getPlayerList().getPlayer(mc.player.getUUID());
        if (viewer == null || viewer.level() != level || mc.level.dimension() != level.dimension()) return;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Player) continue;
            Entity copy = mc.level.getEntity(e.getId());
            if (copy == null && !e.isRemoved() && e.distanceToSqr(viewer) < 128.0 * 128.0 && (copy = e.getType().create(mc.level)) != null) {
                copy.load(e.saveWithoutId(new CompoundTag()));
                copy.setId(e.getId());
                mc.level.addFreshEntity(copy);
            }
            if (copy == null) continue;
            if (e.isRemoved()) {
                copy.discard();
                continue;
            }
            copy.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            Entity vehicle = e.getVehicle() == null ? null : mc.level.getEntity(e.getVehicle().getId());
            if (copy.getVehicle() != vehicle) {
                copy.stopRiding();
                if (vehicle != null) copy.startRiding(vehicle, true);
            }
        }
    }
}
