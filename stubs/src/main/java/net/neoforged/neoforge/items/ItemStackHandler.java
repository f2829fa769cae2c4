// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): only the members the mod calls, written from its calls.
package net.neoforged.neoforge.items;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {
    protected ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        java.util.Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        ItemStack existing = stacks[slot];
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stack, existing)) return stack;
            limit -= existing.getCount();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            if (existing.isEmpty()) {
                // Inserting into an empty slot always stores a copy here, while NeoForge stores
                // the caller's stack itself when all of it fits, so later changes to that stack
                // show up in the slot.
                ItemStack placed = stack.copy();
                placed.setCount(moved);
                stacks[slot] = placed;
            } else {
                existing.grow(moved);
            }
            onContentsChanged(slot);
        }
        if (moved == stack.getCount()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        rest.setCount(stack.getCount() - moved);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks[slot];
        if (amount <= 0 || existing.isEmpty()) return ItemStack.EMPTY;
        int taken = Math.min(amount, Math.min(existing.getCount(), existing.getMaxStackSize()));
        ItemStack result = existing.copy();
        result.setCount(taken);
        if (!simulate) {
            if (taken == existing.getCount()) {
                stacks[slot] = ItemStack.EMPTY;
            } else {
                ItemStack left = existing.copy();
                left.setCount(existing.getCount() - taken);
                stacks[slot] = left;
            }
            onContentsChanged(slot);
        }
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 99;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    protected void onContentsChanged(int slot) {
    }

    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        ListTag items = new ListTag();
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i].isEmpty()) continue;
            CompoundTag entry = (CompoundTag) stacks[i].save(provider);
            entry.putInt("Slot", i);
            items.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Items", items);
        tag.putInt("Size", stacks.length);
        return tag;
    }

    /**
     * Loading ends without any onLoad callback because this stub has none, while NeoForge's
     * handler calls onLoad() after reading the items.
     */
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag.contains("Size")) {
            stacks = new ItemStack[tag.getInt("Size")];
            java.util.Arrays.fill(stacks, ItemStack.EMPTY);
        }
        ListTag items = tag.getList("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.parseOptional(provider, entry);
        }
    }
}
