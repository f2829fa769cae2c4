// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.tools;

import java.util.function.Predicate;

import com.atsuishio.superbwarfare.data.gun.Ammo;
import com.atsuishio.superbwarfare.item.ammo.AmmoSupplierItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class InventoryTool {
    private InventoryTool() {}

    public static int countItem(IItemHandler handler, Predicate<ItemStack> predicate) {
        int count = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty() && predicate.test(stack)) count += stack.getCount();
        }
        return count;
    }

    public static int consumeItem(IItemHandler handler, Predicate<ItemStack> predicate, int count) {
        int taken = 0;
        for (int i = 0; i < handler.getSlots() && taken < count; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty() && predicate.test(stack)) taken += handler.extractItem(i, count - taken, false).getCount();
        }
        return taken;
    }

    private static int rounds(ItemStack stack, Ammo type) {
        return stack.getItem() instanceof AmmoSupplierItem item && item.getType() == type ? Math.max(1, item.getAmmoToAdd()) : 0;
    }

    public static int countAmmoItem(IItemHandler handler, Ammo type) {
        int count = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            count += stack.getCount() * rounds(stack, type);
        }
        return count;
    }

    public static int consumeAmmoItem(IItemHandler handler, Ammo type, int count) {
        int consumed = 0;
        for (int i = 0; i < handler.getSlots() && consumed < count; i++) {
            int each = rounds(handler.getStackInSlot(i), type);
            if (each == 0) continue;
            int items = (count - consumed + each - 1) / each;
            consumed += handler.extractItem(i, items, false).getCount() * each;
        }
        return consumed;
    }
}
