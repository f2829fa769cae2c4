/*
 * Draws the bomber entity by turning the whole model about one fixed pivot by its interpolated
 * yaw, pitch and roll, then drawing each cached mesh part with the rotations of that part's joint
 * chain applied. Parts are filtered on every frame: the bay interior and payload are hidden while
 * the bay value is at or below 0.01, gear legs but not gear doors are hidden once the gear value
 * reaches 0.9999, and each payload part shows only while its index is below the visible ammunition
 * count for its bomb kind. Push and pop pairs around the model and around each part keep joint
 * rotations from leaking into the next part.
 */
package com.lorrovia.myorderliness.b2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

/** B-2 Spirit bomber. Draws the cached mesh parts, animating bomb bay doors, landing gear and elevons,
    and hides the bay contents while the bay is closed and the gear legs once fully retracted. */
public final class B2Renderer extends EntityRenderer<B2BomberEntity> {

    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("myorderliness", "textures/entity/b2_spirit.png");

    public B2Renderer(EntityRendererProvider.Context ctx) {
        super(ctx); this.shadowRadius = 10F;
    }

    @Override public @NotNull ResourceLocation getTextureLocation(@NotNull B2BomberEntity plane) { return TEXTURE; }

    @Override public boolean shouldRender(B2BomberEntity plane, @NotNull Frustum frustum, double x, double y, double z) {
        // The box is grown by 28 blocks on every side before the frustum test, so the plane keeps
        // being drawn while that near the view even if its own box is off screen.
        return plane.shouldRender(x, y, z) && frustum.isVisible(plane.getBoundingBox().inflate(28));
    }

    @Override public void render(B2BomberEntity plane, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        float pivotX = 0.0F, pivotY = 3.5297627F, pivotZ = 0.0F;
        // Yaw, pitch and roll all turn about the same pivot, about 3.53 above the entity origin.
        // Pitch and roll each add their fake offset to the real angle before interpolating between
        // the previous and current tick.
        pose.rotateAround(Axis.YP.rotationDegrees(-yaw), pivotX, pivotY, pivotZ);
        pose.rotateAround(Axis.XP.rotationDegrees(Mth.lerp(partial, plane.xRotO + plane.getFakePitchO(), plane.getXRot() + plane.getFakePitch())), pivotX, pivotY, pivotZ);
        pose.rotateAround(Axis.ZP.rotationDegrees(Mth.lerp(partial, plane.getPrevRoll() + plane.getFakeRollO(), plane.getRoll() + plane.getFakeRoll())), pivotX, pivotY, pivotZ);

        float bay = plane.bay(partial);
        float gear = plane.gear(partial);
        for (var part : B2MeshCache.parts()) {
            if ((part.name().equals("bay_interior") || part.name().startsWith("payload_")) && bay <= 0.01F) continue;
            if (gear >= 0.9999F && part.name().startsWith("gear_") && !part.name().startsWith("gear_door_")) continue;
            if (part.name().startsWith("payload_")) {
                // The index is the text after the last underscore, so "payload_medium_3" gives 3
                // and is drawn only while 3 < visibleAmmunition("MediumBomb"). Every payload part
                // name must end in _<number> or parseInt throws.
                int index = Integer.parseInt(part.name().substring(part.name().lastIndexOf('_') + 1));
                if (index >= plane.visibleAmmunition(part.name().startsWith("payload_medium_") ? "MediumBomb" : "SmallBomb")) continue;
            }
            pose.pushPose();
            for (var joint : part.chain()) {
                String name = joint.name(); float degrees = 0f;
                // The left door takes the negated angle so both doors swing outward as mirror
                // images.
                if (name.equals("bay_left") || name.equals("bay_right")) degrees = (name.equals("bay_left") ? -1 : 1) * B2Kinematics.bayDegrees(plane.bay(partial));
                else if (name.startsWith("gear_")) degrees = B2Kinematics.gearDegrees(name, plane.gear(partial));
                else if (name.startsWith("elevon_")) degrees = B2Kinematics.surfaceDegrees(name, plane.leftSurface(partial), plane.rightSurface(partial), plane.yawSurface(partial), plane.brakeSurface(partial));
                // Joints at zero degrees are skipped. Otherwise degrees become radians for a
                // rotation about the joint's axis through its pivot, and outer joints in the chain
                // are applied before inner ones.
                if (degrees != 0) pose.rotateAround(new Quaternionf().rotationAxis(degrees * (float) (Math.PI / 180d), joint.axis()), joint.pivot().x, joint.pivot().y, joint.pivot().z);
            }
            B2MeshCache.draw(part, pose.last(), light, plane.isWreck() ? 0.35F : 1F);
            pose.popPose();
        }
        pose.popPose();
        // Runs after the model pose is popped, so the base rendering sees the unrotated pose.
        super.render(plane, yaw, partial, pose, buffers, light);
    }
}
