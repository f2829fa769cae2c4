// Stand-in for Jade (snownee.jade): only the members the mod calls, written from its calls.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.ui.IElement;

public interface ITooltip {
    void add(IElement element);

    void remove(ResourceLocation tag);
}
