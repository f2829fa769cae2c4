/*
 * This permit item, when used on the server, collects the ids of every B-2 in the player's level
 * that B2PermitMenu.owned accepts. It then opens the fleet menu with that list written into the
 * open buffer, which the client-side menu constructor reads back. If no such plane exists, the
 * player only gets an action-bar message.
 */
package com.lorrovia.myorderliness.b2;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.items.A10PermitItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public final class B2PermitItem extends A10PermitItem {
	public B2PermitItem(Item.Properties p) {
		super(p, AbstractSoldier.SoldierType.AIR_FORCE, ModEntities.B2_SPIRIT);
	}

	@Override
	public boolean matchesVehicleType(EntityType<?> type) {
		// Only entities of the registered B-2 Spirit type match.
		return type == ModEntities.B2_SPIRIT.get();
	}

	@Override
	public void appendHoverText(@NotNull ItemStack stack, @NotNull TooltipContext context,
			List<Component> lines, @NotNull TooltipFlag flag) {
		// The parent method is not called, so these two translated lines are the whole added
		// tooltip.
		lines.add(Component.translatable("b2.myorderliness.permit_help").withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("b2.myorderliness.permit_payload").withStyle(ChatFormatting.GRAY));
	}

	@Override
	public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
			@NotNull InteractionHand hand) {
		if (player instanceof ServerPlayer sp) {
			ArrayList<Integer> vehicles = new ArrayList<>();
			// Every entity in the level is scanned on each use.
			for (Entity entity : sp.serverLevel().getAllEntities())
				if (entity instanceof B2BomberEntity plane && B2PermitMenu.owned(plane, player))
					vehicles.add(plane.getId());
			if (vehicles.isEmpty())
				player.displayClientMessage(Component.translatable("b2.myorderliness.no_controllable_aircraft"), true);
			else
				sp.openMenu(new SimpleMenuProvider((id, inv, p) -> new B2PermitMenu(id, inv, vehicles),
						this.getDescription()), buf -> {
							// The count goes first, then each id as a plain int, in the order
							// B2PermitMenu.read expects; that reader rejects counts outside 1 to
							// 1024, and an empty list never gets this far.
							buf.writeVarInt(vehicles.size());
							vehicles.forEach(buf::writeInt);
						});
		}
		// Success is reported on both sides whether or not the menu opened.
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
	}
}
