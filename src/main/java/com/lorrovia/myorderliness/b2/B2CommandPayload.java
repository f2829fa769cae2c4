/*
 * Client command for the B2 permit menu. `handle` accepts it only if the sender has that menu open
 * with a matching container id, the menu lists the vehicle, and the entity is a B2 the sender
 * owns. Action 0 selects the vehicle. Actions 1 to 4 act only on the selected plane: move, bomb,
 * return home and set return point. Positions for moves and return points must pass the bounds
 * check.
 */
package com.lorrovia.myorderliness.b2;

import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record B2CommandPayload(int menu, int vehicle, int action, BlockPos pos, int rounds) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<B2CommandPayload> TYPE = new CustomPacketPayload.Type(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("myorderliness", "b2_command"));
	public static final StreamCodec<ByteBuf, B2CommandPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.INT, B2CommandPayload::menu, ByteBufCodecs.INT, B2CommandPayload::vehicle, ByteBufCodecs.INT, B2CommandPayload::action, BlockPos.STREAM_CODEC, B2CommandPayload::pos, ByteBufCodecs.INT, B2CommandPayload::rounds, B2CommandPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(B2CommandPayload payload, ServerPlayer sender) {
		if (!(sender.containerMenu instanceof B2PermitMenu menu)) return;
		if (menu.containerId != payload.menu || !menu.vehicles.contains(payload.vehicle)) return;
		if (!(sender.level().getEntity(payload.vehicle) instanceof B2BomberEntity plane) || !B2PermitMenu.owned(plane, sender)) return;
		if (payload.action == 0) {
			// Data slot 0 holds the selected vehicle's index in the menu list.
			menu.data.set(0, menu.vehicles.indexOf(payload.vehicle));
			menu.broadcastChanges();
			return;
		}
		if (menu.selected() != plane) return;
		// The `long` cast matters because `Math.abs` of `Integer.MIN_VALUE` stays negative as an
		// int and would pass the check. Y must lie within build height, and the position must also
		// lie inside the world border.
		boolean safe = Math.abs((long) payload.pos.getX()) <= 29999984 && Math.abs((long) payload.pos.getZ()) <= 29999984
				&& payload.pos.getY() >= sender.level().getMinBuildHeight() && payload.pos.getY() < sender.level().getMaxBuildHeight()
				&& sender.level().getWorldBorder().isWithinBounds(payload.pos);
		switch (payload.action) {
			case 1 -> { if (safe) plane.mission().moveTo(payload.pos); }
			// Failures show as action-bar messages.
			case 2 -> { if (!plane.mission().bomb(payload.rounds)) sender.displayClientMessage(Component.translatable("b2.myorderliness.wait_orbit"), true); }
			case 3 -> { if (!plane.mission().returnHome()) sender.displayClientMessage(Component.translatable("b2.myorderliness.no_home"), true); }
			case 4 -> { if (safe) ReturnPointEditPayload.applyReturnPos(plane, payload.pos); }
		}
		// Unknown action numbers do nothing, but changes are still broadcast.
		menu.broadcastChanges();
	}
}
