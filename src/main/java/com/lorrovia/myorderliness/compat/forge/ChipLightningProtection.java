/*
 * Cancels a lightning strike when the struck entity is an ItemEntity whose m_32055_().m_41720_()
 * is a GuardianBlueprintChipItem; every other struck entity is left alone, and the class is
 * registered on the Forge bus by its annotation.
 */
package com.lorrovia.myorderliness.compat.forge;

import com.lorrovia.myorderliness.common.register.items.GuardianBlueprintChipItem;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myorderliness")
public final class ChipLightningProtection {
    @SubscribeEvent
    public static void protect(EntityStruckByLightningEvent event) {
        if (event.getEntity() instanceof ItemEntity item
                && item.m_32055_().m_41720_() instanceof GuardianBlueprintChipItem) {
            // Cancelling the event skips the strike's effect on this one item entity.
            event.setCanceled(true);
        }
    }
}
