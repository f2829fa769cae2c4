/*
 * A server-to-client list of ammo ids with counts, handed to MilitaryAmmoClient on arrival. A
 * hand-written codec writes a row count followed by each row's id string and count, and the
 * decoder reads them back in the same order.
 */
package com.lorrovia.myorderliness.common.network.ammo;

import com.lorrovia.myorderliness.common.client.screen.ammo.MilitaryAmmoClient;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record MilitaryAmmoSyncPayload(List<Row> rows) implements CustomPacketPayload {

    public record Row(ResourceLocation ammoId, int count) {}

    public static final Type<MilitaryAmmoSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "military_ammo_sync"));

    /**
     * StreamCodec.of pairs an encoder with a decoder, and both must walk the same layout: a
     * VAR_INT size, then for each row a STRING_UTF8 id and a VAR_INT count.
     */
    public static final StreamCodec<ByteBuf, MilitaryAmmoSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                ByteBufCodecs.VAR_INT.encode(buf, payload.rows().size());
                for (Row r : payload.rows()) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, r.ammoId().toString());
                    ByteBufCodecs.VAR_INT.encode(buf, r.count());
                }
            },
            buf -> {
                int n = ByteBufCodecs.VAR_INT.decode(buf);
                List<Row> rows = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    String id = ByteBufCodecs.STRING_UTF8.decode(buf);
                    int count = ByteBufCodecs.VAR_INT.decode(buf);
                    // A row whose id does not parse is skipped only after both of its fields are
                    // read, which keeps the buffer aligned, so the resulting list can be shorter
                    // than n.
                    ResourceLocation loc = ResourceLocation.tryParse(id);
                    if (loc != null) rows.add(new Row(loc, count));
                }
                return new MilitaryAmmoSyncPayload(rows);
            }
    );

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(MilitaryAmmoSyncPayload payload) {
        MilitaryAmmoClient.accept(payload);
    }
}
