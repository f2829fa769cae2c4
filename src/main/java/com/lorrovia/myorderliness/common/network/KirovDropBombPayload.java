/*
 * Relays the bomb button of an open KirovPermitMenu to the airship's attack controller. handle
 * drops the request unless the container id and menu type match, the id names a live VehicleEntity
 * in the sender's level, and any pilot found names the sender as commander. It then calls dropBomb
 * once and shows an action-bar line for an OK, NO_PILOT or NO_AMMO result.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.AirShipAttackController;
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
 * 基洛夫 —— 投弹按钮 UI 专用通道。
 *
 * <p>服务端流程：
 * <ol>
 *   <li>校验容器 ID 与 {@link KirovPermitMenu}</li>
 *   <li>调用 {@link AirShipAttackController#dropBomb}</li>
 *   <li>根据结果在动作栏提示：开始投弹 / 没有驾驶员 / 没有炸弹</li>
 * </ol>
 */
public record KirovDropBombPayload(int containerId, int vehicleEntityId)
        implements CustomPacketPayload {

    public static final Type<KirovDropBombPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "kirov_drop_bomb"));

    public static final StreamCodec<ByteBuf, KirovDropBombPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, KirovDropBombPayload::containerId,
            ByteBufCodecs.INT, KirovDropBombPayload::vehicleEntityId,
            KirovDropBombPayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(KirovDropBombPayload payload, ServerPlayer player) {
        var container = player.containerMenu;
        if (container.containerId != payload.containerId()) return;
        if (!(container instanceof KirovPermitMenu)) return;

        var level = player.serverLevel();
        var vehicle = level.getEntity(payload.vehicleEntityId());
        // A dead or missing vehicle, or an entity that is not a VehicleEntity, ends handling
        // silently.
        if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive()) return;
        // A crew whose pilot serves another commander is not the sender's to command.
        AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
        // A rejected request reaches neither dropBomb nor any message, so the player sees nothing.
        if (pilot != null && !player.getUUID().equals(pilot.getCommanderUuid())) return;

        // dropBomb is called once per accepted packet, so each click asks again.
        var result = AirShipAttackController.dropBomb(ve);
        // The boolean true on each displayClientMessage puts the text on the action bar rather
        // than in chat.
        switch (result) {
            case OK -> player.displayClientMessage(
                    Component.translatable("message.myorderliness.kirov_permit.drop_start"), true);
            case NO_PILOT -> player.displayClientMessage(
                    Component.translatable("message.myorderliness.kirov_permit.no_pilot"), true);
            case NO_AMMO -> player.displayClientMessage(
                    Component.translatable("message.myorderliness.kirov_permit.no_ammo"), true);
            default -> { /* other results: no message */ }
        }
    }
}
