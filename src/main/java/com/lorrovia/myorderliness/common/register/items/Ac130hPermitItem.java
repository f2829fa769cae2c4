/*
 * Permit item for the single vehicle type returned by getVehicleType, used here as the AC-130H.
 * Sneak-using it on your own AirForceEntity authorizes it for vehicles. A plain use toggles that
 * soldier between awaiting a position and following. Using it in the air collects your authorized
 * soldiers riding that exact type, groups them per aircraft and opens a crew menu. Each entry
 * holds the seat-0 pilot and the seat-1 gunner, and the same data is written into the open-menu
 * buffer in a fixed order.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * AC-130H 许可证：负责 AC-130H 机组的授权、跟随/待命切换，并打开机组菜单。
 */
public class Ac130hPermitItem extends VehiclePermitItem {
    public Ac130hPermitItem(Item.Properties properties, AbstractSoldier.SoldierType targetSoldierType,
                            Supplier<? extends EntityType<?>> vehicleType) {
        super(properties, targetSoldierType, vehicleType);
    }

    /**
     * Non-AirForceEntity targets fall through to PASS at the end.
     */
    @Override
    public @NotNull InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                           @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        if (target instanceof AirForceEntity soldier) {
            // The client only reports success; authorization and toggling happen on the server.
            if (soldier.level().isClientSide) return InteractionResult.SUCCESS;
            // Matching is by exact type equality; a soldier on foot has no vehicle and passes, so
            // it can be authorized before boarding.
            if (soldier.getVehicle() != null && soldier.getVehicle().getType() != getVehicleType())
                return InteractionResult.PASS;
            // Soldiers without a commander UUID, or with another player's, get the "not your
            // soldier" message.
            if (!player.getUUID().equals(soldier.getCommanderUuid())) {
                player.displayClientMessage(Component.translatable(
                        "message.myorderliness.permit.not_your_soldier"), true);
                return InteractionResult.SUCCESS;
            }
            // Sneaking authorizes; if the soldier is already authorized, only a message is shown
            // and no state changes.
            if (player.isShiftKeyDown()) {
                if (soldier.isVehicleAuthorized()) {
                    player.displayClientMessage(Component.translatable(
                            "message.myorderliness.permit.already_authorized"), true);
                    return InteractionResult.SUCCESS;
                }
                soldier.setVehicleAuthorized(true);
                player.displayClientMessage(Component.translatable(
                        "message.myorderliness.ac130h_permit.authorized"), true);
                return InteractionResult.SUCCESS;
            }
            // An unauthorized soldier without sneaking yields PASS and no message.
            if (!soldier.isVehicleAuthorized()) return InteractionResult.PASS;
            // Each plain use flips awaitingPosition, showing "follow" when it becomes false and
            // "awaiting" when it becomes true.
            if (soldier.isAwaitingPosition()) {
                soldier.setAwaitingPosition(false);
                player.displayClientMessage(Component.translatable(
                        "message.myorderliness.ac130h_permit.follow"), true);
            } else {
                soldier.setAwaitingPosition(true);
                player.displayClientMessage(Component.translatable(
                        "message.myorderliness.ac130h_permit.awaiting"), true);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
                                                           @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Nothing is scanned on the client; the menu is opened from the server only.
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        // Read once so the filter lambda compares every soldier's vehicle against the same type.
        EntityType<?> vehicleType = getVehicleType();
        List<AirForceEntity> soldiers = getAllEntitiesOfClass(level, AirForceEntity.class,
                s -> s.isAlive() && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())
                        && s.getVehicle() != null && s.getVehicle().getType() == vehicleType);
        if (soldiers.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "message.myorderliness.permit.no_authorized_soldier"), true);
            return InteractionResultHolder.success(stack);
        }

        // Insertion order is kept, so vehicles appear in the menu in the order their first crew
        // member was found.
        Map<Entity, List<AirForceEntity>> vehicleMap = new LinkedHashMap<>();
        for (AirForceEntity s : soldiers) {
            Entity vehicle = s.getVehicle();
            if (vehicle == null) continue;
            vehicleMap.computeIfAbsent(vehicle, k -> new ArrayList<>()).add(s);
        }
        if (vehicleMap.isEmpty()) return InteractionResultHolder.success(stack);

        List<Ac130hPermitMenu.VehicleCrewEntry> entries = new ArrayList<>();
        for (var entry : vehicleMap.entrySet()) {
            Entity vehicle = entry.getKey();
            // Only VehicleEntity can report seat indices; other vehicles are skipped.
            if (!(vehicle instanceof VehicleEntity ve)) continue;
            // -1 means an empty seat and controls whether the buffer writer sends that seat.
            int pilotId = -1, gunnerId = -1;
            UUID pilotUuid = null, gunnerUuid = null;
            int idx = 0;
            // 座位 0 = 驾驶员, 座位 1 = 炮手
            for (AirForceEntity s : entry.getValue()) {
                // Only seats 0 and 1 are recorded; a later soldier in the same seat overwrites an
                // earlier one.
                int seat = ve.getSeatIndex(s);
                if (seat == 0) {
                    pilotId = s.getId();
                    pilotUuid = s.getUUID();
                } else if (seat == 1) {
                    gunnerId = s.getId();
                    gunnerUuid = s.getUUID();
                }
                idx++;
            }
            entries.add(new Ac130hPermitMenu.VehicleCrewEntry(
                    vehicle.getId(), pilotId, pilotUuid, gunnerId, gunnerUuid));
        }
        // All vehicles may have been skipped, leaving nothing to show.
        if (entries.isEmpty()) return InteractionResultHolder.success(stack);

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inv, owner) -> new Ac130hPermitMenu(id, inv, entries, owner),
                    Component.translatable("item.myorderliness.ac130h_permit")
            ), buf -> {
                // Writes the entry count, then per entry the vehicle id, a present flag plus id
                // and UUID for the pilot, and the same for the gunner.
                buf.writeInt(entries.size());
                for (Ac130hPermitMenu.VehicleCrewEntry crew : entries) {
                    buf.writeInt(crew.vehicleEntityId());
                    // The flag is true only when the seat is filled, and only then are the int id
                    // and UUID written, so id and UUID always travel together.
                    buf.writeBoolean(crew.pilotId() != -1);
                    if (crew.pilotId() != -1) {
                        buf.writeInt(crew.pilotId());
                        buf.writeUUID(crew.pilotUuid());
                    }
                    buf.writeBoolean(crew.gunnerId() != -1);
                    if (crew.gunnerId() != -1) {
                        buf.writeInt(crew.gunnerId());
                        buf.writeUUID(crew.gunnerUuid());
                    }
                }
            });
        }
        return InteractionResultHolder.success(stack);
    }
}
