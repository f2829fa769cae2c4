/*
 * A single client-to-server packet for every military ammo action, holding an action code, an ammo
 * id as a string and a count. Static factories build the common shapes. handle parses the id and
 * dispatches on the code to MilitaryAmmoOps, where the requested operation is carried out for the
 * sending player.
 */
package com.lorrovia.myorderliness.common.network.ammo;

import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoOps;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public record MilitaryAmmoActionPayload(int action, String ammoId, int count) implements CustomPacketPayload {
    /**
     * Action codes travel as VAR_INT and are matched by handle's switch, and a code with no case
     * is ignored.
     */
    public static final int ACTION_REQUEST = 0;
    public static final int ACTION_WITHDRAW = 1;
    public static final int ACTION_DEPOSIT = 2;
    public static final int ACTION_DEPOSIT_ALL = 3;
    public static final int ACTION_WITHDRAW_ALL = 4;

    /**
     * The id sent when an action concerns no ammo type, which handle turns into a null
     * ResourceLocation.
     */
    public static final String NO_AMMO = "";
    public static final int COUNT_ALL = -1;

    public static final Type<MilitaryAmmoActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "military_ammo_action"));

    /**
     * Action and count are VAR_INT, so small values take one byte, and the field order here is the
     * wire order.
     */
    public static final StreamCodec<ByteBuf, MilitaryAmmoActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MilitaryAmmoActionPayload::action,
            ByteBufCodecs.STRING_UTF8, MilitaryAmmoActionPayload::ammoId,
            ByteBufCodecs.VAR_INT, MilitaryAmmoActionPayload::count,
            MilitaryAmmoActionPayload::new
    );

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Asks the server to send this player a snapshot through MilitaryAmmoOps.sendSnapshot.
     */
    public static MilitaryAmmoActionPayload request() {
        return new MilitaryAmmoActionPayload(ACTION_REQUEST, NO_AMMO, 0);
    }

    /**
     * For the all-items actions, whose handlers are not passed ammoId or count.
     */
    public static MilitaryAmmoActionPayload bulk(int action) {
        return new MilitaryAmmoActionPayload(action, NO_AMMO, 0);
    }

    /**
     * A null id is sent as NO_AMMO, which handle maps back to null.
     */
    public static MilitaryAmmoActionPayload ammo(int action, ResourceLocation ammoId, int count) {
        return new MilitaryAmmoActionPayload(action, ammoId == null ? NO_AMMO : ammoId.toString(), count);
    }

    public static void handle(MilitaryAmmoActionPayload payload, ServerPlayer player) {
        // An empty id skips parsing, and tryParse yields null for a malformed id instead of
        // throwing, so withdraw and depositOne may be called with a null id.
        ResourceLocation ammoId = payload.ammoId() == null || payload.ammoId().isEmpty()
                ? null : ResourceLocation.tryParse(payload.ammoId());
        switch (payload.action()) {
            case ACTION_REQUEST      -> MilitaryAmmoOps.sendSnapshot(player);
            case ACTION_WITHDRAW     -> MilitaryAmmoOps.withdraw(player, ammoId, payload.count());
            case ACTION_DEPOSIT      -> MilitaryAmmoOps.depositOne(player, ammoId, payload.count());
            case ACTION_DEPOSIT_ALL  -> MilitaryAmmoOps.depositAll(player);
            case ACTION_WITHDRAW_ALL -> MilitaryAmmoOps.withdrawAll(player);
            default -> {}
        }
    }
}
