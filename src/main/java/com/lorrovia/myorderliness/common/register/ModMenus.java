/*
 * Registers the mod's menu types. Each uses a factory that receives the window id, the player
 * inventory and a buffer of extra data sent when the menu is opened. The two entity menus read an
 * entity id from that buffer and look the entity up in the player's level. The permit menus pass
 * the buffer straight to their constructors, which decide what to read from it. register(bus) must
 * run during mod setup, as ModItems.register does.
 */
package com.lorrovia.myorderliness.common.register;

import com.lorrovia.myorderliness.b2.B2PermitMenu;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ah6PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ju87PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.KirovPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Mi28PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.SodayoPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.SoldierMenu;
import com.lorrovia.myorderliness.common.client.menu.TankPermitMenu;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.lorrovia.myorderliness.t800.gui.T800Menu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "myorderliness");

    /**
     * The id is read as a var-int, so whoever opens this menu must write it with writeVarInt. The
     * cast has no type check, so the id must name a T800BrainEntity present in the level. If no
     * entity is found, T800Menu receives null.
     */
    public static final Supplier<MenuType<T800Menu>> T800_INVENTORY = MENUS.register(
            "t800_inventory",
            () -> IMenuTypeExtension.create((id, inv, data) ->
                    new T800Menu(id, inv, (T800BrainEntity) inv.player.level().getEntity(data.readVarInt())))
    );

    public static final Supplier<MenuType<SoldierMenu>> SOLDIER_INVENTORY = MENUS.register(
            "soldier_inventory",
            () -> IMenuTypeExtension.create((id, inv, data) -> {
                // This reads a fixed four-byte int, not the var-int used for T800_INVENTORY, so
                // the opener must write it with writeInt. Mixing up the two encodings misreads the
                // id.
                int entityId = data.readInt();
                Entity entity = inv.player.level().getEntity(entityId);
                if (entity instanceof AbstractSoldier soldier) {
                    return new SoldierMenu(id, inv, soldier);
                }
                // If the entity is missing or is not an AbstractSoldier, the factory returns null
                // instead of a menu.
                return null;
            })
    );

    /**
     * These constructor references must take (int, Inventory, RegistryFriendlyByteBuf) to fit the
     * factory's parameters, and each constructor reads its own data from the buffer.
     */
    public static final Supplier<MenuType<B2PermitMenu>> B2_PERMIT = MENUS.register(
            "b2_permit",
            () -> IMenuTypeExtension.create(B2PermitMenu::new)
    );

    public static final Supplier<MenuType<Ah6PermitMenu>> AH6_PERMIT = MENUS.register(
            "ah6_permit",
            () -> IMenuTypeExtension.create(Ah6PermitMenu::new)
    );

    public static final Supplier<MenuType<Mi28PermitMenu>> MI28_PERMIT = MENUS.register(
            "mi28_permit",
            () -> IMenuTypeExtension.create(Mi28PermitMenu::new)
    );

    public static final Supplier<MenuType<Ju87PermitMenu>> JU87_PERMIT = MENUS.register(
            "ju87_permit",
            () -> IMenuTypeExtension.create(Ju87PermitMenu::new)
    );

    public static final Supplier<MenuType<A10PermitMenu>> A10_PERMIT = MENUS.register(
            "a10_permit",
            () -> IMenuTypeExtension.create(A10PermitMenu::new)
    );

    public static final Supplier<MenuType<Ac130hPermitMenu>> AC130H_PERMIT = MENUS.register(
            "ac130h_permit",
            () -> IMenuTypeExtension.create(Ac130hPermitMenu::new)
    );

    public static final Supplier<MenuType<KirovPermitMenu>> KIROV_PERMIT = MENUS.register(
            "kirov_permit",
            () -> IMenuTypeExtension.create(KirovPermitMenu::new)
    );

    /**
     * There is a single tank_permit menu type, whereas each aircraft permit has its own.
     */
    public static final Supplier<MenuType<TankPermitMenu>> TANK_PERMIT = MENUS.register(
            "tank_permit",
            () -> IMenuTypeExtension.create(TankPermitMenu::new)
    );

    public static final Supplier<MenuType<SodayoPermitMenu>> SODAYO_PERMIT = MENUS.register(
            "sodayo_permit",
            () -> IMenuTypeExtension.create(SodayoPermitMenu::new)
    );

    /**
     * Attaches MENUS to the mod event bus. Call it once, before registration runs.
     */
    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}
