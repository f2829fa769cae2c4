// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ContainerSynchronizer synchronizer;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /**
     * Returns empty here; in the game both this and stillValid are abstract, so each menu supplies
     * its own.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public boolean stillValid(Player player) {
        return true;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void slotsChanged(Container container) {
    }

    /**
     * The game sends the menu's full state at this point, not only changed data slots.
     */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastChanges();
    }

    /**
     * Only data slots are synced; the game also sends changed slot items and the carried stack.
     */
    public void broadcastChanges() {
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot dataSlot = dataSlots.get(i);
            if (dataSlot.checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, dataSlot.get());
        }
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /**
     * Does nothing here; for a server player the game drops the carried stack or returns it to the
     * inventory.
     */
    public void removed(Player player) {
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /**
     * A click on a slot. PICKUP (left: all, right: one or half): the carried item's and the slot item's own click
     * overrides first, then take, place, add to the same item or swap. Other click types are not modelled.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Any slot id outside the list is ignored, where the game's click outside the window
        // (-999) drops the carried stack.
        if (type != ClickType.PICKUP || slotId < 0 || slotId >= slots.size()) return;
        ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        net.minecraft.world.entity.SlotAccess cursor = new net.minecraft.world.entity.SlotAccess() {
            @Override public ItemStack get() { return carried; }

            @Override public boolean set(ItemStack stack) { carried = stack; return true; }
        };
        if (carried.overrideStackedOnOther(slot, action, player) || here.overrideOtherStackedOnMe(carried, slot, action, player, cursor)) return;
        if (here.isEmpty()) {
            if (carried.isEmpty() || !slot.mayPlace(carried)) return;
            int n = action == ClickAction.PRIMARY ? carried.getCount() : 1;
            slot.setByPlayer(carried.split(Math.min(n, slot.getMaxStackSize(carried))));
        } else if (carried.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            carried = slot.remove(action == ClickAction.PRIMARY ? here.getCount() : (here.getCount() + 1) / 2);
            slot.onTake(player, carried);
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            int n = Math.min(action == ClickAction.PRIMARY ? carried.getCount() : 1, slot.getMaxStackSize(here) - here.getCount());
            here.grow(Math.max(0, n));
            carried.shrink(Math.max(0, n));
            slot.setChanged();
        } else if (slot.mayPlace(carried) && slot.mayPickup(player)) {
            slot.setByPlayer(carried);
            carried = here;
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverse) {
        boolean moved = false;
        int i = reverse ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? endIndex - 1 : startIndex;
            while (reverse ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
