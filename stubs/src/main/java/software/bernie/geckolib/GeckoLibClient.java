// Stand-in for GeckoLib (software.bernie.geckolib): its client hook on the mod bus, which gives every GeoItem the
// renderer its GeoRenderProvider supplies as the item's custom renderer.
package software.bernie.geckolib;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import software.bernie.geckolib.animatable.GeoItem;

public final class GeckoLibClient {
    private GeckoLibClient() {
    }

    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        for (Item item : BuiltInRegistries.ITEM)
            if (item instanceof GeoItem geoItem)
                geoItem.createGeoRenderer(provider -> event.registerItem(new IClientItemExtensions() {
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        return provider.getGeoItemRenderer();
                    }
                }, item));
    }
}
