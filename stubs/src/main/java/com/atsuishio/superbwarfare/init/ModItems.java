// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.data.gun.Ammo;
import com.atsuishio.superbwarfare.item.ammo.AmmoSupplierItem;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.atsuishio.superbwarfare.item.misc.FiringParametersItem;
import com.atsuishio.superbwarfare.item.projectile.MediumRocketItem;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    public static final DeferredRegister.Items GUNS = DeferredRegister.Items.createItems("superbwarfare");
    public static final DeferredRegister.Items AMMO = DeferredRegister.Items.createItems("superbwarfare");

    public static final DeferredRegister.Items ITEMS = DeferredRegister.Items.createItems("superbwarfare");

    public static final DeferredItem<ContainerBlockItem> CONTAINER = ITEMS.register("container", () -> new ContainerBlockItem(ModBlocks.CONTAINER.get(), new Item.Properties()));
    public static final DeferredItem<MediumRocketItem> MEDIUM_ROCKET = ITEMS.register("medium_rocket", () -> new MediumRocketItem(new Item.Properties()));
    public static final DeferredItem<FiringParametersItem> FIRING_PARAMETERS = ITEMS.register("firing_parameters", () -> new FiringParametersItem(new Item.Properties()));

    public static final DeferredItem<AmmoSupplierItem> HANDGUN_AMMO = AMMO.register("handgun_ammo", () -> new AmmoSupplierItem(Ammo.HANDGUN, 1, new Item.Properties()));
    public static final DeferredItem<AmmoSupplierItem> RIFLE_AMMO = AMMO.register("rifle_ammo", () -> new AmmoSupplierItem(Ammo.RIFLE, 1, new Item.Properties()));
    public static final DeferredItem<com.atsuishio.superbwarfare.item.gun.GunItem> M4 = GUNS.register("m4", () -> new com.atsuishio.superbwarfare.item.gun.GunItem(new Item.Properties().stacksTo(1)));
}
