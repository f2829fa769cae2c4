/*
 * Stores an arbitrarily large voucher value on one item stack and lets other code read, create,
 * spend and merge that value. The per-item face value is kept as a decimal string in the stack's
 * custom data and is multiplied by the stack count when read. Every write through setAmount
 * collapses the stack to count 1 holding the whole value. Balance and spending walk the player's
 * inventory slots in order, while a server tick and two cursor-click hooks keep merging separate
 * voucher stacks into one.
 */
package com.lorrovia.myorderliness.common.register.items.ammo;

import com.lorrovia.myorderliness.common.register.ModItems;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * 赴军令促进券：实例化物品。
 *
 * <p>面额存储在组件 {@link DataComponents#CUSTOM_DATA} 的 {@code "MarchVouchers"} 字符串键中，
 * 以 {@link BigInteger} 表示，不受 int/long 上限约束。设定面额后堆叠数量为 1。
 *
 * <p>对外 Public API：
 * {@link #amount}/{@link #balance}/{@link #create}/{@link #spend}/{@link #consolidate}。
 *
 * <p>合并入口：{@link #overrideStackedOnOther}（光标券点到格内另一张券）与
 * {@link #overrideOtherStackedOnMe}（另一张券被放到本券上），面额累加到目标券并清掉另一张。
 */
public final class MarchVoucherItem extends Item {

    /** 组件内面额字段键。 */
    private static final String KEY = "MarchVouchers";

    public MarchVoucherItem(Properties properties) {
        super(properties);
    }

    // ────────────────────────── public API ──────────────────────────

    /** 是否为赴军令促进券（以注册物品判定）。 */
    public static boolean isVoucher(ItemStack stack) {
        // Empty stacks are rejected first, so an emptied voucher never counts toward any total.
        return !stack.isEmpty() && stack.is(ModItems.MARCH_VOUCHER.get());
    }

    /**
     * 单叠面额 × 数量的实际价值。非促进券返回 0；面额解析失败一律按 0（不抛出）。
     *
     * <p>乘积在 {@link BigInteger} 中完成，负面额钳为 0。
     */
    public static BigInteger amount(ItemStack stack) {
        if (!isVoucher(stack)) return BigInteger.ZERO;
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Reads from a copy of the tag; changes to it would not reach the stack.
        CompoundTag tag = data.copyTag();
        try {
            // A stack with no value key is worth one per item, so a plain stack of 4 reads as 4,
            // while a stored "5" on a stack of 3 reads as 15.
            BigInteger perStack = tag.contains(KEY)
                    ? new BigInteger(tag.getString(KEY))
                    : BigInteger.ONE; // 没有面额键时按 1 计
            return perStack.max(BigInteger.ZERO).multiply(BigInteger.valueOf(stack.getCount()));
        } catch (NumberFormatException ignored) {
            // A value string that does not parse makes the whole stack worth zero instead of
            // raising an error, so balance simply skips it.
            return BigInteger.ZERO;
        }
    }

    /** 新建一叠面额为 {@code value} 的赴军令促进券；≤0 返回空栈。 */
    public static ItemStack create(long value) {
        return create(BigInteger.valueOf(value));
    }

    public static ItemStack create(BigInteger value) {
        // Zero or negative values produce the empty stack instead of a worthless voucher.
        if (value.signum() <= 0) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(ModItems.MARCH_VOUCHER.get());
        setAmount(stack, value);
        return stack;
    }

    /** 直接设定一叠的面额（数量置 1）；&le;0 清空为空栈。 */
    public static void setAmount(ItemStack stack, BigInteger value) {
        if (value.signum() <= 0) {
            // Setting the count to zero empties the stack in place, so callers holding the same
            // reference see it disappear.
            stack.setCount(0);
            return;
        }
        // The count is forced to 1 because the stored string now carries the whole value; a larger
        // count would multiply it again on the next read.
        stack.setCount(1);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(KEY, value.toString()));
    }

    /** 玩家持有的赴军令促进券总价值（扫描全背包）。 */
    public static BigInteger balance(Player player) {
        BigInteger total = BigInteger.ZERO;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Every slot is summed, and non-voucher slots add zero through amount.
            total = total.add(amount(inv.getItem(i)));
        }
        return total;
    }

    /**
     * 从玩家持有的促进券中扣除 {@code cost} 点（按槽位顺序扣，扣完的券清空）。
     *
     * @return 成功扣除返回 true；余额不足或 cost&lt;0 返回 false（不消耗）。
     */
    public static boolean spend(Player player, int cost) {
        if (cost < 0) return false;
        BigInteger remaining = BigInteger.valueOf(cost);
        // The full balance is checked before anything changes, so a failed spend leaves every
        // voucher untouched.
        if (balance(player).compareTo(remaining) < 0) return false;

        Inventory inv = player.getInventory();
        // Drains stacks in slot order until the cost is covered. For example, slots worth 3 and 10
        // with cost 5 empty the first slot and take 2 from the second, leaving it at face 8.
        for (int i = 0; i < inv.getContainerSize() && remaining.signum() > 0; i++) {
            ItemStack stack = inv.getItem(i);
            // amount already includes the count, so a stack of several items is treated as one
            // pool and rewritten as count 1.
            BigInteger have = amount(stack);
            if (have.signum() <= 0) continue;
            BigInteger take = have.min(remaining);
            setAmount(stack, have.subtract(take)); // ≤0 自动置空为 EMPTY
            remaining = remaining.subtract(take);
        }
        inv.setChanged();
        return true;
    }

    /**
     * 把背包内所有促进券栈汇总到第一个成员上（其余清空）。可重复调用。
     */
    public static void consolidate(Player player) {
        ItemStack primary = ItemStack.EMPTY;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!isVoucher(stack)) continue;
            if (primary.isEmpty()) {
                // primary holds a reference to the live stack in its slot, so writing to it
                // updates the inventory directly.
                primary = stack;
            } else {
                // The first merge also collapses primary to count 1 with its full value; the other
                // stack is then emptied in place.
                setAmount(primary, amount(primary).add(amount(stack)));
                stack.setCount(0);
                inv.setChanged();
            }
        }
    }

    // ─────────────────────────── 行为 ───────────────────────────

    /**
     * 服务端每 10 tick 汇总一次，使背包内促进券自动合成一叠。
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs for each voucher stack every tick, so several stacks can trigger consolidate in the
        // same tick. After the first call only one voucher stack remains, and later calls change
        // nothing. The client side is skipped, so only the server rewrites the inventory.
        if (!level.isClientSide && entity instanceof Player player && player.tickCount % 10 == 0) {
            consolidate(player);
        }
    }

    /**
     * 光标持促进券点击另一张促进券所在的格：把光标券面额合并到目标券并清空光标。
     */
    @Override
    public boolean overrideStackedOnOther(ItemStack carried, Slot slot, ClickAction action, Player player) {
        // Called on the item held on the cursor, so carried is a voucher and target is whatever
        // sits in the clicked slot.
        ItemStack target = slot.getItem();
        if (isVoucher(target) && slot.allowModification(player)) {
            setAmount(target, amount(target).add(amount(carried)));
            carried.setCount(0); // 清光标
            slot.setChanged();
            // Returning true tells the container the click is handled, so the normal swap or
            // stacking logic does not run.
            return true;
        }
        // Non-voucher targets fall through to ordinary click handling.
        return false;
    }

    /**
     * 另一张促进券被放到本券上：把其面额合并到本券并清空光标。
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack on, ItemStack carried, Slot slot, ClickAction action,
                                            Player player, SlotAccess access) {
        if (isVoucher(carried) && slot.allowModification(player)) {
            // Here on is the voucher in the slot and carried is the cursor stack; the cursor is
            // cleared through the slot access instead of by shrinking carried.
            setAmount(on, amount(on).add(amount(carried)));
            access.set(ItemStack.EMPTY); // 清光标
            slot.setChanged();
            return true;
        }
        return false;
    }

    // ─────────────────────────── 观感 ───────────────────────────

    /** 名称带面额。 */
    @Override
    public Component getName(ItemStack stack) {
        // The shown value is the total from amount, so it includes the stack count.
        return Component.translatable("item.myorderliness.march_voucher.amount", amount(stack).toString());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.myorderliness.march_voucher.value", amount(stack).toString())
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.myorderliness.march_voucher.merge")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.myorderliness.march_voucher.recharge")
                .withStyle(ChatFormatting.GRAY));
    }
}
