// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /**
     * Unlike the game, this skips the crafted-by hooks and the recipe's own remainders, and never
     * merges a remainder into a non-empty slot.
     */
    @Override
    public void onTake(Player player, ItemStack stack) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack here = craftSlots.getItem(i);
            if (here.isEmpty()) continue;
            Item remainder = here.getItem().getCraftingRemainingItem();
            craftSlots.removeItem(i, 1);
            if (remainder == null) continue;
            ItemStack rest = new ItemStack(remainder);
            if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, rest);
            else if (!player.getInventory().add(rest)) player.drop(rest, false);
        }
    }
}
