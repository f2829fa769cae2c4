/*
 * Holds the robit's guns and ammunition in one 29-slot handler. Slots 0 and 1 take one gun each,
 * and slots 2 to 28 hold anything up to 64, exposed separately as the ammunition view. syncHands
 * copies the guns into the robit's equipment slots on the server, and load re-runs it so the
 * equipment matches restored NBT.
 */
package com.lorrovia.myorderliness.t800.ai;

import com.lorrovia.myorderliness.t800.guns.RobitGunBridge;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

/** Gun and ammunition inventory, mirrored to the robit's hands on the server. */
public final class CombatRobitLoadout {
    private final T800BrainEntity robot;

    public final ItemStackHandler items = new ItemStackHandler(29) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only the two gun slots are restricted to items RobitGunBridge accepts as guns.
            return slot >= 2 || RobitGunBridge.isGun(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return slot < 2 ? 1 : 64;
        }
    };

    /**
     * RangedWrapper's upper bound is exclusive, so this exposes slots 2 to 28.
     */
    public final IItemHandler ammunition = new RangedWrapper(items, 2, 29);

    public CombatRobitLoadout(T800BrainEntity robot) {
        this.robot = robot;
    }

    public ItemStack gun(int hand) {
        return items.getStackInSlot(hand);
    }

    public void syncHands() {
        if (robot.level().isClientSide)
            return;
        // Guns are shown only while the robit is armored and not in flame overdrive. Hand 0 goes
        // to the off hand and hand 1 to the main hand.
        boolean armed = CombatRobitCombat.armored(robot) && !robot.t800$overdrive();
        robot.setItemSlot(EquipmentSlot.OFFHAND,
                armed ? gun(0) : ItemStack.EMPTY);
        robot.setItemSlot(EquipmentSlot.MAINHAND,
                armed ? gun(1) : ItemStack.EMPTY);
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        return items.serializeNBT(provider);
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        items.deserializeNBT(provider, tag);
        syncHands();
    }
}
