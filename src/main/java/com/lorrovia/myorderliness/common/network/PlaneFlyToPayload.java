/*
 * Carries a client request to send a commanded aircraft to a block position, and applies it on the
 * server. The codec writes the five ints in record order. handle then checks, in this order, that
 * the player's open menu has the sent container id, that the menu is one of three permit menus,
 * that the entity id resolves to a living vehicle, and that the vehicle's pilot names this player
 * as commander. Any failed check drops the packet silently; only a packet that passes all of them
 * reaches the fly-to routing.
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

public record PlaneFlyToPayload(int containerId, int vehicleEntityId, int targetX, int targetY,
		int targetZ) implements CustomPacketPayload {

	public static final Type<PlaneFlyToPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("myorderliness", "planeflyto"));

	public static final StreamCodec<ByteBuf, PlaneFlyToPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.INT,
			PlaneFlyToPayload::containerId,
			ByteBufCodecs.INT, PlaneFlyToPayload::vehicleEntityId,
			ByteBufCodecs.INT, PlaneFlyToPayload::targetX,
			ByteBufCodecs.INT, PlaneFlyToPayload::targetY,
			ByteBufCodecs.INT, PlaneFlyToPayload::targetZ,
			PlaneFlyToPayload::new);

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(PlaneFlyToPayload payload, ServerPlayer player) {
		var container = player.containerMenu;
		// Comparing against the currently open menu's id rejects packets meant for a menu the
		// player has since closed or replaced.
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
		// A vehicle with no pilot, or one commanded by another player, cannot be redirected by
		// this player.
		if (pilot == null || !player.getUUID().equals(pilot.getCommanderUuid()))
			return;

		// The three ints are used as sent; no range or distance limit is applied here.
		BlockPos targetPos = new BlockPos(payload.targetX(), payload.targetY(), payload.targetZ());

		// commandFlyTo returns a success flag, but no reply or message goes back to the player
		// either way.
		HeliAndPlaneCommandRouter.commandFlyTo(vehicle, targetPos);
	}
}
