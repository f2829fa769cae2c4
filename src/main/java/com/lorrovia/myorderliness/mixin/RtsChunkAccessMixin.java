package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.rts.RtsChunkAccess;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ChunkMap.class)
public abstract class RtsChunkAccessMixin implements RtsChunkAccess {

    @Shadow
    @Final
    Map<UUID, ChunkPos> trackingCentres;

    @Shadow
    abstract int getPlayerViewDistance(ServerPlayer player);

    /**
     * Makes the chunk the player's tracking centre, so the move(player) that follows sends the
     * chunks around the RTS camera (or, on exit, around the player again). Returns the player's
     * view distance, which RtsSessions widens by one for its chunk lease.
     */
    @Override
    public int myorderliness$view(ServerPlayer player, ChunkPos pos) {
        trackingCentres.put(player.getUUID(), pos);
        return getPlayerViewDistance(player);
    }
}
