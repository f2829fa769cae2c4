/*
 * Lets a player manage the air force soldiers they command for the Kirov vehicle type given to
 * VehiclePermitItem. On the server a right-click on a soldier first rejects soldiers in other
 * vehicle types and players who are not the soldier's commander. Sneaking then authorizes the
 * soldier, and a plain click flips an authorized soldier between awaiting and following.
 * Right-clicking air lists the player's living, authorized soldiers riding this type, nearest
 * first, and opens KirovPermitMenu with the same list written as count plus id/UUID pairs.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.KirovPermitMenu;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class KirovPermitItem extends VehiclePermitItem {

    /**
     * Passes the properties, soldier type and vehicle-type supplier to VehiclePermitItem;
     * getVehicleType() comes from there.
     */
    public KirovPermitItem(Item.Properties properties,
            AbstractSoldier.SoldierType targetSoldierType,
            Supplier<? extends EntityType<?>> vehicleType) {
        super(properties, targetSoldierType, vehicleType);
    }

    @Override
    public @NotNull InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
            @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // Anything other than an air force soldier passes, and the client returns SUCCESS without
        // changing state.
        if (!(target instanceof AirForceEntity soldier)) return InteractionResult.PASS;
        if (soldier.level().isClientSide) return InteractionResult.SUCCESS;

        if (soldier.getVehicle() != null && soldier.getVehicle().getType() != getVehicleType())
            return InteractionResult.PASS;

        // A player who is not the soldier's commander gets an action-bar notice, and the click is
        // still consumed.
        if (!player.getUUID().equals(soldier.getCommanderUuid())) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            return InteractionResult.SUCCESS;
        }

        // Sneaking authorizes the soldier; an already authorized soldier is only reported as such.
        if (player.isShiftKeyDown()) {
            if (soldier.isVehicleAuthorized()) {
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.permit.already_authorized"), true);
                return InteractionResult.SUCCESS;
            }
            soldier.setVehicleAuthorized(true);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.kirov_permit.authorized"), true);
            return InteractionResult.SUCCESS;
        }

        // Without sneaking, only authorized soldiers are handled; others pass.
        if (!soldier.isVehicleAuthorized()) return InteractionResult.PASS;

        // Awaiting becomes following and following becomes awaiting, each with its matching Kirov
        // message.
        if (soldier.isAwaitingPosition()) {
            soldier.setAwaitingPosition(false);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.kirov_permit.follow"), true);
        } else {
            soldier.setAwaitingPosition(true);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.kirov_permit.awaiting"), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
            @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        EntityType<?> vehicleType = getVehicleType();
        // Filters for living, authorized soldiers that this player commands and that are mounted
        // in this vehicle type.
        List<AirForceEntity> soldiers = getAllEntitiesOfClass(level, AirForceEntity.class,
                s -> s.isAlive()
                        && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())
                        && s.getVehicle() != null
                        && s.getVehicle().getType() == vehicleType);

        // Nothing found: a message is shown and no menu opens.
        if (soldiers.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.permit.no_authorized_soldier"), true);
            return InteractionResultHolder.success(stack);
        }

        // Sorted by squared distance to the player, nearest first. For example, distances of 5 and
        // 2 blocks compare as 25 and 4, so the second soldier leads.
        soldiers.sort(Comparator.comparingDouble(s -> s.distanceToSqr(player)));

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new KirovPermitMenu(id, inv, soldiers),
                            Component.translatable("item.myorderliness.kirov_permit")),
                    buf -> {
                        // Writes an int count and then, per soldier in sorted order, its entity id
                        // and UUID.
                        buf.writeInt(soldiers.size());
                        for (AirForceEntity s : soldiers) {
                            buf.writeInt(s.getId());
                            buf.writeUUID(s.getUUID());
                        }
                    });
        }
        return InteractionResultHolder.success(stack);
    }
}
