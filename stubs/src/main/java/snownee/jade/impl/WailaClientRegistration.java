// Stand-in for Jade (snownee.jade): the client registration the @WailaPlugin classes fill when Jade's client starts,
// and the entity tooltip gathered from the registered providers by priority.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoader;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.ui.IElement;

public final class WailaClientRegistration implements IWailaClientRegistration {
    private static WailaClientRegistration instance;
    private final List<Map.Entry<IEntityComponentProvider, Class<? extends Entity>>> entityProviders = new ArrayList<>();

    public static synchronized WailaClientRegistration instance() {
        if (instance == null) {
            instance = new WailaClientRegistration();
            for (String name : ModLoader.annotated("Lsnownee/jade/api/WailaPlugin;")) {
                try {
                    ((IWailaPlugin) Class.forName(name).getDeclaredConstructor().newInstance()).registerClient(instance);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Jade plugin " + name + " failed", e);
                }
            }
        }
        return instance;
    }

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        entityProviders.add(Map.entry(provider, entityClass));
    }

    public List<IEntityComponentProvider> entityProviders(Entity entity) {
        return entityProviders.stream().filter(e -> e.getValue().isInstance(entity)).map(Map.Entry::getKey)
                .sorted(Comparator.comparingInt(IEntityComponentProvider::getDefaultPriority)).toList();
    }

    /** The lines Jade shows for the entity under the crosshair. */
    public List<IElement> entityTooltip(Entity entity) {
        List<Map.Entry<ResourceLocation, IElement>> lines = new ArrayList<>();
        ITooltip tooltip = new ITooltip() {
            // Every line gets the fixed tag none, so remove with a Jade id such as
            // MC_ENTITY_HEALTH matches nothing here, whereas Jade matches each element's own tag.
            @Override public void add(IElement element) { lines.add(Map.entry(ResourceLocation.withDefaultNamespace("none"), element)); }

            @Override public void remove(ResourceLocation tag) { lines.removeIf(line -> line.getKey().equals(tag)); }
        };
        EntityAccessor accessor = () -> entity;
        // Providers get null for config, unlike Jade, which passes its plugin config.
        for (IEntityComponentProvider provider : entityProviders(entity)) provider.appendTooltip(tooltip, accessor, null);
        return lines.stream().map(Map.Entry::getValue).toList();
    }
}
