/*
 * Server-to-client payload for the team entry screen: whether joining a team is required, the
 * teams that can be chosen, and an error message. The codec writes these in that order, with the
 * choices as a VarInt count followed by fixed-order rows. The client hands the decoded state to
 * TeamEntryClient.accept.
 */
package com.lorrovia.myorderliness.common.network.team;

import com.lorrovia.myorderliness.common.client.screen.team.TeamEntryClient;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 服务端 → 客户端：同步必须入队状态与队伍列表。 */
public record TeamEntryState(boolean required, List<Choice> choices, String error)
        implements CustomPacketPayload {
    public static final Type<TeamEntryState> TYPE =
            new Type<>(ResourceLocation.parse("myorderliness:team_entry_state"));
    public static final StreamCodec<ByteBuf, TeamEntryState> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeBoolean(p.required);
        ByteBufCodecs.VAR_INT.encode(buf, p.choices.size());
        for (Choice row : p.choices) {
            // Each leader UUID is sent as two raw longs, 16 fixed bytes, and rebuilt at 376 from
            // the two reads in the same most-then-least order.
            buf.writeLong(row.leader.getMostSignificantBits());
            buf.writeLong(row.leader.getLeastSignificantBits());
            ByteBufCodecs.STRING_UTF8.encode(buf, row.name);
            ByteBufCodecs.STRING_UTF8.encode(buf, row.leaderName);
            ByteBufCodecs.VAR_INT.encode(buf, row.members);
        }
        ByteBufCodecs.STRING_UTF8.encode(buf, p.error);
    }, buf -> {
        boolean required = buf.readBoolean();
        int n = ByteBufCodecs.VAR_INT.decode(buf);
        // The count is bounded to 0..32768 before it presizes the list, so an out-of-range value
        // throws instead of driving a large allocation.
        if (n < 0 || n > 32768) throw new IllegalArgumentException("Invalid team count");
        ArrayList<Choice> choices = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            choices.add(new Choice(
                    new UUID(buf.readLong(), buf.readLong()),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));
        }
        // The error string comes last, after all choices, matching the writer; List.copyOf yields
        // an unmodifiable list.
        return new TeamEntryState(required, List.copyOf(choices), ByteBufCodecs.STRING_UTF8.decode(buf));
    });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handleClient(TeamEntryState state) { TeamEntryClient.accept(state); }

    /**
     * One selectable team: leader UUID as its key, display names, and a member count.
     */
    public record Choice(UUID leader, String name, String leaderName, int members) {}
}
