// Stand-in for NeoForge 21.1 (net.neoforged.neoforge): only the members the mod calls, written from its calls.
package net.neoforged.neoforge.common;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public final class CommonHooks {
    private CommonHooks() {
    }

    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        return context.getItemInHand().getItem().useOn(context);
    }
}
