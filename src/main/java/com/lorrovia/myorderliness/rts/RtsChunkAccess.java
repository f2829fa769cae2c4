/*
 * Declares a lookup yielding an integer for a player and chunk position.
 */
package com.lorrovia.myorderliness.rts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public interface RtsChunkAccess {
    int myorderliness$view(ServerPlayer player, ChunkPos pos);
}
