/*
 * An inventory slot that takes only an armor item whose equipment slot matches the one given at
 * construction, and holds at most one item.
 */
package com.lorrovia.myorderliness.common.client.slot;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/// 士兵装甲槽：只接受该部位的盔甲
public class SoldierArmorSlot extends Slot {
    private final EquipmentSlot equipmentSlot;

    public SoldierArmorSlot(Container container, int index, int x, int y, EquipmentSlot equipmentSlot) {
        super(container, index, x, y);
        this.equipmentSlot = equipmentSlot;
    }

    @Override
    public boolean mayPlace(@NotNull ItemStack stack) {
        // A non-armor item, or armor for another body part (a helmet offered to the chest slot),
        // is refused.
        return stack.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == equipmentSlot;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }
}
