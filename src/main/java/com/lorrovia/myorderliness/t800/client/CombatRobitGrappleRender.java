/*
 * Bends the robit's arms toward grapple targets, then draws each detached hand with a chain of
 * links back to its wrist. apply runs on the animation pose before drawing. It aims the shoulder
 * and elbow of each hand that detached reports as out at the grapple anchor, origin or support
 * point. render then rebuilds the same bone chain from that pose to find each palm, places the
 * hand mesh at the point the grapple state gives, and draws a palm-to-hand chain. Both read the
 * controller's grapple state and share detached, so the bent arms and the drawn hands agree on
 * which hands are out.
 */
package com.lorrovia.myorderliness.t800.client;

import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.CombatRobitGrapple;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CombatRobitGrappleRender {
    private static final ResourceLocation METAL = ResourceLocation
            .fromNamespaceAndPath("myorderliness", "textures/entity/combat_robit_chain.png");

    /**
     * A hand is out when the state is visible and either it is the grappling hand, or a support
     * exists and the phase is 1 or fewer than 6 ticks have passed since started. Because && binds
     * tighter than ||, the support test only matters for the non-grappling hand. For example, a
     * support hand at gameTime 105.5 with started 100 is still out, but at 106 it is out only in
     * phase 1.
     */
    public static boolean detached(CombatRobitGrapple.State state, int handIndex, double gameTime) {
        return state.visible() && (state.hand() == handIndex
                || state.support() != null && (state.phase() == 1 || gameTime - state.started() < 6.0D));
    }

    /**
     * Overrides the arm angles so detached arms reach their targets, returning the pose unchanged
     * when nothing is visible. Angles are in degrees and are written into the arrays that rig.x(),
     * rig.y() and rig.z() return.
     */
    public static CombatRobitAnimation.Pose apply(T800BrainEntity robit, CombatRobitAnimation.Pose rig,
            float partialTick) {
        CombatRobitGrapple.State state = CombatRobitController.access(robit).t800$grappleState();
        if (!state.visible()) {
            return rig;
        }
        double gameTime = robit.level().getGameTime() + partialTick;
        // While moving, the first 15 bones are reset to zero and four bones get fixed x angles,
        // replacing the caller's animation. The pose is then rebuilt around the same arrays with
        // new second and last arguments.
        if (state.moving()) {
            for (int i = 0; i < 15; i++) {
                float[] xs = rig.x();
                float[] ys = rig.y();
                rig.z()[i] = 0.0F;
                ys[i] = 0.0F;
                xs[i] = 0.0F;
            }
            rig.x()[3] = -18.0F;
            rig.x()[9] = -12.0F;
            rig.x()[4] = 30.0F;
            rig.x()[10] = 24.0F;
            rig = new CombatRobitAnimation.Pose(rig.scale(), 0.0F, rig.x(), rig.y(), rig.z(), 1.0F);
        }
        float bodyYaw = Mth.rotLerp(partialTick, robit.yBodyRotO, robit.yBodyRot);
        // Composes the rotations of bones 0 and 1 in the rig's Z, Y, X order and inverts the
        // result, so a body-space direction can be expressed in the frame the shoulder bones
        // rotate in.
        Quaternionf inverse = new Quaternionf();
        for (int i : new int[]{0, 1}) {
            inverse.rotateZ(rig.z()[i] * Mth.DEG_TO_RAD)
                    .rotateY(rig.y()[i] * Mth.DEG_TO_RAD)
                    .rotateX(rig.x()[i] * Mth.DEG_TO_RAD);
        }
        inverse.invert();
        for (int hand = 0; hand < 2; hand++) {
            if (!detached(state, hand, gameTime)) {
                continue;
            }
            // The grappling hand reaches for the anchor, or for the origin in phase 4. Any other
            // hand reaching this point has a non-null support, since detached only returns true
            // for it in that case.
            Vec3 target = hand == state.hand()
                    ? state.phase() == 4 ? state.origin() : state.anchor().point()
                    : state.support().point();
            int shoulder = hand == 0 ? 6 : 12;
            CombatRobitRenderer.Bone joint = CombatRobitRenderer.BONES[shoulder];
            // The shoulder pivot is turned by the negated body yaw to get its world offset. The
            // target direction is then turned back by the yaw and through the inverse torso
            // rotation, so it ends up in the shoulder's parent frame.
            Vector3f local = new Vector3f(joint.x(), joint.y(), joint.z())
                    .rotateY(-bodyYaw * Mth.DEG_TO_RAD);
            Vec3 shoulderWorld = robit.position().add(local.x, local.y, local.z);
            Vec3 delta = target.subtract(shoulderWorld);
            Vector3f toward = delta.normalize().toVector3f().rotateY(bodyYaw * Mth.DEG_TO_RAD);
            inverse.transform(toward);
            // Reach is clamped to 0.2..1.02, and 1.02 is the sum of the segment lengths 0.523 and
            // 0.497. This keeps the cosines below defined, and a target beyond reach simply
            // straightens the arm.
            double distance = Mth.clamp(delta.length(), 0.2D, 1.02D);
            double upper = 0.523D;
            double lower = 0.497D;
            // Two-segment arm solved with the law of cosines.
            float elbow = (float) Math.acos(Mth.clamp((distance * distance - upper * upper - lower * lower)
                    / (2.0D * upper * lower), -1.0D, 1.0D)) * Mth.RAD_TO_DEG;
            // shoulderBend is the angle at the shoulder between the upper arm and the line to the
            // target. Adding it to the pitch keeps the bent arm's hand on that line, and it is
            // also 0 at full reach.
            float shoulderBend = (float) Math.acos(Mth.clamp((upper * upper + distance * distance - lower * lower)
                    / (2.0D * upper * distance), -1.0D, 1.0D)) * Mth.RAD_TO_DEG;
            // Weights the solved angles against the animated ones. It is 1 normally; in phase 4 it
            // falls from 1 to 0 over the 6 ticks after started (3 ticks in it is 0.5), easing the
            // arm back into the animation.
            float transform = state.phase() != 4 ? 1.0F
                    : 1.0F - Mth.clamp((float) (gameTime - state.started()) / 6.0F, 0.0F, 1.0F);
            // Pitch is the angle between the target direction and straight down, so a target
            // directly below gives 0 and a level one gives -90 before the bend is added. Yaw is
            // atan2 of x over z, and rotLerp blends the short way round.
            rig.x()[shoulder] = Mth.rotLerp(transform, rig.x()[shoulder],
                    -(float) Math.acos(Mth.clamp(-toward.y, -1.0F, 1.0F)) * Mth.RAD_TO_DEG + shoulderBend);
            rig.y()[shoulder] = Mth.rotLerp(transform, rig.y()[shoulder],
                    (float) Math.atan2(toward.x, toward.z) * Mth.RAD_TO_DEG);
            rig.z()[shoulder] *= 1.0F - transform;
            // The two bones after the shoulder lose their animated rotation in proportion to
            // transform. The first of them then takes the elbow bend as a negative x rotation.
            for (int bone = shoulder + 1; bone <= shoulder + 2; bone++) {
                rig.x()[bone] *= 1.0F - transform;
                rig.y()[bone] *= 1.0F - transform;
                rig.z()[bone] *= 1.0F - transform;
            }
            rig.x()[shoulder + 1] -= elbow * transform;
        }
        return rig;
    }

    /**
     * Draws the hand meshes immediately through CombatRobitMeshCache, then writes the chains into
     * the buffer source. Positions are relative to the interpolated entity position, and time acts
     * as a vertical offset of the skeleton.
     */
    public static void render(T800BrainEntity robit, CombatRobitAnimation.Pose pose, float partialTick,
            float time, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        CombatRobitGrapple.State state = CombatRobitController.access(robit).t800$grappleState();
        if (!state.visible()) {
            return;
        }
        double gameTime = robit.level().getGameTime() + partialTick;
        Vec3 body = new Vec3(Mth.lerp(partialTick, robit.xOld, robit.getX()),
                Mth.lerp(partialTick, robit.yOld, robit.getY()),
                Mth.lerp(partialTick, robit.zOld, robit.getZ()));
        float bodyYaw = Mth.rotLerp(partialTick, robit.yBodyRotO, robit.yBodyRot);
        ArrayList<Vec3[]> links = new ArrayList<>(2);
        for (int hand = 0; hand < 2; hand++) {
            if (!detached(state, hand, gameTime)) {
                continue;
            }
            int bone = hand == 0 ? 8 : 14;
            CombatRobitRenderer.Bone joint = CombatRobitRenderer.BONES[bone];
            // Rebuilds the model transform down to the hand: body yaw, the time offset, bones 0
            // and 1, then the shoulder and elbow from the adjusted pose. This puts the palm at the
            // end of the bent arm.
            Matrix4f skeleton = new Matrix4f().rotateY(-bodyYaw * Mth.DEG_TO_RAD).translate(0.0F, time, 0.0F);
            for (int segment : new int[]{0, 1, bone - 2, bone - 1}) {
                skeleton.mul(CombatRobitRenderer.boneMatrix(segment, pose));
            }
            Vector3f local = new Vector3f(joint.x(), joint.y(), joint.z());
            skeleton.transformPosition(local);
            Vec3 palm = new Vec3(local);
            Vec3 handPoint;
            // The grappling hand's position comes from the state, given the world palm. A support
            // hand stays on the support point in phase 1, and otherwise slides back to the palm
            // over the 6 ticks after started.
            if (hand == state.hand()) {
                handPoint = state.handPoint(gameTime, body.add(palm));
            } else {
                double phase = state.phase() == 1 ? 0.0D
                        : Mth.clamp((gameTime - state.started()) / 6.0D, 0.0D, 1.0D);
                handPoint = state.support().point().lerp(body.add(palm), phase);
            }
            handPoint = handPoint.subtract(body);
            // along runs from palm to hand and is taken before the offset below. That offset
            // pushes the grappling hand 0.16 out from the anchored face, except in phases 1 and 4.
            Vec3 along = handPoint.subtract(palm).normalize();
            if (state.phase() != 4 && hand == state.hand() && state.phase() != 1) {
                handPoint = handPoint.add(Vec3.atLowerCornerOf(state.anchor().face().getNormal()).scale(0.16D));
            }
            links.add(new Vec3[]{palm, handPoint});
            poseStack.pushPose();
            poseStack.translate(handPoint.x, handPoint.y, handPoint.z);
            Vector3f direction = new Vector3f((float) along.x, (float) along.y, (float) along.z);
            // When hand and palm coincide, the normalized direction is near zero and gives no
            // usable rotation, so the mesh keeps its default orientation. Otherwise its -Y axis is
            // turned along the chain.
            if (direction.lengthSquared() > 0.01F) {
                poseStack.mulPose(new Quaternionf().rotationTo(new Vector3f(0.0F, -1.0F, 0.0F), direction));
            }
            // The hand mesh is modelled around its bone pivot, so shifting by the negated pivot
            // places that pivot on handPoint.
            poseStack.translate(-joint.x(), -joint.y(), -joint.z());
            CombatRobitMeshCache.render(hand == 0 ? "hand_left" : "hand_right",
                    poseStack.last(), false, packedLight, 1.0F);
            poseStack.popPose();
        }
        VertexConsumer chain = buffer.getBuffer(RenderType.entityCutoutNoCull(METAL));
        for (Vec3[] link : links) {
            chain(link[0], link[1], body, poseStack.last(), chain, packedLight);
        }
    }

    /**
     * Draws a straight chain from start to end as alternating oval links, each traced as a loop of
     * square tubes. Spans under 0.02 draw nothing.
     */
    private static void chain(Vec3 start, Vec3 end, Vec3 body, PoseStack.Pose pose,
            VertexConsumer buffer, int packedLight) {
        Vec3 span = end.subtract(start);
        double length = span.length();
        if (length < 0.02D) {
            return;
        }
        Vec3 forward = span.normalize();
        // The side axis uses world up, or world X when the chain is within about 26 degrees of
        // vertical, so the cross product never collapses to zero.
        Vec3 right = forward.cross(Math.abs(forward.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D)).normalize();
        Vec3 up = forward.cross(right).normalize();
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(body);
        // Links are about 0.24 long, capped at 384 per chain, and spread evenly. A 1.0 span gives
        // ceil(4.17) = 5 links of 0.2; a 100 span is capped at 384 links of about 0.26.
        double linkLength = length / Math.min(384, Math.max(1, (int) Math.ceil(length / 0.24D)));
        int links = Math.max(1, (int) Math.ceil(length / linkLength));
        linkLength = length / links;
        double radius = 0.014D;
        double scale = 0.055D;
        double[] ring = new double[12];
        for (int link = 0; link < links; link++) {
            double distance = (link + 0.5D) * linkLength;
            double x = start.x + forward.x * distance;
            double y = start.y + forward.y * distance;
            double z = start.z + forward.z * distance;
            double dx = x - camera.x;
            double dy = y - camera.y;
            double dz = z - camera.z;
            // Fewer segments per link beyond 48 blocks from the camera.
            int sides = dx * dx + dy * dy + dz * dz > 2304.0D ? 4 : 8;
            // Alternate links lie in perpendicular planes. thickness is the normal of the current
            // link's plane.
            Vec3 lateral = (link & 1) == 0 ? right : up;
            Vec3 thickness = forward.cross(lateral);
            // Each oval reaches 0.66 link lengths either side of its centre along the chain and
            // 0.055 across, so neighbouring links overlap.
            double packedLength = linkLength * 0.66D;
            // Each step around the oval is one edge. sideX..sideZ is perpendicular to both the
            // edge and thickness and scaled to radius by thickener, so ring holds the four corners
            // of a 0.028-wide square around the edge.
            for (int side = 0; side < sides; side++) {
                double first = Math.PI * 2.0D * side / sides;
                double second = Math.PI * 2.0D * (side + 1) / sides;
                double offsetFirst = Math.cos(first) * packedLength;
                double widthFirst = Math.sin(first) * scale;
                double offsetSecond = Math.cos(second) * packedLength;
                double widthSecond = Math.sin(second) * scale;
                double startX = x + forward.x * offsetFirst + lateral.x * widthFirst;
                double startY = y + forward.y * offsetFirst + lateral.y * widthFirst;
                double startZ = z + forward.z * offsetFirst + lateral.z * widthFirst;
                double endX = x + forward.x * offsetSecond + lateral.x * widthSecond;
                double endY = y + forward.y * offsetSecond + lateral.y * widthSecond;
                double endZ = z + forward.z * offsetSecond + lateral.z * widthSecond;
                double edgeX = endX - startX;
                double edgeY = endY - startY;
                double edgeZ = endZ - startZ;
                double thickener = radius / Math.sqrt(edgeX * edgeX + edgeY * edgeY + edgeZ * edgeZ);
                double sideX = (edgeY * thickness.z - edgeZ * thickness.y) * thickener;
                double sideY = (edgeZ * thickness.x - edgeX * thickness.z) * thickener;
                double sideZ = (edgeX * thickness.y - edgeY * thickness.x) * thickener;
                double thickX = thickness.x * radius;
                double thickY = thickness.y * radius;
                double thickZ = thickness.z * radius;
                ring[0] = sideX + thickX;
                ring[1] = sideY + thickY;
                ring[2] = sideZ + thickZ;
                ring[3] = sideX - thickX;
                ring[4] = sideY - thickY;
                ring[5] = sideZ - thickZ;
                ring[6] = -sideX - thickX;
                ring[7] = -sideY - thickY;
                ring[8] = -sideZ - thickZ;
                ring[9] = -sideX + thickX;
                ring[10] = -sideY + thickY;
                ring[11] = -sideZ + thickZ;
                // Four quads join consecutive corners, and (face + 1) & 3 wraps the last corner
                // back to the first. Each normal is the mean of its two corners divided by radius,
                // which is the unit side or thickness direction.
                for (int face = 0; face < 4; face++) {
                    int current = face * 3;
                    int next = ((face + 1) & 3) * 3;
                    float nx = (float) ((ring[current] + ring[next]) / (2.0D * radius));
                    float ny = (float) ((ring[current + 1] + ring[next + 1]) / (2.0D * radius));
                    float nz = (float) ((ring[current + 2] + ring[next + 2]) / (2.0D * radius));
                    vertex(buffer, pose, startX + ring[current], startY + ring[current + 1],
                            startZ + ring[current + 2], nx, ny, nz, 0.0F, 0.0F, packedLight);
                    vertex(buffer, pose, endX + ring[current], endY + ring[current + 1],
                            endZ + ring[current + 2], nx, ny, nz, 1.0F, 0.0F, packedLight);
                    vertex(buffer, pose, endX + ring[next], endY + ring[next + 1],
                            endZ + ring[next + 2], nx, ny, nz, 1.0F, 1.0F, packedLight);
                    vertex(buffer, pose, startX + ring[next], startY + ring[next + 1],
                            startZ + ring[next + 2], nx, ny, nz, 0.0F, 1.0F, packedLight);
                }
            }
        }
    }

    /**
     * Writes one white vertex with no overlay and the given light; the normal goes through the
     * pose's normal matrix.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, double x, double y, double z,
            float nx, float ny, float nz, float u, float v, int packedLight) {
        buffer.addVertex(pose.pose(), (float) x, (float) y, (float) z)
                .setColor(255, 255, 255, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight).setNormal(pose, nx, ny, nz);
    }

    private CombatRobitGrappleRender() {
    }
}
