// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.tools.InventoryTool;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;

/** One kind of ammo a gun takes (an Ammo kind, or an item by its id), counted and taken from the supplier's item handler. */
public record AmmoConsumer(Ammo type, String item) {
    public int count(GunData data, Entity supplier) {
        var handler = supplier == null ? null : supplier.getCapability(Capabilities.ItemHandler.ENTITY);
        if (handler == null) return 0;
        return item == null ? InventoryTool.countAmmoItem(handler, type) : InventoryTool.countItem(handler, this::isItem);
    }

    public int consume(GunData data, Entity supplier, int count) {
        var handler = supplier == null ? null : supplier.getCapability(Capabilities.ItemHandler.ENTITY);
        if (handler == null) return 0;
        return Math.min(count, item == null ? InventoryTool.consumeAmmoItem(handler, type, count) : InventoryTool.consumeItem(handler, this::isItem, count));
    }

    /** The stack is the registered item of that id (an id no item has matches nothing). */
    private boolean isItem(ItemStack stack) {
        Item registered = BuiltInRegistries.ITEM.get(ResourceLocation.parse(item));
        return registered != null && stack.is(registered);
    }
}
