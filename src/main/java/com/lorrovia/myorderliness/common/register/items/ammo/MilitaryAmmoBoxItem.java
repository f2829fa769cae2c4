/*
 * Opens the ammo box interface when the item is used from the main hand, and summarises the box's
 * stored ammunition in its tooltip. On the client, use opens the screen. On the server, it pushes
 * the current contents to that player so the screen has data. The stored counts themselves are
 * read through MilitaryAmmoStore.
 */
package com.lorrovia.myorderliness.common.register.items.ammo;

import com.lorrovia.myorderliness.common.client.screen.ammo.MilitaryAmmoClient;
import com.atsuishio.superbwarfare.data.gun.Ammo;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * 军用弹药箱物品平台层：<b>不含 {@code net.minecraft.client.*} 导入</b>。
 *
 * <p>{@link #use(Level, Player, InteractionHand)} 仅主手有效：客户端开 GUI
 * （屏幕入口类经孤立辅助方法引用），服务端经 {@code MilitaryAmmoOps} 推送快照。
 * 存取/CUSTOM_DATA 读写委托 {@link MilitaryAmmoStore}；弹药白名单见
 * {@link MilitaryAmmoData}。弹药箱不进 {@link MilitaryAmmoData#allAmmo()}。
 */
public class MilitaryAmmoBoxItem extends Item {
    public MilitaryAmmoBoxItem(Properties properties) {
        super(properties);
    }

    /** 客户端开 GUI：间接引用，仅在客户端调用，逻辑服不触 client 符号。 */
    private static void openClientScreen() {
        MilitaryAmmoClient.openBox();
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player,
                                                           @NotNull InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);
        if (usedHand == InteractionHand.OFF_HAND) {
            // Off-hand use fails outright, so neither side opens or sends anything.
            return InteractionResultHolder.fail(stack);
        }
        if (level.isClientSide) {
            openClientScreen();
        } else if (player instanceof ServerPlayer serverPlayer) {
            MilitaryAmmoOps.sendSnapshot(serverPlayer);
        }
        // sidedSuccess lets the client report success at once while the server handles the same
        // use on its own side.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(@NotNull ItemStack stack, @NotNull TooltipContext context,
                                @NotNull List<Component> tooltip, @NotNull TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
        // counts is used here only for its size in the summary line.
        Map<ResourceLocation, Integer> counts = MilitaryAmmoStore.read(stack);
        int total = MilitaryAmmoStore.totalRounds(stack);
        // The second argument is the number of distinct stored entries, not a round count.
        tooltip.add(Component.translatable("tooltip.myorderliness.military_ammo_box.summary", total, counts.size())
                .withStyle(ChatFormatting.GOLD));
        // For each ammo category, rounds are item counts weighted by how many rounds one item
        // adds. For example, 3 stored items worth 30 each plus 2 worth 1 give 92.
        for (Ammo type : Ammo.values()) {
            int rounds = 0;
            for (Item item : MilitaryAmmoData.idsForType(type)) {
                rounds += MilitaryAmmoStore.countOf(stack, MilitaryAmmoData.idOf(item)) * MilitaryAmmoData.ammoToAdd(item);
            }
            // Categories with nothing stored are left out of the tooltip.
            if (rounds > 0) {
                tooltip.add(Component.translatable(type.translationKey)
                        .withStyle(type.color)
                        .append(Component.literal(" ×" + rounds).withStyle(ChatFormatting.WHITE)));
            }
        }
        tooltip.add(Component.translatable("tooltip.myorderliness.military_ammo_box.hint")
                .withStyle(ChatFormatting.GRAY));
    }
}
