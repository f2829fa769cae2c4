/*
 * Builds the container that lets a player edit a soldier's four armor pieces, both hands and the
 * soldier's own inventory beside the player's inventory, and routes shift-clicks between them. The
 * constructor fixes the slot order that quickMoveStack relies on through hard-coded indices: 0-3
 * armor, 4-30 player main inventory, 31-39 hotbar, 40 offhand, 41 main hand, then the soldier
 * inventory from 42 on. Opening the menu calls the soldier's onGuiOpen, and removed calls
 * onGuiClose, so each menu instance pairs the two hooks.
 */
package com.lorrovia.myorderliness.common.client.menu;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.client.slot.SoldierArmorSlot;
import com.lorrovia.myorderliness.common.register.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/// 士兵访问菜单
public class SoldierMenu extends AbstractContainerMenu {
    private final AbstractSoldier soldier;
    /**
     * Index of the first soldier-inventory slot; the fixed slots added before it (4 + 27 + 9 + 2)
     * make this always 42.
     */
    private final int soldierInvStart;
    private final int soldierInvSize;

    public SoldierMenu(int id, Inventory playerInv, AbstractSoldier soldier) {
        super(ModMenus.SOLDIER_INVENTORY.get(), id);
        this.soldier = soldier;
        soldier.onGuiOpen();

        var equip = soldier.getEquipmentContainer();

        // 士兵装甲槽
        addSlot(new SoldierArmorSlot(equip, 0, 8,  8,  EquipmentSlot.HEAD));
        addSlot(new SoldierArmorSlot(equip, 1, 8, 26,  EquipmentSlot.CHEST));
        addSlot(new SoldierArmorSlot(equip, 2, 8, 44,  EquipmentSlot.LEGS));
        addSlot(new SoldierArmorSlot(equip, 3, 8, 62,  EquipmentSlot.FEET));

        // 玩家背包槽
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        // Hotbar slots come after the main grid, so inventory indices 0-8 land at menu indices
        // 31-39, drawn at y 142 just below the grid.
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(playerInv, col, 8 + col * 18, 142));

        // 副手 / 主手
        addSlot(new Slot(soldier.getOffhandContainer(),  0, 77, 62));
        addSlot(new Slot(soldier.getMainhandContainer(), 0, 77, 44));

        // 士兵内部背包槽 (4列, 右侧)
        Container inv = soldier.getInventory();
        soldierInvStart = this.slots.size();
        soldierInvSize  = inv.getContainerSize();
        // Four columns starting at x 100; for example i = 5 gives col 1 and row 1, so x 118 and y
        // 25. Rows keep growing downward, so the container size sets how tall this block is.
        for (int i = 0; i < soldierInvSize; i++) {
            int col = i % 4;
            int row = i / 4;
            this.addSlot(new Slot(inv, i, 100 + col * 18, 7 + row * 18));
        }
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int slotIndex) {
        // Ranges passed to moveItemStackTo include the start and exclude the end, so 4..40 covers
        // every player slot. Returning ItemStack.EMPTY reports that nothing moved; otherwise the
        // copy taken before moving is returned.
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack  = slot.getItem();
        ItemStack result = stack.copy();

        if (slotIndex < 4) {
            // 装甲槽 → 玩家背包
            if (!this.moveItemStackTo(stack, 4, 40, false)) return ItemStack.EMPTY;
        } else if (slotIndex < 40) {
            // 玩家背包 → 装甲槽、双手或士兵背包
            if (stack.getItem() instanceof ArmorItem armor) {
                int idx = switch (armor.getEquipmentSlot()) {
                    case HEAD  -> 0;
                    case CHEST -> 1;
                    case LEGS  -> 2;
                    case FEET  -> 3;
                    default    -> -1;
                };
                // Armor goes only to its matching piece's slot, and only when that slot is empty;
                // if the slot is taken or the move fails, the stack falls through to the hand and
                // inventory targets below.
                if (idx >= 0 && !this.slots.get(idx).hasItem()) {
                    if (this.moveItemStackTo(stack, idx, idx + 1, false))
                        return handleRemainder(slot, stack, result);
                }
            }
            if (!stack.isEmpty()) {
                // The main hand (41) is tried before the offhand (40), and each only when it is
                // empty.
                if (this.slots.get(41).getItem().isEmpty()
                        && this.moveItemStackTo(stack, 41, 42, false)) {
                    return handleRemainder(slot, stack, result);
                }
                if (this.slots.get(40).getItem().isEmpty()
                        && this.moveItemStackTo(stack, 40, 41, false)) {
                    return handleRemainder(slot, stack, result);
                }
                if (soldierInvSize > 0
                        && this.moveItemStackTo(stack, soldierInvStart, soldierInvStart + soldierInvSize, false)) {
                    return handleRemainder(slot, stack, result);
                }
                // As a last resort, items in the main inventory (4-30) go to the hotbar, and
                // hotbar items (31-39) go to the main inventory.
                if (slotIndex < 31) {
                    if (!this.moveItemStackTo(stack, 31, 40, false)) return ItemStack.EMPTY;
                } else {
                    if (!this.moveItemStackTo(stack, 4, 31, false)) return ItemStack.EMPTY;
                }
            }
        } else if (slotIndex == 40 || slotIndex == 41) {
            if (!this.moveItemStackTo(stack, 4, 40, false)) return ItemStack.EMPTY;
        } else if (slotIndex >= soldierInvStart && slotIndex < soldierInvStart + soldierInvSize) {
            if (!this.moveItemStackTo(stack, 4, 40, false)) return ItemStack.EMPTY;
        }

        return handleRemainder(slot, stack, result);
    }

    /**
     * A partial move still counts, because moveItemStackTo shrinks the stack in place. Any
     * leftover stays in the source slot, which is marked changed, and a fully moved stack empties
     * the slot.
     */
    private ItemStack handleRemainder(Slot slot, ItemStack stack, ItemStack result) {
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    public AbstractSoldier getSoldier() { return soldier; }
    public int getSoldierInvStart() { return soldierInvStart; }
    public int getSoldierInvSize() { return soldierInvSize; }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The menu closes once the soldier dies or the player is 8 blocks or more away.
        return soldier.isAlive() && soldier.distanceTo(player) < 8.0f;
    }

    @Override
    public void removed(@NotNull Player player) {
        super.removed(player);
        soldier.onGuiClose();
    }
}
