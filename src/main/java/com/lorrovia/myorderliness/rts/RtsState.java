/*
 * Network payload telling a client its top-down session state: an active flag, the player's
 * position and rotation, the visible units and the UUIDs of enemies. STREAM_CODEC writes and reads
 * the fields in record order, and lists are capped at 2048 units and enemies and 32 tasks per
 * unit. closed() builds the inactive form sent when a session is refused or ends.
 */
package com.lorrovia.myorderliness.rts;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record RtsState(
        boolean active,
        Vec3 position,
        float yaw,
        float pitch,
        List<Unit> units,
        List<UUID> enemies
) implements CustomPacketPayload {

    public record Unit(int id, UUID uuid, int flags, int altitude, int taskCount, List<RtsTask> tasks) {
        /**
         * Shorter constructors default taskCount to 0 and tasks to an empty list.
         */
        public Unit(int id, UUID uuid, int flags, int altitude) {
            this(id, uuid, flags, altitude, 0, List.of());
        }
        public Unit(int id, UUID uuid) {
            this(id, uuid, 0, 0);
        }
    }

    /**
     * taskCount is encoded apart from the task list, so its value does not depend on the list's
     * size; decoding a unit with more than 32 tasks fails.
     */
    private static final StreamCodec<ByteBuf, Unit> UNIT_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Unit::id,
            UUIDUtil.STREAM_CODEC, Unit::uuid,
            ByteBufCodecs.VAR_INT, Unit::flags,
            ByteBufCodecs.INT, Unit::altitude,
            ByteBufCodecs.VAR_INT, Unit::taskCount,
            RtsTask.CODEC.apply(ByteBufCodecs.list(32)), Unit::tasks,
            Unit::new);

    private static final StreamCodec<ByteBuf, Vec3> POSITION_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3::x,
            ByteBufCodecs.DOUBLE, Vec3::y,
            ByteBufCodecs.DOUBLE, Vec3::z,
            Vec3::new);

    /**
     * Both sides must register the same identifier for this payload to be matched.
     */
    public static final Type<RtsState> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "rts_state_v3"));
    /**
     * Field order here defines the wire format, so reordering or adding a field changes what both
     * sides must read.
     */
    public static final StreamCodec<ByteBuf, RtsState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RtsState::active,
            POSITION_CODEC, RtsState::position,
            ByteBufCodecs.FLOAT, RtsState::yaw,
            ByteBufCodecs.FLOAT, RtsState::pitch,
            UNIT_CODEC.apply(ByteBufCodecs.list(2048)), RtsState::units,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(2048)), RtsState::enemies,
            RtsState::new);

    public static RtsState closed() {
        return new RtsState(false, Vec3.ZERO, 0, 0, List.of(), List.of());
    }

    @Override
    public @NotNull Type<RtsState> type() {
        return TYPE;
    }
}
