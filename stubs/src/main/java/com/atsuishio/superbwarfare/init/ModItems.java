// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.data.gun.Ammo;
import com.atsuishio.superbwarfare.item.ammo.AmmoSupplierItem;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    public static final DeferredRegister.Items GUNS = DeferredRegister.Items.createItems("superbwarfare");
    public static final DeferredRegister.Items AMMO = DeferredRegister.Items.createItems("superbwarfare");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.Items.createItems("superbwarfare");

    public static final DeferredItem<AmmoSupplierItem> HANDGUN_AMMO = AMMO.register("handgun_ammo", () -> new AmmoSupplierItem(Ammo.HANDGUN, 1, new Item.Properties()));
    public static final DeferredItem<com.atsuishio.superbwarfare.item.gun.GunItem> M_4 = GUNS.register("m_4", () -> new com.atsuishio.superbwarfare.item.gun.GunItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ContainerBlockItem> CONTAINER = ITEMS.register("container", () -> new ContainerBlockItem(ModBlocks.CONTAINER.get(), new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> CROWBAR = ITEMS.register("crowbar", () -> new Item(new Item.Properties().stacksTo(1)));
}
