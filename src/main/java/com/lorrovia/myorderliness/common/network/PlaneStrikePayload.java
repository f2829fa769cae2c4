/*
 * Starts or stops a strike order against a block target, stored as a flag and a packed position in
 * the vehicle's persistent data. applyStrike clears crew tasks, navigation data, the landing flag
 * and any scan, then writes the two strike keys. readStrikeTarget unpacks the position, and
 * stopStrike removes the strike and scan keys together. handle checks that the open menu matches
 * the sent id and is one of two permit menus, that the vehicle is alive, and that the player is
 * the pilot's commander. A stop is honoured before the fixed-wing and control checks; a start must
 * pass them.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record PlaneStrikePayload(int containerId, int vehicleEntityId, int targetX, int targetY, int targetZ,
		boolean start) implements CustomPacketPayload {

	public static final Type<PlaneStrikePayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("myorderliness", "planestrike"));

	public static final StreamCodec<ByteBuf, PlaneStrikePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.INT,
			PlaneStrikePayload::containerId,
			ByteBufCodecs.INT, PlaneStrikePayload::vehicleEntityId,
			ByteBufCodecs.INT, PlaneStrikePayload::targetX,
			ByteBufCodecs.INT, PlaneStrikePayload::targetY,
			ByteBufCodecs.INT, PlaneStrikePayload::targetZ,
			ByteBufCodecs.BOOL, PlaneStrikePayload::start,
			PlaneStrikePayload::new);

	public static final String STRIKE_NBT = "MyOrderlinessStrike";
	/**
	 * Holds the target as a single long produced by BlockPos.asLong.
	 */
	public static final String STRIKE_TARGET_NBT = "MyOrderlinessStrikeTarget";

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void clearStrikeData(CompoundTag data) {
		data.remove(STRIKE_NBT);
		data.remove(STRIKE_TARGET_NBT);
	}

	/**
	 * Checks only the target key, not STRIKE_NBT. clearStrikeData removes both keys together, so
	 * they are normally present or absent as a pair.
	 */
	@Nullable
	public static BlockPos readStrikeTarget(VehicleEntity ve) {
		CompoundTag data = ve.getPersistentData();
		if (!data.contains(STRIKE_TARGET_NBT))
			return null;
		return BlockPos.of(data.getLong(STRIKE_TARGET_NBT));
	}

	public static void applyStrike(VehicleEntity ve, BlockPos target) {
		// 清除机组任务、导航、返航与扫描标记, 然后写入派遣目标
		HeliAndPlaneCommandRouter.clearCrewTasks(ve);
		HeliAndPlaneCommandRouter.clearHeliNavNbt(ve);
		CompoundTag data = ve.getPersistentData();
		data.remove(PlaneReturnPayload.LANDING_NBT);
		// 派遣与扫描互斥
		clearStrikeData(data);
		PlaneScanPayload.clearScanData(data);
		data.putBoolean(STRIKE_NBT, true);
		// asLong packs x, y and z into one long; BlockPos.of in readStrikeTarget unpacks it.
		data.putLong(STRIKE_TARGET_NBT, target.asLong());
	}

	public static void stopStrike(VehicleEntity ve) {
		CompoundTag data = ve.getPersistentData();
		clearStrikeData(data);
		// 同时清除扫描标记
		PlaneScanPayload.clearScanData(data);
	}

	public static boolean isStriking(VehicleEntity ve) {
		return ve.getPersistentData().getBoolean(STRIKE_NBT);
	}

	public static void handle(PlaneStrikePayload payload, ServerPlayer player) {
		var container = player.containerMenu;
		if (container.containerId != payload.containerId())
			return;
		if (!(container instanceof A10PermitMenu)
				&& !(container instanceof Ac130hPermitMenu))
			return;

		ServerLevel level = player.serverLevel();
		Entity vehicle = level.getEntity(payload.vehicleEntityId());
		if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive())
			return;

		AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
		if (pilot == null || !player.getUUID().equals(pilot.getCommanderUuid()))
			return;

		// A stop needs no fixed-wing or control check, so an order can be cancelled on a vehicle
		// that can no longer be flown.
		if (!payload.start()) {
			stopStrike(ve);
			player.displayClientMessage(
					Component.translatable("message.myorderliness.ac130h_permit.strike_off"), true);
			return;
		}

		// 仅固定翼载具可派遣
		if (!FlightVehicleProfile.isFixedWing(ve))
			return;
		// 启动派遣需载具可控; 停止不受此限制
		if (!FlightVehicleProfile.canControl(ve))
			return;

		// The target is taken from the packet's ints as sent, with no range check.
		applyStrike(ve, new BlockPos(payload.targetX(), payload.targetY(), payload.targetZ()));
		player.displayClientMessage(
				Component.translatable("message.myorderliness.ac130h_permit.strike_on"), true);
	}
}
