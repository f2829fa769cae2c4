// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.tools.InventoryTool;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.capabilities.Capabilities;

/** One kind of ammo a gun takes, counted and taken from the supplier's item handler. */
public record AmmoConsumer(Ammo type) {
    public int count(GunData data, Entity supplier) {
        var handler = supplier == null ? null : supplier.getCapability(Capabilities.ItemHandler.ENTITY);
        return handler == null ? 0 : InventoryTool.countAmmoItem(handler, type);
    }

    public int consume(GunData data, Entity supplier, int count) {
        var handler = supplier == null ? null : supplier.getCapability(Capabilities.ItemHandler.ENTITY);
        return handler == null ? 0 : Math.min(count, InventoryTool.consumeAmmoItem(handler, type, count));
    }
}
