/*
 * One order for a unit: an action code, a target block, a flight altitude and an amount. The
 * record can be sent over the network with CODEC, stored in NBT with save() and load(), and mapped
 * to a text key with key().
 */
package com.lorrovia.myorderliness.rts;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record RtsTask(int action, BlockPos point, int altitude, int amount) {
    /**
     * Action codes sent in RtsTask.action; key() maps each one except GO to its own key.
     */
    public static final int GO = 20, PATROL = 21, SCAN = 22, STRIKE = 23, BOMB = 24, DROP = 25;
    public static final StreamCodec<ByteBuf, RtsTask> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RtsTask::action, BlockPos.STREAM_CODEC, RtsTask::point,
            ByteBufCodecs.INT, RtsTask::altitude, ByteBufCodecs.VAR_INT, RtsTask::amount, RtsTask::new);
    /**
     * Keeps the target's x and z but uses the altitude as height: point (10, 64, -5) with altitude
     * 120 gives (10, 120, -5).
     */
    public BlockPos flightPoint() { return new BlockPos(point.getX(), altitude, point.getZ()); }
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The target is packed into a single long and unpacked by BlockPos.of() in load(); the
        // altitude is stored under "Y".
        tag.putInt("Action", action); tag.putLong("Point", point.asLong());
        tag.putInt("Y", altitude); tag.putInt("Amount", amount); return tag;
    }
    public static RtsTask load(CompoundTag tag) {
        // Missing keys read as 0, so an empty tag loads as action 0 at the origin, which key()
        // treats as "navigate".
        return new RtsTask(tag.getInt("Action"), BlockPos.of(tag.getLong("Point")), tag.getInt("Y"), tag.getInt("Amount"));
    }
    public static String key(int action) {
        return switch (action) {
            case PATROL -> "patrol";
            case SCAN -> "scan";
            case STRIKE -> "strike";
            case BOMB -> "bomb";
            case DROP -> "drop";
            // GO and any unknown code both fall back to "navigate".
            default -> "navigate";
        };
    }
}
