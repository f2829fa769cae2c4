/*
 * Draws the robit as a skeleton of bone-attached mesh parts, plus shell panels that move around it
 * as deployment runs from 0 to 1. render samples a base pose from deployment and motion(), then
 * layers attack, swim, weapon and grapple poses on top of it. It measures the lowest contact point
 * with ground() and shifts the model so the feet meet the floor. draw() draws the bones
 * recursively. The panels and links are placed through an attachment matrix built from the hip and
 * body bones. Per-entity motion is cached in a weak map and advanced at most once per game tick.
 */
package com.lorrovia.myorderliness.t800.client;

import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.CombatRobitGrapple;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CombatRobitRenderer extends EntityRenderer<T800BrainEntity> {

    @Override
    public ResourceLocation getTextureLocation(T800BrainEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("myorderliness", "textures/entity/combat_robit.png");
    }

    /** Per-entity locomotion, swim, prone and aim state, updated once per entity tick. */
    private static final class MotionState {
        final CombatRobitAnimation.Locomotion animation = new CombatRobitAnimation.Locomotion();
        /**
         * Integer.MIN_VALUE marks a state that has never stepped, so the first step reports zero
         * speed instead of a jump from the world origin.
         */
        int tick = Integer.MIN_VALUE;
        double x;
        double z;
        float swim;
        float previousSwim;
        float prone;
        float previousProne;
        /**
         * Slots 0 and 1 are the two hands, matching t800$aiming(hand); the previous values let
         * render interpolate by partial tick.
         */
        final float[] aim = new float[2];
        final float[] previousAim = new float[2];
    }

    /**
     * Weak keys let entries for entities that are no longer referenced be collected without
     * explicit removal.
     */
    private final Map<T800BrainEntity, MotionState> locomotion = new WeakHashMap<>();

    /** Advances one logical step per entity tick. Multiple renders inside the same
     *  tick use the retained snapshots, so frame-rate changes cannot trigger steps. */
    public CombatRobitAnimation.Motion motion(T800BrainEntity robit, float partialTick) {
        MotionState state = locomotion.computeIfAbsent(robit, ignored -> new MotionState());
        // Steps only when tickCount differs from the stored tick. If ticks were skipped, the
        // distance is divided by the elapsed count: for example, 0.6 blocks over 3 ticks gives 0.2
        // per tick.
        if (state.tick != robit.tickCount) {
            double dx = robit.getX() - state.x;
            double dz = robit.getZ() - state.z;
            float speed = state.tick == Integer.MIN_VALUE ? 0.0F
                    : (float) Math.sqrt(dx * dx + dz * dz) / Math.max(1, robit.tickCount - state.tick);
            // Phase 2 while not swimming is passed to the locomotion animation as a fall into
            // water.
            boolean waterFall = CombatRobitController.access(robit).t800$phase() == 2
                    && !CombatRobitController.access(robit).t800$swimming();
            state.animation.tick(speed, robit.isSprinting(), robit.onGround(), waterFall);
            state.previousSwim = state.swim;
            // Eases a quarter of the remaining gap each tick, so a blend heading from 0 to 1 reads
            // 0.25, 0.4375, 0.578 and so on. Prone works the same way, driven by tactical mode 3.
            state.swim = Mth.lerp(0.25F, state.swim, CombatRobitController.access(robit).t800$swimming() ? 1.0F : 0.0F);
            state.previousProne = state.prone;
            state.prone = Mth.lerp(0.25F, state.prone,
                    CombatRobitController.access(robit).t800$tacticalMode() == 3 ? 1.0F : 0.0F);
            for (int hand = 0; hand < 2; hand++) {
                state.previousAim[hand] = state.aim[hand];
                state.aim[hand] = CombatRobitController.access(robit).t800$aiming(hand);
            }
            // Position and tick are stored last, so the next step measures displacement from here.
            state.tick = robit.tickCount;
            state.x = robit.getX();
            state.z = robit.getZ();
        }
        // Between steps, only partialTick changes the sampled result.
        return state.animation.sample(partialTick);
    }

    @Override
    public boolean shouldRender(T800BrainEntity robit, Frustum frustum, double camX, double camY, double camZ) {
        // Culling is widened beyond the entity box so the flame trail and the grapple cable stay
        // visible when the body itself is off screen.
        if (super.shouldRender(robit, frustum, camX, camY, camZ)) return true;
        if (CombatRobitFlameTrail.visible(robit) && frustum.isVisible(CombatRobitFlameTrail.bounds(robit)))
            return true;
        CombatRobitGrapple.State grapple = CombatRobitController.access(robit).t800$grappleState();
        if (!grapple.visible() || grapple.anchor() == null) return false;
        Vec3 start = robit.position();
        // In phase 4 the cable is bounded between the robit and the grapple origin, otherwise
        // between the robit and the anchor. Inflating by 3 blocks keeps a cable that is partly off
        // screen drawn.
        Vec3 end = grapple.phase() == 4
                ? grapple.origin() : grapple.anchor().point();
        return frustum.isVisible(new AABB(start, end).inflate(3.0));
    }

    @Override
    protected boolean shouldShowName(T800BrainEntity entity) {
        // No name tag in GUI previews.
        return !guiPreview && super.shouldShowName(entity);
    }

    @Override
    public void render(T800BrainEntity robit, float yaw, float partialTick, PoseStack pack,
                       MultiBufferSource buffers, int light) {
        float deployment = CombatRobitController.deployment(robit, partialTick);
        // The shadow shrinks slightly once deployment passes 0.2.
        shadowRadius = deployment > 0.2F ? 0.4F : 0.5F;
        // Flush pending buffered geometry before drawing the robit.
        if (buffers instanceof MultiBufferSource.BufferSource source) source.endBatch();
        float bodyYaw = Mth.rotLerp(partialTick, robit.yBodyRotO, robit.yBodyRot);
        // Head yaw is taken relative to the body, because the whole model is later rotated by the
        // body yaw.
        float headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, robit.yHeadRotO, robit.yHeadRot) - bodyYaw);
        CombatRobitAnimation.Pose animation = CombatRobitAnimation.sample(
                deployment, motion(robit, partialTick), headYaw,
                Mth.lerp(partialTick, robit.xRotO, robit.getXRot()), robit.tickCount + partialTick);
        // Punch and kick layers apply only when fully deployed.
        if (deployment == 1.0F) CombatRobitAnimation.attack(animation, CombatRobitController.punch(robit, partialTick));
        if (deployment == 1.0F) CombatRobitAnimation.kick(animation, CombatRobitController.kick(robit, partialTick));
        MotionState motionState = locomotion.get(robit);
        // The swim blend interpolates between the last two per-tick values held by motion().
        float swim = motionState == null ? 0.0F
                : Mth.lerp(partialTick, motionState.previousSwim, motionState.swim);
        if (swim > 0.001F)
            animation = CombatRobitAnimation.swim(animation, swim, Mth.lerp(partialTick, robit.xRotO, robit.getXRot()));
        // Swim strokes replace nothing below a blend of 0.5; above it, kick and punch get their
        // swim variants.
        if (swim > 0.5F) CombatRobitAnimation.swimKick(animation,
                CombatRobitController.kick(robit, partialTick));
        if (swim > 0.5F) CombatRobitAnimation.swimAttack(animation,
                CombatRobitController.punch(robit, partialTick));
        if (deployment == 1.0F) {
            // The prone blend and both hands' aim values feed the weapon pose. Each falls back to
            // 0 when no motion state exists.
            float tactical = motionState == null ? 0.0F
                    : Mth.lerp(partialTick, motionState.previousProne, motionState.prone);
            animation = CombatRobitWeaponPose.apply(robit, animation, tactical, partialTick,
                    motionState == null ? 0.0F : Mth.lerp(partialTick, motionState.previousAim[0], motionState.aim[0]),
                    motionState == null ? 0.0F : Mth.lerp(partialTick, motionState.previousAim[1], motionState.aim[1]));
        }
        if (deployment == 1.0F)
            animation = CombatRobitGrappleRender.apply(robit, animation, partialTick);
        // Lowest contact point of the posed skeleton, used to keep the feet on the floor.
        float ground = deployment >= 0.3F ? ground(animation, deployment) : 0.0F;
        pack.pushPose();
        // Rotating by the negative body yaw turns the whole model, skeleton and panels alike, to
        // face the body direction.
        pack.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        if (CombatRobitAnimation.human(deployment)) {
            pack.pushPose();
            // Subtracting ground puts the lowest contact point at the entity's feet, before the
            // pose lift and the case lift are added.
            pack.translate(0.0F, -ground + animation.lift()
                    + caseLift(deployment), 0.0F);
            draw(robit, 0, animation, deployment, swim, robit.tickCount + partialTick, pack, buffers, light);
            pack.popPose();
        }
        // Uses the same vertical offset as the skeleton, composed with the hip (0) and body (1)
        // bone matrices, so panels and links follow the torso rather than the legs or arms.
        Matrix4f attachment = new Matrix4f()
                .translation(0.0F, -ground + animation.lift()
                        + caseLift(deployment), 0.0F)
                .mul(boneMatrix(0, animation)).mul(boneMatrix(1, animation));
        // Panels are drawn at every deployment value; links only while the body is in human form.
        for (CombatRobitShell.Part part : CombatRobitShell.PARTS) {
            pack.pushPose();
            pack.mulPose(CombatRobitShell.matrix(part, deployment, attachment));
            CombatRobitMeshCache.render(part.name(), pack.last(), false, light, 1.0F);
            pack.popPose();
        }
        if (CombatRobitAnimation.human(deployment)) for (CombatRobitShell.Link link : CombatRobitShell.LINKS) {
            pack.pushPose();
            pack.mulPose(CombatRobitShell.linkMatrix(link, deployment, attachment));
            CombatRobitMeshCache.render(link.name(), pack.last(), false, light, 1.0F);
            pack.popPose();
        }
        pack.popPose();
        // The cable offset omits caseLift and is skipped in GUI previews.
        if (deployment == 1.0F && !guiPreview)
            CombatRobitGrappleRender.render(robit, animation, partialTick,
                    -ground + animation.lift(), pack, buffers, light);
        CombatRobitFlameRender.render(robit, partialTick, pack, buffers);
        if (shouldShowName(robit))
            renderNameTag(robit, robit.getDisplayName(), pack, buffers, light, partialTick);
    }

    /**
     * Rotates about the bone pivot in Z, Y, X order. This must match boneMatrix so that ground()
     * measures the same pose that draw() shows.
     */
    private static void transform(int index, CombatRobitAnimation.Pose a, PoseStack p) {
        Bone b = BONES[index];
        p.translate(b.x(), b.y(), b.z()); p.mulPose(Axis.ZP.rotationDegrees(a.z()[index]));
        p.mulPose(Axis.YP.rotationDegrees(a.y()[index])); p.mulPose(Axis.XP.rotationDegrees(a.x()[index]));
        p.translate(-b.x(), -b.y(), -b.z());
    }

    /** Local transform of one bone, rotated about its pivot. */
    public static Matrix4f boneMatrix(int index, CombatRobitAnimation.Pose a) {
        Bone b = BONES[index];
        return new Matrix4f().translate(b.x(), b.y(), b.z())
                .rotateZ(a.z()[index] * Mth.DEG_TO_RAD)
                .rotateY(a.y()[index] * Mth.DEG_TO_RAD)
                .rotateX(a.x()[index] * Mth.DEG_TO_RAD)
                .translate(-b.x(), -b.y(), -b.z());
    }

    /** Small lift that fades out as the deployment completes. */
    public static float caseLift(float deployment) {
        // Adds up to 0.055 blocks of height, scaled by one minus the smoothed deployment between
        // 0.40 and 0.72.
        return 0.055F * (1.0F - CombatRobitAnimation.smooth(0.40F, 0.72F, deployment));
    }

    /**
     * Draws one bone and then, recursively, its children, each inheriting the transforms pushed
     * above it.
     */
    private static void draw(T800BrainEntity robit, int index, CombatRobitAnimation.Pose a, float deployment,
                             float swim, float age, PoseStack p, MultiBufferSource buffers, int light) {
        // Pushed here and popped at the end, so this bone's rotation applies to its parts,
        // attachments and children but not to its siblings.
        p.pushPose(); transform(index, a, p);
        // A hand detached by the grapple is not drawn on the arm.
        boolean handLaunched = (index == 8 || index == 14)
                && CombatRobitGrappleRender.detached(CombatRobitController.access(robit).t800$grappleState(),
                index == 8 ? 0 : 1,
                robit.level().getGameTime() + (age - robit.tickCount));
        for (String part : BONES[index].parts()) {
            if (!handLaunched) {
            boolean eye = part.equals("eye_emissive");
            // At deployment 0.8 and above the eye uses full-bright packed light; its brightness
            // comes from the sensor curve.
            int partLight = eye && deployment >= 0.8F ? 0xF000F0 : light;
            float brightness = eye ? CombatRobitAnimation.sensor(deployment) : 1.0F;
            if ((index == 8 || index == 14) && deployment == 1.0F) {
                // Fully deployed hands shrink about their pivot as the flame weapon deploys. At
                // fold 1 the scale is 1 − 0.94 = 0.06. Fold stays 0 while the grapple is visible.
                float fold = CombatRobitController.access(robit).t800$grappleState().visible()
                        ? 0.0F : CombatRobitFlameRender.deployment(robit, age - robit.tickCount);
                Bone b = BONES[index];
                p.pushPose(); p.translate(b.x(), b.y(), b.z());
                p.scale(1.0F - fold * 0.94F, 1.0F - fold * 0.94F, 1.0F - fold * 0.94F);
                p.translate(-b.x(), -b.y(), -b.z());
                CombatRobitMeshCache.render(part, p.last(), eye, partLight, brightness);
                p.popPose();
            } else {
                CombatRobitMeshCache.render(part, p.last(), eye, partLight, brightness);
            }
            }
        }
        // Flame hardware is attached per bone with this bone's transform still on the stack.
        if (deployment == 1.0F)
            CombatRobitFlameRender.attachment(robit, index, age - robit.tickCount, p, buffers, light);
        // Swim thruster housings and rotors on the feet.
        if ((index == 5 || index == 11) && swim > 0.001F) {
            p.pushPose();
            // The housing sits 0.07 blocks outward from the foot pivot and drops by 0.22 × swim.
            // At a swim blend of 1 its height is 0.055 − 0.22 = −0.165, and its scale grows with
            // swim from nothing.
            p.translate(BONES[index].x()
                    + (index == 5 ? -0.07F : 0.07F), 0.055F - swim * 0.22F, -0.10F);
            p.scale(swim, swim, swim);
            CombatRobitMeshCache.render("swim_housing", p.last(), false, light, 1.0F);
            // The rotor turns 72 degrees per tick of age, which is four full turns per second at
            // 20 ticks per second.
            p.mulPose(Axis.YP.rotationDegrees(age * 72.0F));
            CombatRobitMeshCache.render("swim_rotor", p.last(), false, light, 1.0F);
            p.popPose();
        }
        // Held items follow the hands; hidden while the grapple is out or in overdrive.
        if (deployment == 1.0F && !CombatRobitController.access(robit).t800$grappleState().visible()
                && (index == 8 || index == 14)) {
            boolean left = index == 8;
            // The left hand (bone 8) carries the offhand item, and the right hand carries the
            // main-hand item.
            ItemStack rigged = left ? robit.getOffhandItem() : robit.getMainHandItem();
            if (!rigged.isEmpty()
                    && !CombatRobitController.access(robit).t800$overdrive()) {
                p.pushPose();
                p.translate(BONES[index].x(),
                        BONES[index].y(), BONES[index].z());
                // These rotations and the offset turn the hand pivot into a grip frame for the
                // third-person right-hand display context.
                p.mulPose(Axis.XP.rotationDegrees(90.0F));
                p.mulPose(Axis.YP.rotationDegrees(180.0F));
                p.translate(0.0, 0.08, -0.15);
                Minecraft.getInstance().getEntityRenderDispatcher()
                        .getItemInHandRenderer()
                        .renderItem(robit, rigged, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                                false, p, buffers, light);
                p.popPose();
            }
        }
        // Children are found by scanning later indices, so each bone must appear after its parent
        // in BONES.
        for (int child = index + 1; child < BONES.length; child++)
            if (BONES[child].parent() == index) draw(robit, child, a, deployment, swim, age, p, buffers, light);
        p.popPose();
    }

    /**
     * Measures the ground as if fully deployed.
     */
    public static float ground(CombatRobitAnimation.Pose animation) {
        return ground(animation, 1.0F);
    }

    /**
     * Returns the lowest model-space y over every contact point of the posed mesh parts.
     */
    public static float ground(CombatRobitAnimation.Pose animation, float deployment) {
        float min = Float.POSITIVE_INFINITY;
        Vector3f point = new Vector3f();
        // During partial deployment every bone's contacts count, because non-leg parts may be
        // lowest.
        if (deployment < 0.85F) {
            Matrix4f[] transforms = new Matrix4f[BONES.length];
            for (int i = 0; i < BONES.length; i++) {
                // A parent's world transform is already filled in because parents precede children
                // in BONES.
                transforms[i] = BONES[i].parent() < 0
                        ? boneMatrix(i, animation)
                        : new Matrix4f(transforms[BONES[i].parent()]).mul(boneMatrix(i, animation));
                for (String part : BONES[i].parts()) for (float[] v : CombatRobitMeshCache.contacts(part))
                    min = Math.min(min, transforms[i].transformPosition(point.set(v[0], v[1], v[2])).y);
            }
            return min;
        }
        // When deployed, only the two foot chains are walked. Each path follows parent links, so
        // the running product equals the full hierarchical transform of the foot.
        for (int[] path : LEG_PATHS) {
            Matrix4f transform = new Matrix4f();
            for (int index : path) {
                Bone b = BONES[index];
                transform.translate(b.x(), b.y(), b.z())
                        .rotateZ(animation.z()[index] * Mth.DEG_TO_RAD)
                        .rotateY(animation.y()[index] * Mth.DEG_TO_RAD)
                        .rotateX(animation.x()[index] * Mth.DEG_TO_RAD)
                        .translate(-b.x(), -b.y(), -b.z());
            }
            // Only the first part on the foot bone (path[3]) supplies contact points.
            for (float[] v : CombatRobitMeshCache.contacts(BONES[path[3]].parts()[0]))
                min = Math.min(min, transform.transformPosition(point.set(v[0], v[1], v[2])).y);
        }
        // floorBlend fades the correction: 0 returns the measured minimum, and 1 returns 0, which
        // means no grounding offset.
        return Mth.lerp(animation.floorBlend(), min, 0.0F);
    }

    /** Hip-to-foot bone chains of the left and right leg. */
    private static final int[][] LEG_PATHS = {
            {0, 3, 4, 5},
            {0, 9, 10, 11}
    };

    /** Set while rendering a GUI preview; hides the name tag and the grapple cable. */
    public static boolean guiPreview;

    /** Skeleton bone: parent index, pivot in blocks and the mesh parts it carries. */
    public record Bone(int parent, float x, float y, float z, String[] parts) {}

    /**
     * Pivots are given in sixteenths of a block; for example, 25.243887 becomes about 1.578
     * blocks.
     */
    private static Bone bone(int parent, float x, float y, float z, String... parts) {
        return new Bone(parent, x / 16.0F, y / 16.0F, z / 16.0F, parts);
    }

    /**
     * Parents precede children. draw() relies on feet at 5 and 11 and hands at 8 and 14, ground()
     * relies on LEG_PATHS, and render's attachment uses bones 0 and 1.
     */
    public static final Bone[] BONES = {
            bone(-1, 0, 25.243887F, 0, "hips"),
            bone(0, 0, 26.171590F, 0, "body"),
            bone(1, 0, 43.426914F, 0.278312F, "head_shell", "faceplate", "eye_emissive"),
            bone(0, -3.525281F, 24.872805F, 0.117819F, "thigh_left"),
            bone(3, -3.659798F, 12.268070F, 0.164204F, "shin_left"),
            bone(4, -3.692268F, 2.05125F, 0.463853F, "foot_left"),
            bone(1, -5.890930F, 37.997982F, 0, "upper_arm_left"),
            bone(6, -6.569082F, 29.658836F, 0.025048F, "forearm_left"),
            bone(7, -6.598120F, 21.718605F, -0.117819F, "hand_left"),
            bone(0, 3.525281F, 24.872805F, 0.117819F, "thigh_right"),
            bone(9, 3.659798F, 12.268070F, 0.164204F, "shin_right"),
            bone(10, 3.692268F, 2.05125F, 0.463853F, "foot_right"),
            bone(1, 5.890930F, 37.997982F, 0, "upper_arm_right"),
            bone(12, 6.569082F, 29.658836F, 0.025048F, "forearm_right"),
            bone(13, 6.598120F, 21.718605F, -0.117819F, "hand_right")};

    public CombatRobitRenderer(EntityRendererProvider.Context ctx) { super(ctx); }
}
