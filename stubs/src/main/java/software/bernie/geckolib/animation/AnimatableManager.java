// Stand-in for GeckoLib (software.bernie.geckolib): only the members the mod calls, written from its calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    public static class ControllerRegistrar {
    }
}
