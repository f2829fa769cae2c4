/*
 * Lets a player manage the air force soldiers they command for the AH-6 vehicle type supplied to
 * the VehiclePermitItem base. Right-clicking a soldier on the server does nothing if the soldier
 * rides some other vehicle type. Otherwise the player must be the soldier's commander, and then
 * sneaking grants vehicle authorization, while a plain click flips an authorized soldier between
 * awaiting and following. Right-clicking air collects the player's living, authorized soldiers
 * that ride this vehicle type and sorts them nearest first. It then opens Ah6PermitMenu with them
 * and also writes them into the open-menu buffer as a count followed by id/UUID pairs.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.Ah6PermitMenu;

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
 * AH-6 Permit 物品。
 *
 * <p>对自己指挥的空军士兵交互：
 * <ul>
 *   <li>潜行右键：授权该士兵使用 AH-6</li>
 *   <li>右键已授权的士兵：切换等待/跟随状态</li>
 * </ul>
 *
 * <p>右键空气打开已授权且乘坐 AH-6 的士兵列表 GUI。
 */
public class Ah6PermitItem extends VehiclePermitItem {

    /**
     * Forwards the properties, soldier type and vehicle-type supplier to VehiclePermitItem; both
     * methods below compare soldiers' vehicles against the inherited getVehicleType().
     */
    public Ah6PermitItem(Item.Properties properties,
            AbstractSoldier.SoldierType targetSoldierType,
            Supplier<? extends EntityType<?>> vehicleType) {
        super(properties, targetSoldierType, vehicleType);
    }

    /**
     * 右键空军士兵实体：
     * - 潜行：授权
     * - 否则：等待/跟随切换
     * 乘坐其他载具的士兵不处理。
     */
    @Override
    public @NotNull InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
            @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // Any entity that is not an air force soldier passes, so this item leaves its interaction
        // to other handlers.
        if (!(target instanceof AirForceEntity soldier)) return InteractionResult.PASS;
        // The client only reports success; every flag change below happens on the server.
        if (soldier.level().isClientSide) return InteractionResult.SUCCESS;

        // 乘坐非 AH-6 载具：不处理
        if (soldier.getVehicle() != null && soldier.getVehicle().getType() != getVehicleType())
            return InteractionResult.PASS;

        // Soldiers on foot and soldiers already in this vehicle type reach here. A non-commander
        // gets an action-bar message but still SUCCESS, so the click is consumed rather than
        // passed on.
        if (!player.getUUID().equals(soldier.getCommanderUuid())) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            return InteractionResult.SUCCESS;
        }

        // Shift → 授权
        if (player.isShiftKeyDown()) {
            // Sneaking only ever sets authorization to true; a soldier that already has it just
            // gets a message, and nothing in this class revokes it.
            if (soldier.isVehicleAuthorized()) {
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.permit.already_authorized"), true);
                return InteractionResult.SUCCESS;
            }
            soldier.setVehicleAuthorized(true);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.ah6_permit.authorized"), true);
            return InteractionResult.SUCCESS;
        }

        // 已授权 → 等待/跟随切换
        if (!soldier.isVehicleAuthorized()) return InteractionResult.PASS;

        // An unauthorized soldier hit without sneaking has already passed above. For an authorized
        // one the flag flips: awaiting true becomes false (follow message), false becomes true
        // (awaiting message).
        if (soldier.isAwaitingPosition()) {
            soldier.setAwaitingPosition(false);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.ah6_permit.follow"), true);
        } else {
            soldier.setAwaitingPosition(true);
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.ah6_permit.awaiting"), true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * 右键空气 — 打开已授权且乘坐 AH-6 的士兵列表 GUI（按距离排序）。
     */
    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
            @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The list and the menu are built only on the server; the client just returns success.
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        EntityType<?> vehicleType = getVehicleType();
        // Keeps only living, authorized soldiers that this player commands and that are currently
        // riding the inherited vehicle type. Authorized soldiers on foot are left out.
        List<AirForceEntity> soldiers = getAllEntitiesOfClass(level, AirForceEntity.class,
                s -> s.isAlive()
                        && s.isVehicleAuthorized()
                        && player.getUUID().equals(s.getCommanderUuid())
                        && s.getVehicle() != null
                        && s.getVehicle().getType() == vehicleType);

        // An empty result shows a message but still consumes the click, and no menu opens.
        if (soldiers.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.myorderliness.permit.no_authorized_soldier"), true);
            return InteractionResultHolder.success(stack);
        }

        // Squared distance keeps the same order as real distance without a square root. For
        // example, soldiers 3 and 4 blocks away compare as 9 and 16, so the nearer one comes
        // first.
        soldiers.sort(Comparator.comparingDouble(s -> s.distanceToSqr(player)));

        // The server-side menu gets the live soldier list, while the client receives only what the
        // buffer lambda writes.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new Ah6PermitMenu(id, inv, soldiers),
                            Component.translatable("item.myorderliness.ah6_permit")),
                    buf -> {
                        // Buffer layout: an int count, then for each soldier in sorted order an
                        // int entity id followed by its UUID. Changing this order changes what the
                        // receiving side must read.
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
