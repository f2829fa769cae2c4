// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.gui.screens;

import net.minecraft.world.inventory.MenuType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    /** The client side of a menu the server opened: the menu from its type and extra data, then its registered screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AbstractContainerMenu create(MenuType<?> type, net.minecraft.client.Minecraft mc, int id, Component title,
            net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        AbstractContainerMenu menu = type.create(id, mc.player.getInventory(), extraData);
        ScreenConstructor constructor = net.neoforged.fml.ClientSetup.SCREENS.get(type);
        if (constructor == null) throw new IllegalStateException("no screen registered for " + type);
        mc.player.containerMenu = menu;
        mc.setScreen(constructor.create(menu, mc.player.getInventory(), title));
        return menu;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
