// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.item.ammo;

import com.atsuishio.superbwarfare.data.gun.Ammo;

import net.minecraft.world.item.Item;

public class AmmoSupplierItem extends Item {
    private final Ammo type;
    private final int ammoToAdd;

    public AmmoSupplierItem(Ammo type, int ammoToAdd, Item.Properties properties) {
        super(properties);
        this.type = type;
        this.ammoToAdd = ammoToAdd;
    }

    public Ammo getType() { return type; }

    public int getAmmoToAdd() { return ammoToAdd; }
}
