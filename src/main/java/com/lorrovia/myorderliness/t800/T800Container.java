/*
 * Produces a container block item whose block-entity data holds only the block entity id and the
 * T800 entity type, with no stored "Entity" compound, unlike the container that
 * T800VehicleEntity.container() builds.
 */
package com.lorrovia.myorderliness.t800;

import com.atsuishio.superbwarfare.init.ModBlocks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Builds an empty container item that holds a T800. */
public final class T800Container {
    /**
     * Each call builds a new stack and a new tag, so callers never share data.
     */
    public static ItemStack create() {
        ItemStack stack = new ItemStack(ModBlocks.CONTAINER.get());
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "superbwarfare:container");
        tag.putString("EntityType", "myorderliness:t800");
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        return stack;
    }

    private T800Container() {}
}
