package com.lorrovia.myorderliness.nuclear.client.item;

import com.lorrovia.myorderliness.nuclear.item.HydrogenBombItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/** GeckoLib item renderer for the hydrogen bomb, from geo/item/hydrogen_bomb.geo.json and its texture. */
public class HydrogenBombItemRenderer extends GeoItemRenderer<HydrogenBombItem> {
    public HydrogenBombItemRenderer() {
        super(new DefaultedItemGeoModel<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "hydrogen_bomb")));
    }
}
