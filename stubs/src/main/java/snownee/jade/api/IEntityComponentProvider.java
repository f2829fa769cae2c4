// Stand-in for Jade (snownee.jade): only the members the mod calls, written from its calls.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.config.IPluginConfig;

public interface IEntityComponentProvider {
    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);

    ResourceLocation getUid();

    default int getDefaultPriority() { return 0; }
}
