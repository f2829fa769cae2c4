/*
 * Lets a player pick up ground containers that hold the TYPE_63 entity, storing them as a count on
 * the held stack. The count can then be spent to give a rocket entity commanded by that player a
 * container item and set its authorized flag, or refunded by taking the container back. The count
 * lives in the stack's CUSTOM_DATA component: useOn raises it, authorizeSoldier lowers it, and
 * deauthorizeSoldier raises it only when a container item is found on the rocket. Every change is
 * written to a copy of the stack that is put back in the player's hand, so code that reports the
 * new count reads the hand again afterwards. State changes happen only on the server, while the
 * client branches just return SUCCESS.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.entity.RocketEntity;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.init.ModBlocks;
import com.atsuishio.superbwarfare.init.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/**
 * Type 63 火箭炮许可证。
 * <p>
 * 用此许可证右键地面上装有 Type 63 的容器方块，容器会被"吸收"到许可证中，并从地面移除。
 * 对自己的火箭炮使用时放入一个容器并授权，Shift+交互则取出容器并清除授权。
 * </p>
 * <p>
 * 每张许可证可存储多个容器，存储数量保存在 DataComponent 中。
 * </p>
 */
public class Type63RocketPermitItem extends Item {

    private static final String TAG_CONTAINER_COUNT = "ContainerCount"; // 存储的Type63容器数量

    public Type63RocketPermitItem(Properties properties) {
        super(properties);
    }

    // ==================== 容器数量 ====================

