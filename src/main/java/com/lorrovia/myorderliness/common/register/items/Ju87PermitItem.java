/*
 * Works like the other vehicle permits for the Ju87 vehicle type. Right-clicking one's own air
 * force soldier either authorizes it (sneaking) or flips an authorized soldier between awaiting
 * and following. Right-clicking air gathers the player's authorized soldiers riding that type and
 * groups them by the vehicle they sit in. Each soldier's seat index on the VehicleEntity decides
 * its role, seat 0 being pilot and seat 1 gunner, and each vehicle yields one crew entry. The
 * entries go to Ju87PermitMenu on the server and are written to the client with presence flags for
 * the two seats.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.Ju87PermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
 * Ju87 Permit 物品。
 *
 * <p>对自己指挥的空军士兵交互：
 * <ul>
 *   <li>潜行右键：授权该士兵使用 Ju87</li>
 *   <li>右键已授权的士兵：切换等待/跟随状态</li>
 * </ul>
 *
 * <p>右键空气打开机组 GUI（前座/后座）。
 */
public class Ju87PermitItem extends VehiclePermitItem {

    /**
     * Hands the properties, soldier type and vehicle-type supplier to VehiclePermitItem, whose
     * getVehicleType() both methods compare against.
     */
    public Ju87PermitItem(Item.Properties properties,
            AbstractSoldier.SoldierType targetSoldierType,
            Supplier<? extends EntityType<?>> vehicleType) {
        super(properties, targetSoldierType, vehicleType);
    }

    @Override
    public @NotNull InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
            @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // Only air force soldiers are handled, and on the client the method returns SUCCESS
        // without touching any state.
        if (!(target instanceof AirForceEntity soldier)) return InteractionResult.PASS;
        if (soldier.level().isClientSide) return InteractionResult.SUCCESS;

        if (soldier.getVehicle() != null && soldier.getVehicle().getType() != getVehicleType())
            return InteractionResult.PASS;

        // Past the vehicle check the soldier is on foot or in this vehicle type. A soldier of
        // another commander gets an action-bar message, and the click is still consumed.
        if (!player.getUUID().equals(soldier.getCommanderUuid())) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            return InteractionResult.SUCCESS;
        }

        // Sneaking grants authorization once; a second sneak-click only reports that it is already
        // set.
        if (player.isShiftKeyDown()) {
            if (soldier.isVehicleAuthorized()) {
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.permit.already_authorized"), true);
                return InteractionResult.SUCCESS;
            }
            soldier.setVehicleAuthorized(true);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.ju87_permit.authorized"), true);
            return InteractionResult.SUCCESS;
        }

        // Without sneaking, an unauthorized soldier passes, and only authorized ones reach the
        // toggle.
        if (!soldier.isVehicleAuthorized()) return InteractionResult.PASS;

        // Flips the awaiting flag. An awaiting soldier is told to follow, and a following one is
        // set to await, each with its own Ju87 message.
        if (soldier.isAwaitingPosition()) {
            soldier.setAwaitingPosition(false);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.ju87_permit.follow"), true);
        } else {
            soldier.setAwaitingPosition(true);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.ju87_permit.awaiting"), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
            @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        EntityType<?> vehicleType = getVehicleType();
        // Only living soldiers that are authorized, commanded by this player and riding this
        // vehicle type are kept.
        List<AirForceEntity> soldiers = getAllEntitiesOfClass(level, AirForceEntity.class,
                s -> s.isAlive()
                        && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())
                        && s.getVehicle() != null
                        && s.getVehicle().getType() == vehicleType);

        // With no match the player is told so and no menu opens.
        if (soldiers.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.permit.no_authorized_soldier"), true);
            return InteractionResultHolder.success(stack);
        }

        // 按载具分组，构建 VehicleCrewEntry 列表
        // 座位 0 为前座，座位 1 为后座
        Map<net.minecraft.world.entity.Entity, List<AirForceEntity>> vehicleMap = new LinkedHashMap<>();
        // LinkedHashMap keeps vehicles in the order their first soldier appears in the list, so
        // two soldiers in the same Ju87 end up in one crew list.
        for (AirForceEntity s : soldiers) {
            net.minecraft.world.entity.Entity vehicle = s.getVehicle();
            if (vehicle == null) continue;
            vehicleMap.computeIfAbsent(vehicle, k -> new ArrayList<>()).add(s);
        }

        if (vehicleMap.isEmpty()) return InteractionResultHolder.success(stack);

        // 构建 entries 列表
        List<Ju87PermitMenu.VehicleCrewEntry> entries = new ArrayList<>();
        for (var entry : vehicleMap.entrySet()) {
            net.minecraft.world.entity.Entity vehicle = entry.getKey();
            // Seats can only be read from a VehicleEntity, so any other vehicle entity gets no
            // entry.
            if (!(vehicle instanceof VehicleEntity ve)) continue;

            // -1 and null stand for an empty seat. For example, a Ju87 with only a rear-seat
            // soldier gives pilotId -1 and gunnerId set to that soldier. Seat indexes other than 0
            // and 1 are ignored, and if two soldiers report the same seat the later one overwrites
            // the earlier.
            int pilotId = -1, gunnerId = -1;
            UUID pilotUuid = null, gunnerUuid = null;
            for (AirForceEntity s : entry.getValue()) {
                int seat = ve.getSeatIndex(s);
                if (seat == 0) {
                    pilotId = s.getId();
                    pilotUuid = s.getUUID();
                } else if (seat == 1) {
                    gunnerId = s.getId();
                    gunnerUuid = s.getUUID();
                }
            }
            // An entry is added even when neither seat matched, in which case both ids stay -1.
            entries.add(new Ju87PermitMenu.VehicleCrewEntry(
                    vehicle.getId(), pilotId, pilotUuid, gunnerId, gunnerUuid));
        }

        // This is reached empty only when no grouped vehicle was a VehicleEntity, and then the
        // method returns without any message.
        if (entries.isEmpty()) return InteractionResultHolder.success(stack);

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new Ju87PermitMenu(id, inv, entries),
                            Component.translatable("item.myorderliness.ju87_permit")),
                    buf -> {
                        // Layout: an int count, then per entry the vehicle id, a pilot-present
                        // boolean, then the pilot id and UUID only if present, and the same for
                        // the gunner. Example: a vehicle with only a gunner writes vehicleId,
                        // false, true, gunnerId, gunnerUuid.
                        buf.writeInt(entries.size());
                        for (Ju87PermitMenu.VehicleCrewEntry entry : entries) {
                            buf.writeInt(entry.vehicleEntityId());
                            buf.writeBoolean(entry.pilotId() != -1);
                            if (entry.pilotId() != -1) {
                                buf.writeInt(entry.pilotId());
                                buf.writeUUID(entry.pilotUuid());
                            }
                            buf.writeBoolean(entry.gunnerId() != -1);
                            if (entry.gunnerId() != -1) {
                                buf.writeInt(entry.gunnerId());
                                buf.writeUUID(entry.gunnerUuid());
                            }
                        }
                    });
        }
        return InteractionResultHolder.success(stack);
    }
}
