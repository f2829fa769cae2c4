/*
 * Turns a compound tag into an ItemStack by passing it to ItemStack.m_41712_, with nothing else
 * applied.
 */
package com.lorrovia.myorderliness.compat.forge;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class PortItems {
    private PortItems() {
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return ItemStack.m_41712_(tag);
    }
}
