/*
 * A client-to-server packet for every ammo depot action, holding an action code, the depot's block
 * position, an ammo id string and a count. Factory methods fill the fields an action does not use
 * with NO_AMMO and 0. handle converts the id to a ResourceLocation and dispatches each known code
 * to the matching AmmoDepotOps method, along with the player and position.
 */
package com.lorrovia.myorderliness.common.network.ammodepot;

import com.lorrovia.myorderliness.common.register.blocks.ammodepot.AmmoDepotOps;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public record AmmoDepotActionPayload(
        int action, BlockPos pos, String ammoId, int count
) implements CustomPacketPayload {

    /**
     * These values are the wire form of the action field and need not follow the order of handle's
     * switch, but changing one makes packets that still send the old value map to a different
     * action or to none.
     */
    public static final int ACTION_REQUEST = 0;
    public static final int ACTION_DEPOSIT_EMERALD = 1;
    public static final int ACTION_DEPOSIT_BOX = 2;
    public static final int ACTION_WITHDRAW_BOX = 3;
    public static final int ACTION_SET_QTY = 4;
    public static final int ACTION_CLEAR = 5;
    public static final int ACTION_FILL = 6;
    public static final int ACTION_DEPOSIT_AMMO = 7;
    public static final int ACTION_DEPOSIT_ALL_AMMO = 8;
    public static final int ACTION_DEPOSIT_VOUCHER = 9;

    /**
     * Sent when an action has no ammo type, and handle maps it to null.
     */
    public static final String NO_AMMO = "";
    public static final int COUNT_ALL = -1;

    public static final Type<AmmoDepotActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "ammo_depot_action"));

    /**
     * Wire order is action, pos, ammoId, count, and BlockPos uses its own codec.
     */
    public static final StreamCodec<ByteBuf, AmmoDepotActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AmmoDepotActionPayload::action,
            BlockPos.STREAM_CODEC, AmmoDepotActionPayload::pos,
            ByteBufCodecs.STRING_UTF8, AmmoDepotActionPayload::ammoId,
            ByteBufCodecs.VAR_INT, AmmoDepotActionPayload::count,
            AmmoDepotActionPayload::new
    );

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Asks for a snapshot of the depot at pos to be sent back to the player.
     */
    public static AmmoDepotActionPayload request(BlockPos pos) {
        return new AmmoDepotActionPayload(ACTION_REQUEST, pos, NO_AMMO, 0);
    }

    /**
     * For actions that carry only a position, such as depositing or withdrawing the box, clearing,
     * filling or depositing all ammo.
     */
    public static AmmoDepotActionPayload simple(int action, BlockPos pos) {
        return new AmmoDepotActionPayload(action, pos, NO_AMMO, 0);
    }

    /**
     * The amount travels in the count field with no ammo id.
     */
    public static AmmoDepotActionPayload emeralds(BlockPos pos, int count) {
        return new AmmoDepotActionPayload(ACTION_DEPOSIT_EMERALD, pos, NO_AMMO, count);
    }

    public static AmmoDepotActionPayload vouchers(BlockPos pos, int count) {
        return new AmmoDepotActionPayload(ACTION_DEPOSIT_VOUCHER, pos, NO_AMMO, count);
    }

    /**
     * A null ammo id becomes NO_AMMO so that the STRING_UTF8 codec is always given a non-null
     * string.
     */
    public static AmmoDepotActionPayload setQty(BlockPos pos, ResourceLocation ammoId, int count) {
        return new AmmoDepotActionPayload(ACTION_SET_QTY, pos,
                ammoId == null ? NO_AMMO : ammoId.toString(), count);
    }

    public static AmmoDepotActionPayload depositAmmo(BlockPos pos, ResourceLocation ammoId, int count) {
        return new AmmoDepotActionPayload(ACTION_DEPOSIT_AMMO, pos,
                ammoId == null ? NO_AMMO : ammoId.toString(), count);
    }

    /**
     * An empty id skips parsing, and tryParse returns null for a malformed id, so setQty and
     * depositAmmo may receive null.
     */
    public static void handle(AmmoDepotActionPayload payload, ServerPlayer player) {
        BlockPos pos = payload.pos();
        if (pos == null) return;
        ResourceLocation ammoId = payload.ammoId() == null || payload.ammoId().isEmpty()
                ? null : ResourceLocation.tryParse(payload.ammoId());
        // count is forwarded unchanged and only to the emerald, voucher, quantity and ammo deposit
        // cases. Codes outside 0 to 9 fall to the empty default.
        switch (payload.action()) {
            case ACTION_REQUEST           -> AmmoDepotOps.sendSnapshot(player, pos);
            case ACTION_DEPOSIT_EMERALD   -> AmmoDepotOps.depositEmeralds(player, pos, payload.count());
            case ACTION_DEPOSIT_VOUCHER   -> AmmoDepotOps.depositVouchers(player, pos, payload.count());
            case ACTION_DEPOSIT_BOX       -> AmmoDepotOps.depositBox(player, pos);
            case ACTION_WITHDRAW_BOX      -> AmmoDepotOps.withdrawBox(player, pos);
            case ACTION_SET_QTY           -> AmmoDepotOps.setQty(player, pos, ammoId, payload.count());
            case ACTION_CLEAR             -> AmmoDepotOps.clearSelection(player, pos);
            case ACTION_FILL              -> AmmoDepotOps.fill(player, pos);
            case ACTION_DEPOSIT_AMMO      -> AmmoDepotOps.depositAmmo(player, pos, ammoId, payload.count());
            case ACTION_DEPOSIT_ALL_AMMO  -> AmmoDepotOps.depositAllAmmo(player, pos);
            default -> {}
        }
    }
}
