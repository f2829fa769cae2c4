/*
 * Carries a server-to-client snapshot of a gun library: the block position, rows pairing each gun
 * id with its stored count, and the saved gun type selection. The codec is written by hand because
 * of the nested Row list. The wire layout is pos, then a row count followed by an id string and a
 * VarInt count for each row, then a selection count followed by the id strings. On the client,
 * handleClient passes the decoded snapshot to GunLibraryClient.accept.
 */
package com.lorrovia.myorderliness.common.network.gunlibrary;

import com.lorrovia.myorderliness.common.client.screen.gunlibrary.GunLibraryClient;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/** S2C：管枪箱快照——(枪型, 库内余量) 列表 + 枪种选择。 */
public record GunLibrarySyncPayload(BlockPos pos, List<Row> rows, List<ResourceLocation> selection)
        implements CustomPacketPayload {

    public static final Type<GunLibrarySyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "gun_library_sync"));

    public static final StreamCodec<ByteBuf, GunLibrarySyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                BlockPos.STREAM_CODEC.encode(buf, p.pos());
                // Each list is prefixed with its size so the decoder knows how many entries to
                // read.
                ByteBufCodecs.VAR_INT.encode(buf, p.rows().size());
                for (Row r : p.rows()) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, r.gunId().toString());
                    ByteBufCodecs.VAR_INT.encode(buf, r.count());
                }
                ByteBufCodecs.VAR_INT.encode(buf, p.selection().size());
                for (ResourceLocation id : p.selection()) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, id.toString());
                }
            },
            buf -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                int n = ByteBufCodecs.VAR_INT.decode(buf);
                List<Row> rows = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    String id = ByteBufCodecs.STRING_UTF8.decode(buf);
                    int count = ByteBufCodecs.VAR_INT.decode(buf);
                    // The count is read before the id is checked, so a row whose id fails to parse
                    // is dropped without losing stream alignment. For example, three rows with one
                    // bad id decode to two rows.
                    ResourceLocation loc = ResourceLocation.tryParse(id);
                    if (loc != null) rows.add(new Row(loc, count));
                }
                int m = ByteBufCodecs.VAR_INT.decode(buf);
                List<ResourceLocation> selection = new ArrayList<>(m);
                for (int i = 0; i < m; i++) {
                    // Selection ids that fail to parse are skipped in the same way, so the decoded
                    // list can be shorter than m.
                    ResourceLocation loc = ResourceLocation.tryParse(ByteBufCodecs.STRING_UTF8.decode(buf));
                    if (loc != null) selection.add(loc);
                }
                return new GunLibrarySyncPayload(pos, rows, selection);
            });

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(GunLibrarySyncPayload payload) {
        GunLibraryClient.accept(payload);
    }

    /**
     * One snapshot line: a gun type and how many of it the library holds.
     */
    public record Row(ResourceLocation gunId, int count) {}
}
