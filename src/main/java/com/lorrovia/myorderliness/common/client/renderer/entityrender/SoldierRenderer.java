/*
 * Renders soldier entities with a humanoid model baked from SoldierModel.LAYER_LOCATION, taking
 * each entity's skin from the soldier itself rather than from a fixed texture.
 */
package com.lorrovia.myorderliness.common.client.renderer.entityrender;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.client.model.SoldierModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/// 四种士兵共用的渲染器，皮肤取自 AbstractSoldier.getEffectiveTextureLocation
public class SoldierRenderer extends HumanoidMobRenderer<AbstractSoldier, SoldierModel> {
    public SoldierRenderer(EntityRendererProvider.Context context) {
        // The 0.5F argument is the shadow radius.
        super(context, new SoldierModel(context.bakeLayer(SoldierModel.LAYER_LOCATION)), 0.5F);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(@NotNull AbstractSoldier soldier) {
        // Asked per entity at draw time, so a change in the soldier's effective texture shows on
        // the next frame.
        return soldier.getEffectiveTextureLocation();
    }
}
