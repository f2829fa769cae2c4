/*
 * Sends the aircraft ridden by a soldier chosen in an open AH-6 or Mi-28 permit menu to patrol
 * around a target block, then marks that soldier as patrolling in the menu. The soldier's UUID
 * comes from the menu entry at the sent row index, and the live AirForceEntity it names must be
 * riding something. The router's boolean result decides whether the menu's patrol and return
 * bitsets change and whether the action-bar message is shown.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.client.menu.Ah6PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Mi28PermitMenu;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Patrol packet — sends the clicked soldier's aircraft to patrol around a center.
 *
 * <p>Server side: validates the active container is an {@link Ah6PermitMenu} or
 * {@link Mi28PermitMenu}, resolves the soldier and vehicle, then calls
 * {@link HeliAndPlaneCommandRouter#commandPatrol}. On success the soldier's
 * patrol bit is set and its return bit cleared in the menu.
 */
public record PatrolPayload(int containerId, int soldierIndex,
                            int targetX, int targetY, int targetZ)
        implements CustomPacketPayload {

    public static final Type<PatrolPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "patrol"));

    /**
     * The wire order is containerId, soldierIndex, X, Y, Z, all ints.
     */
    public static final StreamCodec<ByteBuf, PatrolPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT,  PatrolPayload::containerId,
                    ByteBufCodecs.INT,  PatrolPayload::soldierIndex,
                    ByteBufCodecs.INT,  PatrolPayload::targetX,
                    ByteBufCodecs.INT,  PatrolPayload::targetY,
                    ByteBufCodecs.INT,  PatrolPayload::targetZ,
                    PatrolPayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PatrolPayload payload, ServerPlayer player) {
        var container = player.containerMenu;
        if (container.containerId != payload.containerId()) return;

        UUID uuid = null;
        if (container instanceof Ah6PermitMenu ah6) {
            var e = ah6.getSoldierEntry(payload.soldierIndex());
            if (e != null) uuid = e.uuid();
        } else if (container instanceof Mi28PermitMenu mi28) {
            var e = mi28.getSoldierEntry(payload.soldierIndex());
            if (e != null) uuid = e.uuid();
        }
        if (uuid == null) return;

        var level = player.serverLevel();
        var entity = level.getEntity(uuid);
        if (!(entity instanceof AirForceEntity clicked) || !clicked.isAlive()) return;
        var vehicle = clicked.getVehicle();
        if (vehicle == null) return;

        BlockPos center = new BlockPos(payload.targetX(), payload.targetY(), payload.targetZ());
        // A false result from commandPatrol leaves both bitsets and the player's screen untouched.
        if (!HeliAndPlaneCommandRouter.commandPatrol(vehicle, center)) return;

        // There is one bit per row: index 3 gives 8, so patrolFlags 0b0001 becomes 0b1001 and
        // returnFlags 0b1010 becomes 0b0010. Java takes the shift count mod 32.
        int bit = 1 << payload.soldierIndex();
        // The menu is matched again because the pattern variables from the first lookup are out of
        // scope here. Both branches apply the same set-then-clear update.
        if (container instanceof Ah6PermitMenu ah6) {
            ah6.patrolFlags.set(ah6.patrolFlags.get() | bit);
            ah6.returnFlags.set(ah6.returnFlags.get() & ~bit);
        } else if (container instanceof Mi28PermitMenu mi28) {
            mi28.patrolFlags.set(mi28.patrolFlags.get() | bit);
            mi28.returnFlags.set(mi28.returnFlags.get() & ~bit);
        }
        // This message is shown for either menu type once the flags are written, and the boolean
        // true sends it to the action bar.
        player.displayClientMessage(
                Component.translatable("message.myorderliness.ah6_permit.patrol_start"),
                true);
    }
}
