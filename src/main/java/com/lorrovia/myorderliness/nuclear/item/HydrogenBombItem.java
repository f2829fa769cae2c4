/*
 * Reuses AtomicBombItem's placement, owner, motion and item-consumption logic, but swaps in the
 * hydrogen bomb entity and its renderer.
 */
package com.lorrovia.myorderliness.nuclear.item;

import com.lorrovia.myorderliness.nuclear.client.item.HydrogenBombItemRenderer;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsHydrogenBombEntity;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public class HydrogenBombItem extends AtomicBombItem {
    public HydrogenBombItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    protected PhysicsHydrogenBombEntity createBomb(Level level, Vec3 position) {
        return PhysicsHydrogenBombEntity.create(level, position.x, position.y, position.z);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private HydrogenBombItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Creates the hydrogen renderer lazily on first request, then returns the same
                // instance on later calls through this provider.
                if (renderer == null) {
                    renderer = new HydrogenBombItemRenderer();
                }
                return renderer;
            }
        });
    }
}
