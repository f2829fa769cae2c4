/*
 * Handles a single request from the permit menu that unmounts every soldier from each vehicle
 * ridden by a soldier the menu lists. The handler checks that the matching menu is open and walks
 * its soldier entries, resolving each riding vehicle only once. It collects that vehicle's living
 * soldier passengers, then for each one clears any drive target, revokes vehicle authorization and
 * dismounts it. The number of soldiers dismounted picks which action-bar message the player sees.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.client.menu.SodayoPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.NotNull;

/**
 * C→S：列车长按「解除授权」——一键收回名下载具，让士兵从骑乘载具恢复成独立步兵。
 * <p>
 * 只处理 {@link SodayoPermitMenu} 当前列出的士兵（{@link SodayoPermitMenu.SoldierEntry}）所乘坐的载具：
 * 对其上每位存活士兵清除驾驶目标（{@link ArmyEntity#clearDriveTo}）、撤销载具授权并下车。
 */
public record SodayoDeauthorizePayload(int containerId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SodayoDeauthorizePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("myorderliness", "sodayo_deauthorize"));

    public static final StreamCodec<ByteBuf, SodayoDeauthorizePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, SodayoDeauthorizePayload::containerId,
            SodayoDeauthorizePayload::new
    );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SodayoDeauthorizePayload payload, ServerPlayer player) {
        AbstractContainerMenu container = player.containerMenu;
        if (container.containerId != payload.containerId()) return;
        // The pattern variable gives the soldier list of the menu open on the server, not a list
        // sent by the client.
        if (!(container instanceof SodayoPermitMenu menu)) return;

        ServerLevel level = player.serverLevel();
        Set<Integer> doneVehicles = new HashSet<>(); // 同载具只拆一次
        int dismissed = 0;
        for (SodayoPermitMenu.SoldierEntry entry : menu.getSoldiers()) {
            Entity e = level.getEntity(entry.id());
            // An entry whose entity is gone, dead or not a soldier is skipped and does not add to
            // the count.
            if (!(e instanceof AbstractSoldier soldier) || !soldier.isAlive()) continue;
            // 士兵须当前正在乘坐载具。
            if (!(soldier.getVehicle() instanceof VehicleEntity ve)) continue;
            // Set.add returns false for an id already seen, so two listed soldiers in the same
            // vehicle cause it to be processed once.
            if (!doneVehicles.add(ve.getId())) continue;
            // 先收集乘员再逐个下车，避免边遍历边改乘客列表。
            List<AbstractSoldier> crew = new ArrayList<>();
            // Scans every seat index, so soldiers aboard who are not in the menu's list are
            // unmounted too; empty seats and non-soldier passengers are passed over.
            for (int i = 0; i < ve.getMaxPassengers(); i++) {
                Entity p = ve.getNthEntity(i);
                if (p instanceof AbstractSoldier s && s.isAlive()) crew.add(s);
            }
            for (AbstractSoldier member : crew) {
                // 清除手动驾驶目标。
                if (member instanceof ArmyEntity army) {
                    army.clearDriveTo();
                }
                // 撤销载具授权并下车。
                member.setVehicleAuthorized(false);
                // This applies to every collected soldier, including those that are not ArmyEntity
                // and so skipped the drive-target step.
                member.stopRiding();
                // Counts soldiers actually unmounted: two listed soldiers sharing a vehicle that
                // carries three soldiers give 3, not 2.
                dismissed++;
            }
        }
        // With zero soldiers unmounted, the message without a count is shown instead.
        player.displayClientMessage(dismissed > 0
                        ? Component.translatable("message.myorderliness.sodayo_permit.deauthorize_done", dismissed)
                        : Component.translatable("message.myorderliness.sodayo_permit.deauthorized"),
                true);
    }
}
