/*
 * Lets a player with a KirovPermitMenu open stand down one airship. First it makes the same id,
 * menu-type, live-vehicle and commander checks as the other revoke packets. It then clears the
 * crew's tasks and the stored navigation data, zeroes the ship's control inputs, revokes and
 * dismounts every living air-force passenger, and confirms on the action bar. The payload is the
 * container id and the vehicle entity id as two ints.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.AirShipController;
import com.lorrovia.myorderliness.common.client.menu.KirovPermitMenu;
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
 * 基洛夫 —— 管理员撤销授权。
 *
 * <p>服务端流程：
 * <ol>
 *   <li>校验玩家打开的容器是 {@link KirovPermitMenu} 且 {@code containerId} 一致</li>
 *   <li>清舰队指令：{@link HeliAndPlaneCommandRouter#clearCrewTasks}</li>
 *   <li>清自动导航 NBT：{@link HeliAndPlaneCommandRouter#clearHeliNavNbt}</li>
 *   <li>清舰船级输入：{@link AirShipController#clearAllInputs}</li>
 *   <li>撤销乘员授权并踢出乘员</li>
 * </ol>
 */
public record KirovDeauthorizePayload(int containerId, int vehicleEntityId)
        implements CustomPacketPayload {

    public static final Type<KirovDeauthorizePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "kirov_deauthorize"));

    public static final StreamCodec<ByteBuf, KirovDeauthorizePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, KirovDeauthorizePayload::containerId,
            ByteBufCodecs.INT, KirovDeauthorizePayload::vehicleEntityId,
            KirovDeauthorizePayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(KirovDeauthorizePayload payload, ServerPlayer player) {
        var container = player.containerMenu;
        if (container.containerId != payload.containerId()) return;
        // Only the Kirov menu is accepted, so the same vehicle id sent from another permit menu
        // does nothing.
        if (!(container instanceof KirovPermitMenu)) return;

        var level = player.serverLevel();
        // The entity id is resolved only in the sender's own server level.
        var vehicle = level.getEntity(payload.vehicleEntityId());
        if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive()) return;
        // A crew whose pilot serves another commander is not the sender's to command.
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
        // A pilot whose commander UUID is null also fails this test, since equals against null is
        // false.
        if (pilot != null && !player.getUUID().equals(pilot.getCommanderUuid())) return;

        // 1) 远程航路与全体指令中断
        HeliAndPlaneCommandRouter.clearCrewTasks(ve);
        // Task and navigation state is cleared while the crew is still seated; the passenger loop
        // comes last.
        HeliAndPlaneCommandRouter.clearHeliNavNbt(ve);

        // 2) 船级主控指令状态清零
        AirShipController.clearAllInputs(ve);

        // 3) 撤销乘员授权并卸下乘员
        for (int i = 0; i < ve.getMaxPassengers(); i++) {
            // Seat indices run from 0 to getMaxPassengers minus one, and a seat without a living
            // AirForceEntity is skipped.
            var passenger = ve.getNthEntity(i);
            if (passenger instanceof AirForceEntity soldier && soldier.isAlive()) {
                soldier.setVehicleAuthorized(false);
                soldier.clearVehicleBinding();
                soldier.stopRiding();
            }
        }

        // 4) 给操作者一条已撤销授权提示（动作栏短消息）
        player.displayClientMessage(
                Component.translatable("message.myorderliness.kirov_permit.deauthorized"),
                true);
    }
}
