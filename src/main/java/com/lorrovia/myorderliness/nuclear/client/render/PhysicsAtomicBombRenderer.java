/*
 * Draws the atomic bomb entity. It interpolates yaw and pitch, raises the pivot by the rotated
 * body's vertical half-extent from BombFlightPhysics, applies the flight orientation including
 * roll, and emits the cached baked model through renderBody. renderBody is public and static, so
 * it can draw the body into any pose stack without an entity.
 */
package com.lorrovia.myorderliness.nuclear.client.render;

import com.lorrovia.myorderliness.nuclear.entity.PhysicsAtomicBombEntity;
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

/**
 * Renders a {@link PhysicsAtomicBombEntity} as a baked 3-D model oriented by its
 * interpolated yaw, pitch and flight roll.
 */
public class PhysicsAtomicBombRenderer extends EntityRenderer<PhysicsAtomicBombEntity> {

    /** Standalone baked model of the bomb. */
    public static final ModelResourceLocation MODEL =
            ModelResourceLocation.standalone(
                    ResourceLocation.fromNamespaceAndPath(
                            "myorderliness", "entity/atomic_bomb"));

    public PhysicsAtomicBombRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.35f;
    }

    @Override
    public void render(PhysicsAtomicBombEntity bomb, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // rotLerp interpolates along the shorter way around the wrap, so yaw does not spin when it
        // crosses ±180°.
        float facing = Mth.rotLerp(partialTick, bomb.yRotO, bomb.getYRot());
        float pitch = Mth.lerp(partialTick, bomb.xRotO, bomb.getXRot());
        Vec3 half = BombFlightPhysics.halfExtents(
                facing, pitch, bomb.getModelLength(), bomb.getModelDiameter());
        pose.pushPose();
        // Lifts the pivot by the vertical half-extent of the body as oriented by this yaw and
        // pitch, computed from the model's length and diameter.
        pose.translate(0.0D, half.y, 0.0D);
        pose.mulPose(BombFlightPhysics.orientation(facing, pitch, bomb.getFlightRoll(partialTick)));
        renderBody(pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        // The base renderer still runs after the pose is restored, so its work uses the unrotated
        // entity frame.
        super.render(bomb, yaw, partialTick, pose, buffers, light);
    }

    /**
     * The bomb body in the entity-local frame, shifted down by 1.5 blocks.
     */
    public static void renderBody(PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        // This shift comes after the orientation in render, so it runs along the bomb's local y
        // axis, not world down.
        pose.translate(0.0D, -1.5D, 0.0D);
        // Uses the solid block sheet because the quads come from the block atlas, which
        // getTextureLocation also reports.
        BakedPartCache.render(MODEL, pose.last(),
                buffers.getBuffer(Sheets.solidBlockSheet()), light, overlay, 1.0f);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(PhysicsAtomicBombEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
