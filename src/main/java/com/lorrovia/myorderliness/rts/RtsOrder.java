/*
 * Carries one RTS command to the server as a custom network payload, made up of an action code,
 * the UUIDs of the units it targets, a world point, an altitude and an amount. STREAM_CODEC writes
 * and reads these fields in record order. The shorter constructors fill in defaults, so callers
 * that do not need altitude or amount can omit them.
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

public record RtsOrder(int action, List<UUID> units, Vec3 point, int altitude, int amount) implements CustomPacketPayload {
    /**
     * Action codes carried in the action field; RtsOrders.handle also accepts codes 20 to 25,
     * which have no named constant here.
     */
    public static final int MOVE = 0;
    public static final int DESIGNATE = 1;
    public static final int AUTHORIZE = 2;
    public static final int NAVIGATE = 3;
    public static final int PATROL = 4;
    public static final int TAKEOFF = 5;
    public static final int RETURN = 6;
    public static final int RETURN_POINT = 7;
    public static final int ALTITUDE = 8;
    public static final int RUN = 9;
    public static final int SKIP = 10;
    public static final int CLEAR = 11;
    public static final int PAUSE = 12;
    public static final int ASSEMBLE = 13;
    public static final int DISMISS = 14;
    public static final int DEAUTHORIZE = 15;

    /**
     * Defaults amount to 1.
     */
    public RtsOrder(int action, List<UUID> units, Vec3 point, int altitude) {
        this(action, units, point, altitude, 1);
    }

    public RtsOrder(int action, List<UUID> units, Vec3 point) {
        // Passes Integer.MIN_VALUE as the altitude and, through the four-argument constructor, 1
        // as the amount.
        this(action, units, point, Integer.MIN_VALUE);
    }

    /**
     * Three raw doubles, so NaN or infinite coordinates survive decoding; RtsOrders.handle checks
     * finiteness before reusing the point.
     */
    public static final StreamCodec<ByteBuf, Vec3> POSITION_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3::x,
            ByteBufCodecs.DOUBLE, Vec3::y,
            ByteBufCodecs.DOUBLE, Vec3::z,
            Vec3::new);

    public static final Type<RtsOrder> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "rts_order_v3"));
    /**
     * Decoding rejects unit lists longer than 2048 entries, the same limit handle checks. Altitude
     * is a fixed-width INT, while action and amount are VAR_INT; the field order here defines the
     * wire layout.
     */
    public static final StreamCodec<ByteBuf, RtsOrder> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RtsOrder::action,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(2048)), RtsOrder::units,
            POSITION_CODEC, RtsOrder::point,
            ByteBufCodecs.INT, RtsOrder::altitude,
            ByteBufCodecs.VAR_INT, RtsOrder::amount,
            RtsOrder::new);

    @Override
    public @NotNull Type<RtsOrder> type() {
        return TYPE;
    }
}
