/*
 * Jade tooltip plugin for robot brain entities. It drops Jade's standard health and armor lines
 * and adds a health element scaled to 3000, fed by the combat code's effective health.
 * Registration binds the provider to the brain entity class, so other entities never reach it.
 */
package com.lorrovia.myorderliness.t800.compat;

import com.lorrovia.myorderliness.t800.ai.CombatRobitCombat;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.atsuishio.superbwarfare.compat.jade.elements.WrenchHealthElement;

import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

@WailaPlugin
public final class T800JadePlugin implements IWailaPlugin {
    public static final IEntityComponentProvider PROVIDER = new IEntityComponentProvider() {
        @Override public ResourceLocation getUid() { return ResourceLocation.fromNamespaceAndPath("myorderliness", "t800_vehicle_info"); }
        // Priority 1000 places this provider among Jade's other providers; the two removals below
        // only affect lines that are already in the tooltip.
        @Override public int getDefaultPriority() { return 1000; }
        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            if (!(accessor.getEntity() instanceof T800BrainEntity robot)) return;
            tooltip.remove(JadeIds.MC_ENTITY_HEALTH);
            tooltip.remove(JadeIds.MC_ENTITY_ARMOR);
            // 3000 is the element's maximum, the same scale the inventory menu uses for
            // durability.
            tooltip.add(new WrenchHealthElement(3000.0F, CombatRobitCombat.effectiveHealth(robot)));
        }
    };

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerEntityComponent(PROVIDER, T800BrainEntity.class);
    }
}
