/*
 * Handles a client request to send a commanded aircraft back to its return point. handle runs the
 * same container, menu, vehicle and commander checks as the fly-to packet, then delegates to
 * applyReturn. applyReturn is public and needs only the vehicle, so it works without a packet. The
 * landing flag it writes into the vehicle's persistent data is removed again when a scan or strike
 * order is applied in this package.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ju87PermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

public record PlaneReturnPayload(int containerId, int vehicleEntityId) implements CustomPacketPayload {

	public static final Type<PlaneReturnPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("myorderliness", "planereturn"));

	public static final StreamCodec<ByteBuf, PlaneReturnPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.INT,
			PlaneReturnPayload::containerId,
			ByteBufCodecs.INT, PlaneReturnPayload::vehicleEntityId,
			PlaneReturnPayload::new);

	/**
	 * Persistent-data key for the landing flag. Within this file it is set only after the return
	 * fly-to order has been accepted.
	 */
	public static final String LANDING_NBT = "MyOrderlinessLanding";

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(PlaneReturnPayload payload, ServerPlayer player) {
		var container = player.containerMenu;
		if (container.containerId != payload.containerId())
			return;
		if (!(container instanceof A10PermitMenu)
				&& !(container instanceof Ju87PermitMenu)
				&& !(container instanceof Ac130hPermitMenu))
			return;

		ServerLevel level = player.serverLevel();
		Entity vehicle = level.getEntity(payload.vehicleEntityId());
		if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive())
			return;

		AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
		if (pilot == null || !player.getUUID().equals(pilot.getCommanderUuid()))
			return;

		applyReturn(ve);
	}

	/**
	 * Returns false and writes nothing when no return position exists or when the fly-to order is
	 * refused. As a result, this method marks only a vehicle whose flight home was actually
	 * accepted.
	 */
	public static boolean applyReturn(VehicleEntity ve) {
		// A null result means there is no usable return point, so the order stops here.
		BlockPos boardPos = ReturnPointEditPayload.effectiveReturnPos(ve);
		if (boardPos == null)
			return false;
		if (!HeliAndPlaneCommandRouter.commandFlyTo(ve, boardPos))
			return false;
		ve.getPersistentData().putBoolean(LANDING_NBT, true);
		return true;
	}
}
