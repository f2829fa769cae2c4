// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): only the members the mod calls, written from its calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<FluidType, IClientFluidTypeExtensions> fluidTypes;
    private final Map<Item, IClientItemExtensions> items;

    public RegisterClientExtensionsEvent(Map<FluidType, IClientFluidTypeExtensions> fluidTypes, Map<Item, IClientItemExtensions> items) {
        this.fluidTypes = fluidTypes;
        this.items = items;
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        // A repeated item silently replaces its extensions here, whereas NeoForge throws on a
        // duplicate registration.
        for (Item item : items) this.items.put(item, extensions);
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) this.fluidTypes.put(type, extensions);
    }
}
