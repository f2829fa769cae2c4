/*
 * A tank permit whose vehicle test accepts any entity type that GroundVehicleProfile.isTank
 * reports as a tank, instead of the single type given to the constructor. Clicking an ArmyEntity
 * the player commands sets authorization (shift) or flips awaiting position (plain), with tank
 * messages. Using it in the air finds the player's living, authorized army soldiers in matching
 * vehicles and groups them by vehicle instance. For each VehicleEntity it lists every seat index
 * with its living ArmyEntity occupant, and it opens TankPermitMenu with those groups and sends
 * them to the client in a nested layout. The tooltip adds a line marking the permit as universal.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.GroundVehicleProfile;
import com.lorrovia.myorderliness.common.client.menu.TankPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Unified permit covering every vehicle type that {@code GroundVehicleProfile}
 * reports as a tank.
 */
public class TankPermitItem extends VehiclePermitItem {

    public TankPermitItem(Properties properties, AbstractSoldier.SoldierType targetSoldierType,
                          Supplier<? extends EntityType<?>> vehicleType) {
        super(properties, targetSoldierType, vehicleType);
    }

    @Override
    public boolean matchesVehicleType(EntityType<?> type) {
        // Null gives false. Every other type is decided only by isTank, so the vehicle type passed
        // to the constructor plays no part in this test.
        return type != null && GroundVehicleProfile.isTank(type);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // The parent's tooltip lines come first, and the universal note is added after them.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("item.myorderliness.tank_permit.universal"));
    }

    @Override
    @NotNull
    public InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                 @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // The item ignores anything that is not an army soldier and lets the click through.
        if (!(target instanceof ArmyEntity soldier)) return InteractionResult.PASS;
        // The client reports SUCCESS, and only the server changes flags or sends messages.
        if (soldier.level().isClientSide) return InteractionResult.SUCCESS;
        // An unmounted soldier is accepted. A soldier riding something that is not a tank is
        // refused.
        if (soldier.getVehicle() != null && !matchesVehicleType(soldier.getVehicle().getType()))
            return InteractionResult.PASS;
        // Soldiers with no commander fail here too, since equals(null) is false, and the click is
        // consumed with a warning.
        if (!player.getUUID().equals(soldier.getCommanderUuid())) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            return InteractionResult.SUCCESS;
        }
        // Shift-click only grants authorization. It is never taken away here.
        if (player.isShiftKeyDown()) {
            if (soldier.isVehicleAuthorized()) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.already_authorized"), true);
            } else {
                soldier.setVehicleAuthorized(true);
                player.displayClientMessage(Component.translatable("message.myorderliness.tank_permit.authorized"), true);
            }
            return InteractionResult.SUCCESS;
        }
        // An unauthorized soldier cannot be toggled, so the click passes.
        if (!soldier.isVehicleAuthorized()) return InteractionResult.PASS;
        // Toggles between awaiting a position and following, with the message for the new state.
        if (soldier.isAwaitingPosition()) {
            soldier.setAwaitingPosition(false);
            player.displayClientMessage(Component.translatable("message.myorderliness.tank_permit.follow"), true);
        } else {
            soldier.setAwaitingPosition(true);
            player.displayClientMessage(Component.translatable("message.myorderliness.tank_permit.awaiting"), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
                                                  @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        getVehicleType();
        // The null check on the vehicle comes before getType(), so matchesVehicleType always gets
        // a real type.
        List<ArmyEntity> soldiers = getAllEntitiesOfClass(level, ArmyEntity.class,
                s -> s.isAlive() && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())
                        && s.getVehicle() != null
                        && matchesVehicleType(s.getVehicle().getType()));

        if (soldiers.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.no_authorized_soldier"), true);
            return InteractionResultHolder.success(stack);
        }

        // Group by vehicle (instance, not just type — N tanks each get their own seats)
        Map<Entity, List<ArmyEntity>> vehicleMap = new LinkedHashMap<>();
        // The map keys are entity instances, and LinkedHashMap keeps the order in which soldiers
        // were found. For example, two soldiers in tank A and one in tank B give two groups, A
        // then B.
        for (ArmyEntity s : soldiers) {
            Entity vehicle = s.getVehicle();
            if (vehicle == null) continue;
            vehicleMap.computeIfAbsent(vehicle, k -> new ArrayList<>()).add(s);
        }
        if (vehicleMap.isEmpty()) return InteractionResultHolder.success(stack);

        // Build menu groups by querying all passenger seats from each vehicle
        List<TankPermitMenu.VehicleGroupEntry> groups = new ArrayList<>();
        for (var entry : vehicleMap.entrySet()) {
            // Vehicles that are not VehicleEntity are skipped because seats are read through
            // VehicleEntity methods.
            if (entry.getKey() instanceof VehicleEntity ve) {
                int seatCount = ve.getMaxPassengers();
                List<TankPermitMenu.SeatEntry> seatEntries = new ArrayList<>();
                // Every seat from 0 to getMaxPassengers()-1 is checked. Empty seats and non-army
                // riders are left out, but seatCount still records the full size.
                for (int i = 0; i < seatCount; i++) {
                    Entity passenger = ve.getNthEntity(i);
                    // Any living ArmyEntity in a seat is listed. The authorization and commander
                    // checks above decide only which vehicles appear.
                    if (passenger instanceof ArmyEntity army && army.isAlive()) {
                        seatEntries.add(new TankPermitMenu.SeatEntry(i, army.getId(), army.getUUID()));
                    }
                }
                groups.add(new TankPermitMenu.VehicleGroupEntry(ve.getId(), seatCount, seatEntries));
            }
        }
        // If no vehicle was a VehicleEntity, no menu opens, but the result is still SUCCESS.
        if (groups.isEmpty()) return InteractionResultHolder.success(stack);

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new TankPermitMenu(id, inv, groups),
                    Component.translatable(getDescriptionId())
            ), buf -> {
                // Layout: a group count, then for each group the vehicle id, seat count and
                // occupant count, followed by each occupant's seat index, soldier id and UUID. The
                // reader must read exactly this nesting and order.
                buf.writeInt(groups.size());
                for (var group : groups) {
                    buf.writeInt(group.vehicleEntityId());
                    buf.writeInt(group.seatCount());
                    buf.writeInt(group.occupants().size());
                    for (var seat : group.occupants()) {
                        buf.writeInt(seat.seatIndex());
                        buf.writeInt(seat.soldierId());
                        buf.writeUUID(seat.soldierUuid());
                    }
                }
            });
        }
        return InteractionResultHolder.success(stack);
    }
}
