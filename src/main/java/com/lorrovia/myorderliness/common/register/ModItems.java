/*
 * Declares every item in the "myorderliness" namespace as a deferred entry and builds one creative
 * tab that lists them. Each item is constructed only when the item registry fires, through the
 * factory given here, and each DeferredItem is a handle whose get() returns that instance
 * afterwards. The creative tab reads those handles lazily, inside its icon and display callbacks.
 * register(bus) has to run during mod construction so that both registers join the event bus
 * before registration happens; before then the handles have nothing to return.
 */
package com.lorrovia.myorderliness.common.register;

import com.lorrovia.myorderliness.b2.B2Container;
import com.lorrovia.myorderliness.b2.B2PermitItem;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.register.items.A10PermitItem;
import com.lorrovia.myorderliness.common.register.items.Ac130hPermitItem;
import com.lorrovia.myorderliness.common.register.items.Ah6PermitItem;
import com.lorrovia.myorderliness.common.register.items.GuardianBlueprintChipItem;
import com.lorrovia.myorderliness.common.register.items.Ju87PermitItem;
import com.lorrovia.myorderliness.common.register.items.KirovPermitItem;
import com.lorrovia.myorderliness.common.register.items.MacheteItem;
import com.lorrovia.myorderliness.common.register.items.Mi28PermitItem;
import com.lorrovia.myorderliness.common.register.items.RecruitTagItem;
import com.lorrovia.myorderliness.common.register.items.SodayoPermitItem;
import com.lorrovia.myorderliness.common.register.items.SoldierSpawnEggItem;
import com.lorrovia.myorderliness.common.register.items.SoldierTagItem;
import com.lorrovia.myorderliness.common.register.items.TankPermitItem;
import com.lorrovia.myorderliness.common.register.items.Type63RocketPermitItem;
import com.lorrovia.myorderliness.common.register.items.WhistleItem;
import com.lorrovia.myorderliness.common.register.items.ammo.MarchVoucherItem;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoBoxItem;
import com.lorrovia.myorderliness.nuclear.item.AtomicBombItem;
import com.lorrovia.myorderliness.nuclear.item.HydrogenBombItem;
import com.lorrovia.myorderliness.t800.T800Container;
import com.atsuishio.superbwarfare.item.material.BlueprintItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    /**
     * The namespace given here prefixes every id below, so "whistle" becomes
     * myorderliness:whistle. CREATIVE_TABS and ModMenus use the same namespace.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.Items.createItems("myorderliness");

    /**
     * This uses register with a plain supplier rather than registerItem, so BlueprintItem gets its
     * rarity through its own constructor instead of through an Item.Properties argument like the
     * other entries.
     */
    public static final DeferredItem<BlueprintItem> TERMINATOR_BLUEPRINT = ITEMS.register(
            "terminator_blueprint",
            () -> new BlueprintItem(Rarity.EPIC)
    );

    /**
     * registerItem hands the Properties given here to the constructor reference. fireResistant
     * makes the dropped item survive fire and lava.
     */
    public static final DeferredItem<GuardianBlueprintChipItem> GUARDIAN_BLUEPRINT_CHIP = ITEMS.registerItem(
            "guardian_blueprint_chip",
            GuardianBlueprintChipItem::new,
            new Item.Properties().rarity(Rarity.EPIC).fireResistant()
    );

    /**
     * stacksTo(1) allows only one voucher per inventory slot.
     */
    public static final DeferredItem<MarchVoucherItem> MARCH_VOUCHER = ITEMS.registerItem(
            "march_voucher",
            MarchVoucherItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
    );

    /**
     * No Properties argument is passed, so registerItem gives the lambda default properties. The
     * two hex values go to SoldierSpawnEggItem unchanged. The two eggs below follow the same
     * pattern with a different soldier entity.
     */
    public static final DeferredItem<SoldierSpawnEggItem> ARMY_SPAWN_EGG = ITEMS.registerItem(
            "army_spawn_egg",
            props -> new SoldierSpawnEggItem(ModEntities.ARMY, 0x394E2C, 0xAAA475, props)
    );

    public static final DeferredItem<SoldierSpawnEggItem> AIR_FORCE_SPAWN_EGG = ITEMS.registerItem(
            "air_force_spawn_egg",
            props -> new SoldierSpawnEggItem(ModEntities.AIR_FORCE, 0x304E72, 0xB8D5EC, props)
    );
    public static final DeferredItem<SoldierSpawnEggItem> ROCKET_SPAWN_EGG = ITEMS.registerItem(
            "rocket_spawn_egg",
            props -> new SoldierSpawnEggItem(ModEntities.ROCKET, 0x344039, 0xAD593D, props)
    );

    /**
     * stacksTo(16) allows sixteen per slot, while most other items here stack to one.
     */
    public static final DeferredItem<AtomicBombItem> ATOMIC_BOMB = ITEMS.registerItem(
            "atomic_bomb",
            AtomicBombItem::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)
    );

    public static final DeferredItem<HydrogenBombItem> HYDROGEN_BOMB = ITEMS.registerItem(
            "hydrogen_bomb",
            HydrogenBombItem::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)
    );

    public static final DeferredItem<WhistleItem> WHISTLE = ITEMS.registerItem(
            "whistle",
            WhistleItem::new,
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<MilitaryAmmoBoxItem> MILITARY_AMMO_BOX = ITEMS.registerItem(
            "military_ammo_box",
            MilitaryAmmoBoxItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
    );

    /**
     * The creative tab does not list this item bare; it builds a stack with a preset count (see
     * the displayItems callback).
     */
    public static final DeferredItem<Type63RocketPermitItem> TYPE63_ROCKET_PERMIT = ITEMS.registerItem(
            "type63_rocket_permit",
            Type63RocketPermitItem::new,
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<MacheteItem> MACHETE = ITEMS.registerItem(
            "machete",
            MacheteItem::new,
            new Item.Properties().stacksTo(1)
    );

    /**
     * Permit items take a soldier type and a vehicle entity type. The vehicle type comes from the
     * superbwarfare ModEntities, written fully qualified because this package's own ModEntities
     * class (used by the spawn eggs and tags) would otherwise clash by name.
     */
    public static final DeferredItem<Ah6PermitItem> AH6_PERMIT = ITEMS.registerItem(
            "ah6_permit",
            props -> new Ah6PermitItem(props, AbstractSoldier.SoldierType.AIR_FORCE, com.atsuishio.superbwarfare.init.ModEntities.AH_6),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<Mi28PermitItem> MI28_PERMIT = ITEMS.registerItem(
            "mi28_permit",
            props -> new Mi28PermitItem(props, AbstractSoldier.SoldierType.AIR_FORCE, com.atsuishio.superbwarfare.init.ModEntities.MI_28),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<Ju87PermitItem> JU87_PERMIT = ITEMS.registerItem(
            "ju87_permit",
            props -> new Ju87PermitItem(props, AbstractSoldier.SoldierType.AIR_FORCE, com.atsuishio.superbwarfare.init.ModEntities.JU_87),
            new Item.Properties().stacksTo(1)
    );

    /**
     * Unlike the other permits, the B2 permit gets only its properties here; no soldier type or
     * entity type is passed in.
     */
    public static final DeferredItem<B2PermitItem> B2_PERMIT = ITEMS.registerItem(
            "b2_permit",
            B2PermitItem::new,
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<A10PermitItem> A10_PERMIT = ITEMS.registerItem(
            "a10_permit",
            props -> new A10PermitItem(props, AbstractSoldier.SoldierType.AIR_FORCE, com.atsuishio.superbwarfare.init.ModEntities.A_10A),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<Ac130hPermitItem> AC130H_PERMIT = ITEMS.registerItem(
            "ac130h_permit",
            props -> new Ac130hPermitItem(props, AbstractSoldier.SoldierType.AIR_FORCE, com.atsuishio.superbwarfare.init.ModEntities.AC_130H),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<KirovPermitItem> KIROV_PERMIT = ITEMS.registerItem(
            "kirov_permit",
            props -> new KirovPermitItem(props, AbstractSoldier.SoldierType.AIR_FORCE, com.atsuishio.superbwarfare.init.ModEntities.KIROV),
            new Item.Properties().stacksTo(1)
    );

    /**
     * The Sodayo permit receives a list of four vehicle entity types instead of a single one, and
     * uses the ARMY soldier type.
     */
    public static final DeferredItem<SodayoPermitItem> SODAYO_PERMIT = ITEMS.registerItem(
            "sodayo_permit",
            props -> new SodayoPermitItem(props, AbstractSoldier.SoldierType.ARMY,
                    List.of(
                            com.atsuishio.superbwarfare.init.ModEntities.SODAYO_PICK_UP,
                            com.atsuishio.superbwarfare.init.ModEntities.SODAYO_PICK_UP_HMG,
                            com.atsuishio.superbwarfare.init.ModEntities.SODAYO_PICK_UP_ROCKET,
                            com.atsuishio.superbwarfare.init.ModEntities.SODAYO_PICK_UP_TOW
                    )),
            new Item.Properties().stacksTo(1)
    );

    /**
     * The recruit tag takes no soldier type, unlike the three SoldierTagItem entries at the end of
     * the list.
     */
    public static final DeferredItem<RecruitTagItem> RECRUIT_TAG = ITEMS.registerItem(
            "recruit_tag",
            RecruitTagItem::new,
            new Item.Properties().stacksTo(1)
    );

    /**
     * TankPermitItem is registered five times, and only the entity type argument differs between
     * them. Each registration needs its own id, because registering one name twice in the same
     * register fails.
     */
    public static final DeferredItem<TankPermitItem> T90A_PERMIT = ITEMS.registerItem(
            "t90a_permit",
            props -> new TankPermitItem(props, AbstractSoldier.SoldierType.ARMY, com.atsuishio.superbwarfare.init.ModEntities.T_90A),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<TankPermitItem> ZTZ99A_PERMIT = ITEMS.registerItem(
            "ztz99a_permit",
            props -> new TankPermitItem(props, AbstractSoldier.SoldierType.ARMY, com.atsuishio.superbwarfare.init.ModEntities.ZTZ_99A),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<TankPermitItem> M1A2_PERMIT = ITEMS.registerItem(
            "m1a2_permit",
            props -> new TankPermitItem(props, AbstractSoldier.SoldierType.ARMY, com.atsuishio.superbwarfare.init.ModEntities.M_1A_2),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<TankPermitItem> YX100_PERMIT = ITEMS.registerItem(
            "yx100_permit",
            props -> new TankPermitItem(props, AbstractSoldier.SoldierType.ARMY, com.atsuishio.superbwarfare.init.ModEntities.YX_100),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<TankPermitItem> PRISM_TANK_PERMIT = ITEMS.registerItem(
            "prism_tank_permit",
            props -> new TankPermitItem(props, AbstractSoldier.SoldierType.ARMY, com.atsuishio.superbwarfare.init.ModEntities.PRISM_TANK),
            new Item.Properties().stacksTo(1)
    );

    /**
     * Declared as a Supplier, so callers get only get(). It is a plain Item with no custom
     * behavior, and it is not among the entries listed in MAIN_TAB.
     */
    public static final Supplier<Item> WHIP = ITEMS.registerItem(
            "whip",
            Item::new,
            new Item.Properties().stacksTo(1)
    );

    /**
     * The field is typed DeferredItem<Item> even though it builds a SoldierTagItem, so any code
     * that needs SoldierTagItem methods must cast the result of get(). The same applies to the two
     * tags below.
     */
    public static final DeferredItem<Item> ARMY_TAG = ITEMS.registerItem(
            "army_tag",
            props -> new SoldierTagItem(props, AbstractSoldier.SoldierType.ARMY, ModEntities.ARMY),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<Item> ROCKET_TAG = ITEMS.registerItem(
            "rocket_tag",
            props -> new SoldierTagItem(props, AbstractSoldier.SoldierType.ROCKET, ModEntities.ROCKET),
            new Item.Properties().stacksTo(1)
    );

    public static final DeferredItem<Item> AIR_FORCE_TAG = ITEMS.registerItem(
            "air_force_tag",
            props -> new SoldierTagItem(props, AbstractSoldier.SoldierType.AIR_FORCE, ModEntities.AIR_FORCE),
            new Item.Properties().stacksTo(1)
    );

    /**
     * Creative tabs have a separate registry, so they need their own DeferredRegister. It is
     * attached to the bus in the same register method as ITEMS.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "myorderliness");

    /**
     * The icon and display contents are lambdas, so WHISTLE.get() and the other handles are read
     * only when the tab asks for its icon or fills its contents, not while this builder runs.
     */
    public static final Supplier<CreativeModeTab> MAIN_TAB = CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.myorderliness"))
            .icon(() -> new ItemStack(WHISTLE.get()))
            .displayItems((params, output) -> {
                // The order of the accept calls is the order the entries appear in the tab.
                // Vanilla tab building rejects the same entry being accepted twice.
                output.accept(WHISTLE.get());
                output.accept(MARCH_VOUCHER.get());
                // An explicit stack is built so that setContainerCountStatic can write 3 into it
                // before it is offered. Accepting the item directly would give a stack without
                // that value.
                ItemStack type63 = new ItemStack(TYPE63_ROCKET_PERMIT.get());
                Type63RocketPermitItem.setContainerCountStatic(type63, 3);
                output.accept(type63);
                output.accept(AH6_PERMIT.get());
                output.accept(MI28_PERMIT.get());
                output.accept(JU87_PERMIT.get());
                output.accept(A10_PERMIT.get());
                output.accept(B2_PERMIT.get());
                // B2Container.create() builds a ready-made entry that is placed right after the B2
                // permit. T800Container.create() is used the same way further down.
                output.accept(B2Container.create());
                output.accept(AC130H_PERMIT.get());
                output.accept(KIROV_PERMIT.get());
                output.accept(T90A_PERMIT.get());
                output.accept(ZTZ99A_PERMIT.get());
                output.accept(M1A2_PERMIT.get());
                output.accept(YX100_PERMIT.get());
                output.accept(PRISM_TANK_PERMIT.get());
                output.accept(SODAYO_PERMIT.get());
                output.accept(MACHETE.get());
                // These two block items are declared in ModBlocks, not in this class.
                output.accept(ModBlocks.GUN_LIBRARY_ITEM.get());
                output.accept(ModBlocks.AMMO_DEPOT_ITEM.get());
                output.accept(MILITARY_AMMO_BOX.get());
                output.accept(T800Container.create());
                output.accept(TERMINATOR_BLUEPRINT.get());
                output.accept(GUARDIAN_BLUEPRINT_CHIP.get());
                output.accept(ATOMIC_BOMB.get());
                output.accept(HYDROGEN_BOMB.get());
                output.accept(RECRUIT_TAG.get());
                output.accept(ARMY_TAG.get());
                output.accept(ARMY_SPAWN_EGG.get());
                output.accept(AIR_FORCE_SPAWN_EGG.get());
                output.accept(ROCKET_SPAWN_EGG.get());
                output.accept(ROCKET_TAG.get());
                output.accept(AIR_FORCE_TAG.get());
            }).build());

    /**
     * Call this once, with the mod event bus. A DeferredRegister cannot be attached to a second
     * bus; attempting that throws.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        CREATIVE_TABS.register(bus);
    }
}
