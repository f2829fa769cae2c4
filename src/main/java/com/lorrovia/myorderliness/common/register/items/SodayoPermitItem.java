/*
 * Gives the Sodayo permit the same two actions as the other vehicle permits, but it checks a
 * soldier's vehicle through matchesVehicleType, which accepts any type in the list given to the
 * constructor. Clicking an ArmyEntity the player commands either sets vehicle authorization
 * (shift) or flips the awaiting-position flag (plain). Using the item in the air collects the
 * player's living, authorized army soldiers riding a matching vehicle and sorts them nearest
 * first. It then opens SodayoPermitMenu and sends, for each soldier, its entity id, UUID and the
 * entity id of the vehicle it rides.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.client.menu.SodayoPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Permit that targets several army vehicle types. Shift-right-click authorizes,
 * plain right-click toggles follow/position, plain right-click in air opens the
 * SodayoPermitMenu.
 */
public class SodayoPermitItem extends VehiclePermitItem {

    public SodayoPermitItem(Properties properties, AbstractSoldier.SoldierType targetSoldierType,
                             List<Supplier<? extends EntityType<?>>> vehicleTypes) {
        super(properties, targetSoldierType, vehicleTypes);
    }

    @Override
    @NotNull
    public InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                 @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // PASS lets the item do nothing to entities that are not army soldiers.
        if (!(target instanceof ArmyEntity soldier)) return InteractionResult.PASS;
        // The client only reports SUCCESS. The flags below change only on the server.
        if (soldier.level().isClientSide) return InteractionResult.SUCCESS;
        // A soldier on foot is accepted. A soldier riding an entity whose type is not in the
        // permit's list is refused.
        if (soldier.getVehicle() != null && !matchesVehicleType(soldier.getVehicle().getType()))
            return InteractionResult.PASS;
        // This also catches soldiers with no commander, since equals(null) is false. The click is
        // consumed with a warning rather than passed on.
        if (!player.getUUID().equals(soldier.getCommanderUuid())) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            return InteractionResult.SUCCESS;
        }
        // Shift-click only turns authorization on. Nothing in this class turns it off.
        if (player.isShiftKeyDown()) {
            if (soldier.isVehicleAuthorized()) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.already_authorized"), true);
            } else {
                soldier.setVehicleAuthorized(true);
                player.displayClientMessage(Component.translatable("message.myorderliness.sodayo_permit.authorized"), true);
            }
            return InteractionResult.SUCCESS;
        }
        // Orders can only be toggled after authorization. Before that the click passes.
        if (!soldier.isVehicleAuthorized()) return InteractionResult.PASS;
        // Flips between awaiting a position (true) and following (false), with a matching message
        // for the new state.
        if (soldier.isAwaitingPosition()) {
            soldier.setAwaitingPosition(false);
            player.displayClientMessage(Component.translatable("message.myorderliness.sodayo_permit.follow"), true);
        } else {
            soldier.setAwaitingPosition(true);
            player.displayClientMessage(Component.translatable("message.myorderliness.sodayo_permit.awaiting"), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
                                                  @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        // The null-vehicle test is placed before getType() so that matchesVehicleType always gets
        // a real type.
        List<ArmyEntity> soldiers = getAllEntitiesOfClass(level, ArmyEntity.class,
                s -> s.isAlive() && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())
                        && s.getVehicle() != null
                        && matchesVehicleType(s.getVehicle().getType()));

        // An empty list gives a message and no menu, but the result is still SUCCESS.
        if (soldiers.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.no_authorized_soldier"), true);
            return InteractionResultHolder.success(stack);
        }

        // The nearest soldier comes first. Squared distances keep the same order as real
        // distances, for example 4 and 16 for soldiers 2 and 4 blocks away.
        soldiers.sort(Comparator.comparingDouble(s -> s.distanceToSqr(player)));

        // Extra menu data can only be sent through a ServerPlayer. For other Player types the
        // method just returns SUCCESS.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new SodayoPermitMenu(id, inv, soldiers),
                    Component.translatable("item.myorderliness.sodayo_permit")
            ), buf -> {
                // Layout: a count, then for each soldier an entity id, a UUID and a vehicle id.
                // The reader must read exactly these fields in this order.
                buf.writeInt(soldiers.size());
                for (ArmyEntity s : soldiers) {
                    buf.writeInt(s.getId());
                    buf.writeUUID(s.getUUID());
                    Entity vehicle = s.getVehicle();
                    // The filter guarantees a vehicle, but it may not be a VehicleEntity. In that
                    // case -1 is written as the vehicle id.
                    buf.writeInt(vehicle instanceof VehicleEntity ve ? ve.getId() : -1);
                }
            });
        }
        return InteractionResultHolder.success(stack);
    }
}
