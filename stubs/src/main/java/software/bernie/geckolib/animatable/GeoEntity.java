// Stand-in for GeckoLib (software.bernie.geckolib): only the members the mod calls, written from its calls.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
}
