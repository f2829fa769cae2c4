/*
 * Builds a container block item whose block-entity data names the container block entity and the
 * b2_spirit entity type.
 */
package com.lorrovia.myorderliness.b2;

import com.atsuishio.superbwarfare.init.ModBlocks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class B2Container {

	public static ItemStack create() {
		ItemStack stack = new ItemStack(ModBlocks.CONTAINER.get());
		CompoundTag tag = new CompoundTag();
		// The "id" key identifies which block entity the stored data belongs to.
		tag.putString("id", "superbwarfare:container");
		tag.putString("EntityType", "myorderliness:b2_spirit");
		stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
		return stack;
	}

	private B2Container() {}
}