    /**
     * 获取许可证中存储的容器数量。
     */
    private int getContainerCount(ItemStack stack) {
        // A stack without CUSTOM_DATA is a fresh permit and reads as 0; a tag without the key also
        // yields 0 from getInt.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return 0;
        }
        return data.copyTag().getInt(TAG_CONTAINER_COUNT);
    }

    /**
     * 设置许可证中存储的容器数量。
     */
    private void setContainerCount(ItemStack stack, int count) {
        // A new tag is built instead of updating the existing one, so any other custom data on the
        // stack is replaced and only the count remains. Negative counts are clamped, e.g. 0 - 1 is
        // stored as 0.
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_CONTAINER_COUNT, Math.max(0, count));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Static twin of setContainerCount with the same clamping and the same replacement of the
     * whole custom data tag.
     */
    public static void setContainerCountStatic(ItemStack stack, int count) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_CONTAINER_COUNT, Math.max(0, count));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    // ==================== 交互 ====================

    @Override
    public @NotNull InteractionResult interactLivingEntity(@NotNull ItemStack stack, @NotNull Player player,
                                                            @NotNull LivingEntity target, @NotNull InteractionHand hand) {
        // Only rocket entities are handled here; returning PASS leaves every other target to other
        // interaction handling.
        if (!(target instanceof RocketEntity rocket)) {
            return InteractionResult.PASS;
        }

        // The client reports SUCCESS without changing anything; the ownership, flag and count
        // checks and all edits run on the server.
        if (rocket.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // 检查归属
        if (!player.getUUID().equals(rocket.getCommanderUuid())) {
            // Only the commander recorded on the rocket may use the permit; anyone else gets an
            // action-bar message and nothing changes.
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            return InteractionResult.SUCCESS;
        }
        // Shift交互:清除授权
        if (player.isShiftKeyDown()) {
            if (!rocket.isType63Authorized()) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_authorized"), true);
                return InteractionResult.SUCCESS;
            }
            deauthorizeSoldier(rocket, stack, player, hand);
            // deauthorizeSoldier put a new copy into the hand, so the refunded count is read from
            // the hand rather than from the stale stack parameter.
            ItemStack newStack = player.getItemInHand(hand);
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.deauthorized", getContainerCount(newStack)), true);
        } else {
            // 检查是否已经授权（防止覆盖已有容器）
            if (rocket.isType63Authorized()) {
                // With the flag already set, nothing is spent, so one rocket never consumes two
                // counts.
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.already_authorized"), true);
                return InteractionResult.SUCCESS;
            }
            // 检查容器数量
            int count = getContainerCount(stack);
            if (count <= 0) {
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.no_containers"), true);
                return InteractionResult.SUCCESS;
            }
            // 检查目标火箭炮库存是否为空
            if (!isInventoryEmpty(rocket)) {
                // Hands and every inventory slot must be empty, so slot 0 is free when
                // authorizeSoldier writes the container item into it.
                player.displayClientMessage(Component.translatable("message.myorderliness.permit.clear_inventory"), true);
                return InteractionResult.SUCCESS;
            }
            authorizeSoldier(rocket, stack, player, hand);
            ItemStack newStack = player.getItemInHand(hand);
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.authorized", getContainerCount(newStack)), true);
        }

        return InteractionResult.SUCCESS;
    }
    // ==================== 容器吸收 ====================

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);

        // Only a CONTAINER block whose block entity records the TYPE_63 entity type is absorbed;
        // other blocks and other containers pass to normal use.
        if (!state.is(ModBlocks.CONTAINER.get())) {
            return InteractionResult.PASS;
        }

        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof ContainerBlockEntity containerEntity)) {
            return InteractionResult.PASS;
        }

        EntityType<?> containedType = containerEntity.entityType;
        if (containedType == null || containedType != ModEntities.TYPE_63.get()) {
            return InteractionResult.PASS;
        }

        // The type checks run on both sides, so the client returns PASS for exactly the blocks the
        // server ignores; only the server edits the stack and removes the block.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // 吸收容器到许可证
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        // 在副本上写入增加后的数量
        ItemStack newStack = stack.copy();
        // Example: a permit holding 2 yields a copy holding 3.
        setContainerCount(newStack, getContainerCount(stack) + 1);

        // 将修改后的物品写回玩家手中
        if (player != null) {
            player.setItemInHand(context.getHand(), newStack);
        } else {
            // Without a player, the original stack is edited in place with the incremented count.
            setContainerCount(stack, getContainerCount(newStack));
        }

        // 移除地面上的容器方块
        level.removeBlock(pos, false);

        if (player != null) {
            player.displayClientMessage(Component.translatable("message.myorderliness.permit.container_absorbed", getContainerCount(newStack)), true);
        }

        return InteractionResult.SUCCESS;
    }

    // ==================== 授权逻辑 ====================

    /**
     * 向火箭炮授权：将 Type 63 容器放入火箭炮库存，减少许可证数量，设置授权标记。
     */
    private void authorizeSoldier(RocketEntity rocket, ItemStack permitStack, Player player, InteractionHand hand) {
        // 制作 Type 63 容器物品
        ItemStack containerStack = new ItemStack(ModBlocks.CONTAINER.get().asItem());
        // The tag stores the TYPE_63 registry key under EntityType and the block entity id under
        // id, in the item's BLOCK_ENTITY_DATA component.
        CompoundTag entityTag = new CompoundTag();
        entityTag.putString("EntityType", EntityType.getKey(ModEntities.TYPE_63.get()).toString());
        entityTag.putString("id", "superbwarfare:container");
        containerStack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(entityTag));

        // 放入火箭炮库存槽位 0
        rocket.getInventory().setItem(0, containerStack);

        // 减少许可证数量
        ItemStack newPermit = permitStack.copy();
        // The caller has already checked count > 0, so the result is never negative; e.g. 1
        // becomes 0.
        setContainerCount(newPermit, getContainerCount(permitStack) - 1);
        player.setItemInHand(hand, newPermit);

        // 设置授权标记
        rocket.setType63Authorized(true);
    }

    /**
     * 清除授权：从火箭炮取出 Type 63 容器，归还许可证数量，移除授权标记。
     */
    private void deauthorizeSoldier(RocketEntity rocket, ItemStack permitStack, Player player, InteractionHand hand) {
        // The search order is main hand, offhand, then inventory slots from 0, and only the first
        // matching item is removed, so any further container items stay.
        boolean found = false;
        // Only the item type is compared; the entity data stored on a found stack is not checked.
        ItemStack containerItem = ModBlocks.CONTAINER.get().asItem().getDefaultInstance();

        // 优先检查主手和副手的 Type 63 容器
        if (rocket.getMainHandItem().is(containerItem.getItem())) {
            rocket.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            found = true;
        }
        if (!found && rocket.getOffhandItem().is(containerItem.getItem())) {
            rocket.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            found = true;
        }
        // 再在库存中查找
        if (!found) {
            for (int i = 0; i < rocket.getInventory().getContainerSize(); i++) {
                ItemStack stack = rocket.getInventory().getItem(i);
                if (!stack.isEmpty() && stack.is(containerItem.getItem())) {
                    rocket.getInventory().setItem(i, ItemStack.EMPTY);
                    found = true;
                    break;
                }
            }
        }
        // 移除授权标记
        rocket.setType63Authorized(false);

        // 归还许可证数量
        ItemStack newPermit = permitStack.copy();
        // The authorized flag is cleared even when no container is found, and in that case the
        // count is kept, e.g. 3 stays 3 instead of becoming 4.
        if (found) {
            setContainerCount(newPermit, getContainerCount(permitStack) + 1);
        } else {
            setContainerCount(newPermit, getContainerCount(permitStack));
        }
        player.setItemInHand(hand, newPermit);
    }
    /**
     * 检查火箭炮库存（主手、副手、背包槽位）是否完全为空。
     */
    private boolean isInventoryEmpty(RocketEntity rocket) {
        // 检查主手和副手武器槽位
        if (!rocket.getMainHandItem().isEmpty()) return false;
        if (!rocket.getOffhandItem().isEmpty()) return false;
        // 检查背包存储槽位
        for (int i = 0; i < rocket.getInventory().getContainerSize(); i++) {
            if (!rocket.getInventory().getItem(i).isEmpty()) return false;
        }
        return true;
    }

    // ==================== Tooltip ====================

    @Override
    public void appendHoverText(@NotNull ItemStack stack, @NotNull TooltipContext context,
                                @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The stored count is shown, 0 for a new permit, followed by a reminder line about
        // clearing the inventory.
        int count = getContainerCount(stack);
        tooltip.add(Component.translatable("tooltip.myorderliness.permit.container_count", count));
        tooltip.add(Component.translatable("tooltip.myorderliness.permit.clear_inventory"));
    }
}
