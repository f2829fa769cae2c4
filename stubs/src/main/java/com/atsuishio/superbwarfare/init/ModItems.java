// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.init;

import java.util.List;

import com.atsuishio.superbwarfare.data.gun.Ammo;
import com.atsuishio.superbwarfare.item.ammo.AmmoSupplierItem;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.atsuishio.superbwarfare.item.misc.FiringParametersItem;
import com.atsuishio.superbwarfare.item.projectile.MediumRocketItem;
import com.atsuishio.superbwarfare.item.gun.GunItem;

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
    public static final DeferredItem<AmmoSupplierItem> SHOTGUN_AMMO = AMMO.register("shotgun_ammo", () -> new AmmoSupplierItem(Ammo.SHOTGUN, 1, new Item.Properties()));
    public static final DeferredItem<AmmoSupplierItem> SNIPER_AMMO = AMMO.register("sniper_ammo", () -> new AmmoSupplierItem(Ammo.SNIPER, 1, new Item.Properties()));
    public static final DeferredItem<AmmoSupplierItem> HEAVY_AMMO = AMMO.register("heavy_ammo", () -> new AmmoSupplierItem(Ammo.HEAVY, 1, new Item.Properties()));
    public static final DeferredItem<AmmoSupplierItem> HANDGUN_AMMO_BOX = AMMO.register("handgun_ammo_box", () -> new AmmoSupplierItem(Ammo.HANDGUN, 30, new Item.Properties()));
    public static final DeferredItem<AmmoSupplierItem> RIFLE_AMMO_BOX = AMMO.register("rifle_ammo_box", () -> new AmmoSupplierItem(Ammo.RIFLE, 30, new Item.Properties()));
    public static final DeferredItem<AmmoSupplierItem> SHOTGUN_AMMO_BOX = AMMO.register("shotgun_ammo_box", () -> new AmmoSupplierItem(Ammo.SHOTGUN, 30, new Item.Properties()));
    public static final DeferredItem<AmmoSupplierItem> SNIPER_AMMO_BOX = AMMO.register("sniper_ammo_box", () -> new AmmoSupplierItem(Ammo.SNIPER, 30, new Item.Properties()));

    static {
        // The other ammo kinds (shells, grenades, mines, rockets, bombs, missiles, drones) as plain items.
        for (String name : List.of("flying_flare_ammo", "taser_electrode", "small_shell_aa", "small_shell_gs", "small_shell_he",
                "small_shell_ap", "medium_shell_aa", "medium_shell_gs", "medium_shell_he", "medium_shell_ap", "large_shell_ap",
                "large_shell_he", "large_shell_cm", "large_shell_gs", "large_shell_wp", "mortar_shell", "mortar_shell_smoke",
                "mortar_shell_wp", "potion_mortar_shell", "grenade_40mm", "hand_grenade", "rgo_grenade", "m18_smoke_grenade",
                "vehicle_smoke_ammo", "blu_43_mine", "claymore_mine", "tm_62", "lunge_mine", "c4_bomb", "edd", "ptkm_1r",
                "small_rocket", "rpg_rocket_standard", "rpg_rocket_tbg", "medium_rocket_ap", "medium_rocket_he", "medium_rocket_cm",
                "small_aerial_bomb", "medium_aerial_bomb", "large_aerial_bomb", "javelin_missile", "medium_anti_air_missile",
                "medium_anti_ground_missile", "large_anti_air_missile", "large_anti_ground_missile", "extra_large_anti_ground_missile",
                "swarm_drone")) {
            // Each of these is a plain Item with default properties, so using one does nothing
            // here, whereas in Superb Warfare a hand_grenade, for one, is thrown when used.
            AMMO.register(name, () -> new Item(new Item.Properties()));
        }
    }

    public static final DeferredItem<GunItem> GLOCK_17 = GUNS.register("glock_17", () -> new GunItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<GunItem> M4 = GUNS.register("m4", () -> new GunItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> CROWBAR = ITEMS.register("crowbar", () -> new Item(new Item.Properties().stacksTo(1)));
}
