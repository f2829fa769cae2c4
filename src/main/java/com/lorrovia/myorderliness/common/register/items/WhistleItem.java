/*
 * Gathers a player's own soldiers into a formation or releases them, searching a box 32 blocks out
 * on every side. The mode is a lowercase string in the stack's CUSTOM_DATA. Plain use flips the
 * mode, sneaking use in the air dismisses, and sneaking use on a block either assembles at the
 * block beside the clicked face or dismisses, depending on the mode. Both helpers select living
 * soldiers whose commander UUID matches the player; assembling takes those not in formation, and
 * dismissing takes those already in one.
 */
package com.lorrovia.myorderliness.common.register.items;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * 军哨：集合、解散在役士兵。
 * <ul>
 *     <li>右键：在 {@code ASSEMBLE} 与 {@code DISMISS} 两种模式间切换。</li>
 *     <li>{@code Shift + 右键空气}：解散范围内自己的全部士兵。</li>
 *     <li>{@code Shift + 右键方块}：{@code ASSEMBLE} 模式下在点击位置集合士兵，{@code DISMISS} 模式下解散士兵。</li>
 * </ul>
 */
public class WhistleItem extends Item {

    private static final String TAG_MODE = "WhistleMode";
    /**
     * Boxes grow by this amount on every side, e.g. a one-block anchor becomes a 65-block-wide
     * cube.
     */
    private static final int RADIUS = 32;

    public enum Mode {
        ASSEMBLE,
        DISMISS
    }

    public WhistleItem(Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(Level level, Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client returns success without toggling; only the server changes the mode.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }

        // Sneaking use in the air always dismisses, whatever the stored mode.
        if (player.isShiftKeyDown()) {
            dismissAllInRange(level, player);
            return InteractionResultHolder.success(stack);
        }

        Mode current = getMode(stack);
        // Each plain use alternates the mode, so two uses return it to where it started.
        Mode next = current == Mode.ASSEMBLE ? Mode.DISMISS : Mode.ASSEMBLE;
        setMode(stack, next);

        player.displayClientMessage(Component.translatable("item.myorderliness.whistle.mode." + next.name().toLowerCase(Locale.ROOT)), true);
        return InteractionResultHolder.success(stack);
    }

    @Override
    public @NotNull InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }

        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS; // 普通右键交由 use() 处理模式切换
        }

        Level level = context.getLevel();
        // The player and sneak checks run on both sides; only the server gathers or releases
        // soldiers.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        ItemStack stack = context.getItemInHand();
        Mode mode = getMode(stack);

        if (mode == Mode.ASSEMBLE) {
            // The anchor is the block beside the clicked face, e.g. clicking the top of a floor
            // block gives the block above it. The formation faces opposite the player's horizontal
            // direction.
            BlockPos anchor = context.getClickedPos().relative(context.getClickedFace());
            Direction facing = player.getDirection().getOpposite();
            assembleAt(level, player, anchor, facing);
        } else {
            dismissAllInRange(level, player);
        }

        return InteractionResult.SUCCESS;
    }

    // ==================== 模式存取 ====================

    public static Mode getMode(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains(TAG_MODE)) {
            String val = data.copyTag().getString(TAG_MODE);
            // Any stored value other than "dismiss", or a missing key, reads as ASSEMBLE.
            if ("dismiss".equals(val)) {
                return Mode.DISMISS;
            }
        }
        return Mode.ASSEMBLE;
    }

    public static void setMode(ItemStack stack, Mode mode) {
        // Unlike the permit's count writer, this updates the existing tag, so other custom data
        // keys on the stack are kept.
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        String val = mode.name().toLowerCase(Locale.ROOT);
        data = data.update(tag -> tag.putString(TAG_MODE, val));
        stack.set(DataComponents.CUSTOM_DATA, data);
    }

    // ==================== 辅助逻辑 ====================

    private static void assembleAt(Level level, Player player, BlockPos anchor, Direction facing) {
        AABB range = new AABB(anchor).inflate(RADIUS);
        List<AbstractSoldier> soldiers = level.getEntitiesOfClass(AbstractSoldier.class, range,
                soldier -> soldier.isAlive() && !soldier.isInFormation() && player.getUUID().equals(soldier.getCommanderUuid()));

        // Slots follow the order getEntitiesOfClass returns, starting at 0; after the loop, index
        // equals the number of soldiers assembled, which the message reports.
        int index = 0;
        for (AbstractSoldier soldier : soldiers) {
            soldier.joinFormation(anchor, index++, facing);
        }

        player.displayClientMessage(Component.translatable("item.myorderliness.whistle.assemble", index), true);
    }

    private static void dismissAllInRange(Level level, Player player) {
        // Dismissal is centred on the player's bounding box, not on any clicked block, even when
        // reached from useOn.
        AABB range = player.getBoundingBox().inflate(RADIUS);
        List<AbstractSoldier> soldiers = level.getEntitiesOfClass(AbstractSoldier.class, range,
                soldier -> soldier.isAlive() && soldier.isInFormation() && player.getUUID().equals(soldier.getCommanderUuid()));

        for (AbstractSoldier soldier : soldiers) {
            soldier.leaveFormation();
        }

        player.displayClientMessage(Component.translatable("item.myorderliness.whistle.dismiss", soldiers.size()), true);
    }
}
