/*
 * Gives the Mi28 permit its two server-side actions. Used on an AirForceEntity the player
 * commands, shift-click turns on the soldier's vehicle authorization and a plain click flips its
 * awaiting-position flag, each reported in the action bar. Used in the air, it gathers the
 * player's living, authorized AirForce soldiers who ride an entity of the permit's vehicle type
 * and sorts them nearest first. It then opens Mi28PermitMenu with that list and sends each
 * soldier's entity id and UUID to the client. On the client, both methods only return SUCCESS.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.Mi28PermitMenu;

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

/**
 * Opens the mi28_permit GUI showing all authorized AirForce soldiers sitting
 * in Mi28 seats (any seat).
 */
public class Mi28PermitItem extends VehiclePermitItem {

    public Mi28PermitItem(Properties properties, AbstractSoldier.SoldierType targetSoldierType,
                           Supplier<? extends EntityType<?>> vehicleType) {
        super(properties, targetSoldierType, vehicleType);
    }

    @Override
    @NotNull
    public InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                 @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // PASS on anything that is not an AirForceEntity lets other interactions on that entity go
        // ahead.
        if (!(target instanceof AirForceEntity soldier)) return InteractionResult.PASS;
        // The client answers SUCCESS at once so the hand swings, and all state changes happen on
        // the server.
        if (soldier.level().isClientSide) return InteractionResult.SUCCESS;
        // A soldier on foot still gets through. Only a soldier riding an entity whose type is not
        // the permit's type (compared by identity) is refused.
        if (soldier.getVehicle() != null && soldier.getVehicle().getType() != getVehicleType()) return InteractionResult.PASS;
        // A soldier with no commander also lands here, because UUID.equals(null) is false. The
        // click is still consumed with SUCCESS, so nothing else handles it.
        if (!player.getUUID().equals(soldier.getCommanderUuid())) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            return InteractionResult.SUCCESS;
        }
        // Authorization only goes one way here. Shift-clicking an already authorized soldier just
        // repeats a message and never clears the flag.
        if (player.isShiftKeyDown()) {
            if (soldier.isVehicleAuthorized()) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.already_authorized"), true);
            } else {
                soldier.setVehicleAuthorized(true);
                player.displayClientMessage(Component.translatable("message.myorderliness.ah6_permit.authorized"), true);
            }
            return InteractionResult.SUCCESS;
        }
        // A plain click cannot toggle orders on a soldier that has not been authorized yet, so the
        // click passes through.
        if (!soldier.isVehicleAuthorized()) return InteractionResult.PASS;
        // Each plain click flips the flag: awaiting true becomes false (follow), and false becomes
        // true (hold for a position).
        if (soldier.isAwaitingPosition()) {
            soldier.setAwaitingPosition(false);
            player.displayClientMessage(Component.translatable("message.myorderliness.ah6_permit.follow"), true);
        } else {
            soldier.setAwaitingPosition(true);
            player.displayClientMessage(Component.translatable("message.myorderliness.ah6_permit.awaiting"), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
                                                  @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        EntityType<?> vehicleType = getVehicleType();
        // The filter keeps a soldier only if all five checks hold. A soldier with no vehicle is
        // left out because the null test comes before getType().
        List<AirForceEntity> soldiers = getAllEntitiesOfClass(level, AirForceEntity.class,
                s -> s.isAlive() && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())
                        && s.getVehicle() != null
                        && s.getVehicle().getType() == vehicleType);

        if (soldiers.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.no_authorized_soldier"), true);
            return InteractionResultHolder.success(stack);
        }

        // Squared distance gives the same order as true distance without a square root. For
        // example, soldiers 3 and 5 blocks away sort as 9 and 25, so the nearer one is first.
        soldiers.sort(Comparator.comparingDouble(s -> s.distanceToSqr(player)));

        // Opening a menu with extra data needs a ServerPlayer. Any other Player gets SUCCESS and
        // no menu.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new Mi28PermitMenu(id, inv, soldiers),
                    Component.translatable("item.myorderliness.mi28_permit")
            ), buf -> {
                // Layout: a count, then an int entity id and a UUID for each soldier in sorted
                // order. Whatever reads this buffer must read the same fields in the same order.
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
