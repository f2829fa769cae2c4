/*
 * Orders one vehicle's driver to head back, with the vehicle resolved and checked through
 * SodayoPermitMenu from the container and entity ids. The destination is chosen inside the
 * driver's driveBack. This handler only reports the outcome, with separate messages for a missing
 * driver, a return that started, and a driver with no boarding position.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.client.menu.SodayoPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * C→S：列车长选定单车后下达「返回」——复用 {@link ArmyEntity#driveBack()}，
 * 无登车点时提示玩家。
 */
public record SodayoReturnPayload(int containerId, int vehicleEntityId) implements CustomPacketPayload {

    public static final Type<SodayoReturnPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "sodayo_return"));

    /**
     * Only the menu and vehicle ids travel; no destination is sent.
     */
    public static final StreamCodec<ByteBuf, SodayoReturnPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, SodayoReturnPayload::containerId,
            ByteBufCodecs.INT, SodayoReturnPayload::vehicleEntityId,
            SodayoReturnPayload::new
    );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SodayoReturnPayload payload, ServerPlayer player) {
        VehicleEntity ve = SodayoPermitMenu.resolveTargetVehicle(
                player, payload.containerId(), payload.vehicleEntityId());
        // A rejected container id or vehicle id ends the request without a message.
        if (ve == null) return;
        ArmyEntity driver = SodayoPermitMenu.driverOf(ve);
        if (driver == null) {
            player.displayClientMessage(Component.translatable(
                    "message.myorderliness.sodayo_permit.no_driver"), true);
            return;
        }
        // driveBack both starts the return and reports whether it could; false is shown as a
        // missing boarding position.
        if (driver.driveBack()) {
            player.displayClientMessage(Component.translatable(
                    "message.myorderliness.sodayo_permit.returning"), true);
        } else {
            player.displayClientMessage(Component.translatable(
                    "message.myorderliness.sodayo_permit.no_board_pos"), true);
        }
    }
}
