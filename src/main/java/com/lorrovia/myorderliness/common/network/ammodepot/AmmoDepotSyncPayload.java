/*
 * A server-to-client snapshot of one ammo depot, holding its position, its quota, whether a box is
 * present and the box's round count. It also carries three row lists for box contents, selection
 * and stock. The codec writes the scalar fields and then the three lists through encodeRows, and
 * the decoder reads them back in the same order through decodeRows. handleClient passes the result
 * to AmmoDepotClient.
 */
package com.lorrovia.myorderliness.common.network.ammodepot;

import com.lorrovia.myorderliness.common.client.screen.ammodepot.AmmoDepotClient;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record AmmoDepotSyncPayload(
        BlockPos pos,
        int quota,
        boolean boxPresent,
        int boxRounds,
        List<Row> boxRows,
        List<Row> selRows,
        List<Row> stockRows
) implements CustomPacketPayload {

    public record Row(ResourceLocation ammoId, int count) {}

    public static final Type<AmmoDepotSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "ammo_depot_sync"));

    /**
     * Field order must match between the two lambdas, because the three lists are told apart only
     * by their position.
     */
    public static final StreamCodec<ByteBuf, AmmoDepotSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                BlockPos.STREAM_CODEC.encode(buf, payload.pos());
                ByteBufCodecs.VAR_INT.encode(buf, payload.quota());
                ByteBufCodecs.BOOL.encode(buf, payload.boxPresent());
                ByteBufCodecs.VAR_INT.encode(buf, payload.boxRounds());
                encodeRows(buf, payload.boxRows());
                encodeRows(buf, payload.selRows());
                encodeRows(buf, payload.stockRows());
            },
            buf -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                int quota = ByteBufCodecs.VAR_INT.decode(buf);
                boolean boxPresent = ByteBufCodecs.BOOL.decode(buf);
                int boxRounds = ByteBufCodecs.VAR_INT.decode(buf);
                // Java evaluates constructor arguments left to right, so the three decodeRows
                // calls read box, selection and stock rows in the order they were written.
                return new AmmoDepotSyncPayload(pos, quota, boxPresent, boxRounds,
                        decodeRows(buf), decodeRows(buf), decodeRows(buf));
            }
    );

    private static void encodeRows(ByteBuf buf, List<Row> rows) {
        // A null list is written as zero rows and a null id as an empty string, so neither stops
        // the encoding.
        List<Row> safe = rows == null ? List.of() : rows;
        ByteBufCodecs.VAR_INT.encode(buf, safe.size());
        for (Row r : safe) {
            ByteBufCodecs.STRING_UTF8.encode(buf, r.ammoId() == null ? "" : r.ammoId().toString());
            ByteBufCodecs.VAR_INT.encode(buf, r.count());
        }
    }

    private static List<Row> decodeRows(ByteBuf buf) {
        int n = ByteBufCodecs.VAR_INT.decode(buf);
        // Capacity is clamped at zero, so a negative count gives an empty list: n = -1 gives
        // capacity 0 and the loop never runs. Unparseable ids are dropped after both fields are
        // read.
        List<Row> rows = new ArrayList<>(Math.max(0, n));
        for (int i = 0; i < n; i++) {
            String id = ByteBufCodecs.STRING_UTF8.decode(buf);
            int count = ByteBufCodecs.VAR_INT.decode(buf);
            ResourceLocation loc = ResourceLocation.tryParse(id);
            if (loc != null) rows.add(new Row(loc, count));
        }
        return rows;
    }

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(AmmoDepotSyncPayload payload) {
        AmmoDepotClient.accept(payload);
    }
}
