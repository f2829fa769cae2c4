/*
 * Starts a patrol for one vehicle's driver around an XZ centre chosen in the permit menu. The flow
 * matches the go-to and return requests: SodayoPermitMenu resolves the vehicle from the container
 * and entity ids, driverOf finds its driver, and a missing driver is reported to the player. The
 * centre's Y comes from the vehicle, and the player sees the centre coordinates in the action bar.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.client.menu.SodayoPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * C→S：列车长选定车辆后下达巡逻指令——以给定 XZ 为中心、车辆当前高度为 Y，
 * 交给该车司机的 {@link ArmyEntity#startPatrol}。
 */
public record SodayoPatrolPayload(int containerId, int vehicleEntityId, int centerX, int centerZ)
        implements CustomPacketPayload {

    public static final Type<SodayoPatrolPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "sodayo_patrol"));

    /**
     * Four ints in declaration order; the height is not sent.
     */
    public static final StreamCodec<ByteBuf, SodayoPatrolPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, SodayoPatrolPayload::containerId,
            ByteBufCodecs.INT, SodayoPatrolPayload::vehicleEntityId,
            ByteBufCodecs.INT, SodayoPatrolPayload::centerX,
            ByteBufCodecs.INT, SodayoPatrolPayload::centerZ,
            SodayoPatrolPayload::new
    );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SodayoPatrolPayload payload, ServerPlayer player) {
        VehicleEntity ve = SodayoPermitMenu.resolveTargetVehicle(
                player, payload.containerId(), payload.vehicleEntityId());
        // Returns without a message when the menu's checks reject the container id or the vehicle
        // id.
        if (ve == null) return;
        ArmyEntity driver = SodayoPermitMenu.driverOf(ve);
        if (driver == null) {
            player.displayClientMessage(Component.translatable(
                    "message.myorderliness.sodayo_permit.no_driver"), true);
            return;
        }
        // Y is the vehicle's height truncated toward zero, so 70.9 becomes 70; unlike
        // SodayoGoToPayload, this handler cancels nothing before starting.
        driver.startPatrol(new BlockPos(payload.centerX(), (int) ve.getY(), payload.centerZ()));
        player.displayClientMessage(Component.translatable(
                "message.myorderliness.sodayo_permit.patrol", payload.centerX(), payload.centerZ()), true);
    }
}
