/*
 * Sends one vehicle's driver to an XZ point chosen in the permit menu. The handler lets
 * SodayoPermitMenu resolve and check the vehicle from the container and entity ids, and finds the
 * driver through driverOf. It then ends any patrol, starts a drive to the target at the vehicle's
 * current height and confirms in the action bar.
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
 * C→S：列车长选定单车后下达驾驶指令——把目标点交给对应司机，
 * Y 继承车辆当前高度，并取消其巡逻。
 */
public record SodayoGoToPayload(int containerId, int vehicleEntityId, int targetX, int targetZ) implements CustomPacketPayload {

    public static final Type<SodayoGoToPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "sodayo_go_to"));

    /**
     * Only X and Z travel over the wire; the height is taken from the vehicle on the server.
     */
    public static final StreamCodec<ByteBuf, SodayoGoToPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, SodayoGoToPayload::containerId,
            ByteBufCodecs.INT, SodayoGoToPayload::vehicleEntityId,
            ByteBufCodecs.INT, SodayoGoToPayload::targetX,
            ByteBufCodecs.INT, SodayoGoToPayload::targetZ,
            SodayoGoToPayload::new
    );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SodayoGoToPayload payload, ServerPlayer player) {
        VehicleEntity ve = SodayoPermitMenu.resolveTargetVehicle(
                player, payload.containerId(), payload.vehicleEntityId());
        // A null result from the menu's checks ends the request silently, whereas a missing driver
        // gets a message.
        if (ve == null) return;
        ArmyEntity driver = SodayoPermitMenu.driverOf(ve);
        if (driver == null) {
            player.displayClientMessage(Component.translatable(
                    "message.myorderliness.sodayo_permit.no_driver"), true);
            return;
        }
        // The patrol is ended before the drive target is set, and the confirmation names only X
        // and Z because the player does not choose Y.
        driver.cancelPatrol();
        // The cast truncates toward zero: a vehicle at Y 63.8 targets 63, and one at -0.5 targets
        // 0.
        driver.startDriveTo(new BlockPos(payload.targetX(), (int) ve.getY(), payload.targetZ()));
        player.displayClientMessage(Component.translatable(
                "message.myorderliness.sodayo_permit.go_to", payload.targetX(), payload.targetZ()), true);
    }
}
