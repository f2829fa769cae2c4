/*
 * Draws the hydrogen bomb entity with the same pipeline as the atomic bomb. It interpolates yaw
 * and pitch, raises the pivot by the body's vertical half-extent, orients it with flight roll, and
 * emits the cached baked model. The difference is that renderBody scales the model mesh
 * non-uniformly before shifting it.
 */
package com.lorrovia.myorderliness.nuclear.client.render;

import com.lorrovia.myorderliness.nuclear.entity.PhysicsHydrogenBombEntity;
import com.lorrovia.myorderliness.nuclear.physics.BombFlightPhysics;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Renders a {@link PhysicsHydrogenBombEntity} as a baked 3-D model oriented by its
 * interpolated yaw, pitch and flight roll.
 */
public class PhysicsHydrogenBombRenderer extends EntityRenderer<PhysicsHydrogenBombEntity> {

    /** Standalone baked model of the bomb. */
    public static final ModelResourceLocation MODEL =
            ModelResourceLocation.standalone(
                    ResourceLocation.fromNamespaceAndPath(
                            "myorderliness", "entity/hydrogen_bomb"));

    public PhysicsHydrogenBombRenderer(EntityRendererProvider.Context provider) {
        super(provider);
        this.shadowRadius = 1.8F;
    }

    @Override
    public void render(PhysicsHydrogenBombEntity bomb, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        float facing = Mth.rotLerp(partialTick, bomb.yRotO, bomb.getYRot());
        float pitch = Mth.lerp(partialTick, bomb.xRotO, bomb.getXRot());
        // Roll is read once per frame, interpolated by the entity for this partial tick.
        float roll = bomb.getFlightRoll(partialTick);
        Vec3 half = BombFlightPhysics.halfExtents(
                facing, pitch, bomb.getModelLength(), bomb.getModelDiameter());
        pose.pushPose();
        // Raises the pivot by the vertical half-extent from BombFlightPhysics, so the following
        // rotation turns the body about that point.
        pose.translate(0.0D, half.y, 0.0D);
        pose.mulPose(BombFlightPhysics.orientation(facing, pitch, roll));
        renderBody(pose, buffer, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        super.render(bomb, yaw, partialTick, pose, buffer, light);
    }

    /**
     * The bomb mesh in the entity-local frame, scaled and shifted from model space.
     */
    public static void renderBody(PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        pose.pushPose();
        // The translate comes after the scale, so its offsets are scaled too. The y shift of -0.75
        // becomes -2.0 blocks (0.75 × 8/3), and the z shift becomes about -0.134 (0.09375 ×
        // 1.4328358).
        pose.scale(8.0f / 3.0f, 8.0f / 3.0f, 1.4328358F);
        pose.translate(0.0, -0.75, -0.09375);
        BakedPartCache.render(MODEL, pose.last(),
                buffer.getBuffer(Sheets.solidBlockSheet()), light, overlay, 1.0f);
        pose.popPose();
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(@NotNull PhysicsHydrogenBombEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
