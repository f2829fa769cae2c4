package com.lorrovia.myorderliness.nuclear.client.item;

import com.lorrovia.myorderliness.nuclear.item.AtomicBombItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/** GeckoLib item renderer for the atomic bomb, from geo/item/atomic_bomb.geo.json and its texture. */
public class AtomicBombItemRenderer extends GeoItemRenderer<AtomicBombItem> {
    public AtomicBombItemRenderer() {
        super(new DefaultedItemGeoModel<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "atomic_bomb")));
    }
}
