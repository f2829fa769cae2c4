/*
 * Container menu that connects the robot's loadout item handler with the player's inventory. Menu
 * slots 0–1 are the gun slots, 2–28 the backpack, 29–55 the player's main inventory and 56–64 the
 * hotbar. Two data slots send the toggle bitmask and a 0–3000 health value to the client, where
 * the accessors read them. Toggle buttons are applied on the server in clickMenuButton, and each
 * broadcast re-syncs the robot's hands from the loadout.
 */
package com.lorrovia.myorderliness.t800.gui;

import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.lorrovia.myorderliness.t800.guns.RobitGunBridge;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/** T800 gun slots and backpack plus the player inventory, with follow, self-destruct and speech toggles. */
public final class T800Menu extends AbstractContainerMenu {
    public final T800BrainEntity robot;
    /**
     * Bitmask written by the data slot sync: 1 means following, 2 self-destruct, 4 speech.
     */
    private int flags;
    /**
     * Health scaled to 0–3000; 40 of 80 health syncs as 1500.
     */
    private int health;

    public T800Menu(int id, Inventory inventory, T800BrainEntity robot) {
        super(ModMenus.T800_INVENTORY.get(), id);
        this.robot = robot;
        var items = robot.t800$loadout().items;
        addSlot(new SlotItemHandler(items, 0, 190, 62));
        addSlot(new SlotItemHandler(items, 1, 280, 62));
        // Loadout indices 2–28 fill a 9 × 3 grid spaced 18 pixels apart.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new SlotItemHandler(items, 2 + y * 9 + x, 164 + x * 18, 119 + y * 18));
        // Player inventory indices 9–35 become menu slots 29–55, and hotbar indices 0–8 become
        // slots 56–64 in the next loop.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, 9 + y * 9 + x, 164 + x * 18, 201 + y * 18));
        for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 164 + x * 18, 259));
        addDataSlot(new DataSlot() {
            @Override public int get() { return (robot.getFollowing() ? 1 : 0) | (robot.selfDestruct() ? 2 : 0) | (robot.speechEnabled() ? 4 : 0); }
            @Override public void set(int value) { flags = value; }
        });
        addDataSlot(new DataSlot() {
            @Override public int get() { return Math.round(robot.getHealth() / robot.getMaxHealth() * 3000); }
            @Override public void set(int value) { health = value; }
        });
    }

    public boolean following() { return (flags & 1) != 0; }
    public boolean selfDestruct() { return (flags & 2) != 0; }
    public boolean speech() { return (flags & 4) != 0; }
    public int durability() { return health; }

    @Override
    public boolean stillValid(Player player) {
        // Requires the same level and a distance of at most 8 blocks (64 squared). The owner check
        // applies only on the server, so the client never closes the menu for that reason.
        return robot.isAlive() && robot.level() == player.level() && robot.distanceToSqr(player) <= 64
                && (player.level().isClientSide || player.getUUID().equals(robot.getOwnerUUID()));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (player.level().isClientSide || !stillValid(player)) return false;
        // Besides flipping the flag, this passes the new following state to the robot so it can
        // resume following or stop.
        if (id == 0) { robot.setFollowing(!robot.getFollowing()); robot.t800$resumeFollowing(robot.getFollowing()); }
        else if (id == 1) robot.selfDestruct(!robot.selfDestruct());
        else if (id == 2) robot.speechEnabled(!robot.speechEnabled());
        else return false;
        // Sends the new flag value to the client at once, so the screen's button labels update on
        // its next tick.
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        // Robot slots 0–28 move into player slots 29–64, filling from the hotbar end first because
        // the reverse flag is set.
        if (index < 29) { if (!moveItemStackTo(stack, 29, 65, true)) return ItemStack.EMPTY; }
        else {
            // Guns first try the two gun slots, and anything left over goes to the backpack.
            if (RobitGunBridge.isGun(stack)) moveItemStackTo(stack, 0, 2, false);
            if (!stack.isEmpty()) moveItemStackTo(stack, 2, 29, false);
            // Returning empty when nothing moved stops the shift-click loop from repeating on this
            // slot.
            if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        // A move may have changed a gun slot, so the held items are re-synced from the loadout.
        robot.t800$loadout().syncHands();
        return original;
    }

    /**
     * Every sync pass updates the robot's hands before the slot and data changes are sent.
     */
    @Override public void broadcastChanges() { robot.t800$loadout().syncHands(); super.broadcastChanges(); }
}
