// Stand-in for GeckoLib (software.bernie.geckolib): only the members the mod calls, written from its calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** An item's GeckoLib files by convention: geo/item/NAME.geo.json, textures/item/NAME.png, animations/item/NAME.animation.json. */
public class DefaultedItemGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation assetSubpath;

    public DefaultedItemGeoModel(ResourceLocation assetSubpath) { this.assetSubpath = assetSubpath; }

    @Override
    public ResourceLocation getModelResource(T animatable) { return assetSubpath.withPath("geo/item/" + assetSubpath.getPath() + ".geo.json"); }

    @Override
    public ResourceLocation getTextureResource(T animatable) { return assetSubpath.withPath("textures/item/" + assetSubpath.getPath() + ".png"); }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return assetSubpath.withPath("animations/item/" + assetSubpath.getPath() + ".animation.json");
    }
}
