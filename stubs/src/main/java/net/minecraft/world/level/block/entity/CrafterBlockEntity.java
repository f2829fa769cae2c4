// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    private boolean triggered;

    public CrafterBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public int getContainerSize() { return 9; }

    public ItemStack getItem(int slot) { return items.get(slot); }

    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }

    public NonNullList<ItemStack> getItems() { return items; }

    /** Whether the redstone signal that triggered the last craft is still on. */
    public boolean isTriggered() { return triggered; }

    public void setTriggered(boolean triggered) { this.triggered = triggered; }

    public CraftingInput asCraftInput() { return CraftingInput.of(3, 3, items); }
}
