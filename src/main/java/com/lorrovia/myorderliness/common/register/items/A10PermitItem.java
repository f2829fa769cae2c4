/*
 * Permit item for fixed-wing aircraft other than the B-2. Sneak-using it on one of your
 * AirForceEntity soldiers grants vehicle authorization. A plain use on an authorized soldier
 * toggles between awaiting a position and following. Using it in the air scans the level for your
 * authorized soldiers seated in matching aircraft, groups them by vehicle and opens a crew menu.
 * Each menu entry records the seat-0 pilot and the seat-1 gunner. The same entry list goes to the
 * server-side menu and into the open-menu buffer, and the write order there defines the bytes sent
 * to the client.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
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
import org.jetbrains.annotations.Nullable;

/**
 * A-10 许可证 —— 适用于除 B-2 外的固定翼载具，交互 API 沿用 {@link VehiclePermitItem}。
 */
public class A10PermitItem extends VehiclePermitItem {

    public A10PermitItem(Item.Properties properties, AbstractSoldier.SoldierType targetSoldierType, Supplier<? extends EntityType<?>> vehicleType) {
        super(properties, targetSoldierType, vehicleType);
    }

    /** 匹配除 B-2 外的所有固定翼载具类型。 */
    @Override
    public boolean matchesVehicleType(@Nullable EntityType<?> type) {
        // A null type never matches; otherwise the type must be fixed-wing and not the B-2.
        return type != null
                && type != ModEntities.B2_SPIRIT.get()
                && FlightVehicleProfile.isFixedWing(type);
    }

    /** 在父类提示之后追加固定翼说明。 */
    @Override
    public void appendHoverText(@NotNull ItemStack stack, Item.@NotNull TooltipContext context,
                                @NotNull java.util.List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The parent's lines come first, so the fixed-wing note always ends the tooltip.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("item.myorderliness.a10_permit.fixed_wing")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Only AirForceEntity targets are handled; anything else returns PASS so other interactions
     * can run.
     */
    @Override
    public @NotNull InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                           @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        if (target instanceof AirForceEntity soldier) {
            // The client returns SUCCESS without touching state; all changes happen on the server.
            if (soldier.level().isClientSide) return InteractionResult.SUCCESS;
            // A soldier in a non-matching vehicle is ignored, while one on foot (no vehicle)
            // passes and can still be authorized.
            if (soldier.getVehicle() != null
                    && !matchesVehicleType(soldier.getVehicle().getType()))
                return InteractionResult.PASS;

            // A soldier with no commander UUID fails this equals and is reported as not yours.
            if (!player.getUUID().equals(soldier.getCommanderUuid())) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
                return InteractionResult.SUCCESS;
            }

            // Sneaking means authorize; repeating it on an authorized soldier only shows a
            // message.
            if (player.isShiftKeyDown()) {
                if (soldier.isVehicleAuthorized()) {
                    player.displayClientMessage(Component.translatable("message.myorderliness.permit.already_authorized"), true);
                    return InteractionResult.SUCCESS;
                }
                soldier.setVehicleAuthorized(true);
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.a10_permit.authorized"), true);
                return InteractionResult.SUCCESS;
            } else {
                // Without authorization a plain use returns PASS silently.
                if (!soldier.isVehicleAuthorized()) return InteractionResult.PASS;
                // Each plain use flips the flag, e.g. awaiting true becomes false and the "follow"
                // message is shown.
                if (soldier.isAwaitingPosition()) {
                    soldier.setAwaitingPosition(false);
                    player.displayClientMessage(
                            Component.translatable("message.myorderliness.a10_permit.follow"), true);
                } else {
                    soldier.setAwaitingPosition(true);
                    player.displayClientMessage(
                            Component.translatable("message.myorderliness.a10_permit.awaiting"), true);
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
                                                           @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success at once; the scan and the menu are server-only.
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        // Soldiers must be alive, authorized, commanded by this player and riding a vehicle that
        // matchesVehicleType accepts.
        List<AirForceEntity> soldiers = getAllEntitiesOfClass(level, AirForceEntity.class,
                s -> s.isAlive()
                        && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())
                        && s.getVehicle() != null
                        && matchesVehicleType(s.getVehicle().getType()));

        if (soldiers.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.no_authorized_soldier"), true);
            return InteractionResultHolder.success(stack);
        }

        // A LinkedHashMap keeps vehicles in the order their first crew member was found, which
        // becomes the menu order.
        Map<Entity, List<AirForceEntity>> vehicleMap = new LinkedHashMap<>();
        for (AirForceEntity s : soldiers) {
            Entity vehicle = s.getVehicle();
            if (vehicle == null) continue;
            vehicleMap.computeIfAbsent(vehicle, k -> new ArrayList<>()).add(s);
        }

        if (vehicleMap.isEmpty()) return InteractionResultHolder.success(stack);

        List<A10PermitMenu.VehicleCrewEntry> entries = new ArrayList<>();
        for (var entry : vehicleMap.entrySet()) {
            Entity vehicle = entry.getKey();
            // Vehicles that are not VehicleEntity cannot report seats and are left out of the
            // menu.
            if (!(vehicle instanceof VehicleEntity ve)) continue;

            // -1 marks an empty seat; the buffer writer below relies on it to decide whether to
            // send that seat.
            int pilotId = -1;
            UUID pilotUuid = null;
            int gunnerId = -1;
            UUID gunnerUuid = null;

            // 座位 0 = 驾驶员, 座位 1 = 炮手
            for (AirForceEntity s : entry.getValue()) {
                // Seats other than 0 and 1 are ignored; if two soldiers report the same seat, the
                // later one in the list wins.
                int seat = ve.getSeatIndex(s);
                if (seat == 0) {
                    pilotId = s.getId();
                    pilotUuid = s.getUUID();
                } else if (seat == 1) {
                    gunnerId = s.getId();
                    gunnerUuid = s.getUUID();
                }
            }

            entries.add(new A10PermitMenu.VehicleCrewEntry(
                    vehicle.getId(), pilotId, pilotUuid, gunnerId, gunnerUuid));
        }

        // Every vehicle may have been skipped above, so this list can be empty even when soldiers
        // were found.
        if (entries.isEmpty()) return InteractionResultHolder.success(stack);

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inv, owner) -> new A10PermitMenu(id, inv, entries, owner),
                    Component.translatable("item.myorderliness.a10_permit")
            ), buf -> {
                // Layout: entry count, then per entry the vehicle id, a flag and optional id+UUID
                // for the pilot, then the same for the gunner. For example, one vehicle with a
                // pilot only gives int 1, int vehicleId, true, int pilotId, UUID, false.
                buf.writeInt(entries.size());
                for (A10PermitMenu.VehicleCrewEntry crew : entries) {
                    buf.writeInt(crew.vehicleEntityId());
                    // The flag is derived from the id sentinel, and id and UUID are set together
                    // above, so a UUID is written only when a seat is filled.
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
