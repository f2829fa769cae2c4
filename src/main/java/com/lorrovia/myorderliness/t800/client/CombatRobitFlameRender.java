/*
 * Draws the client-side effects of a combat entity: metal tube parts and glow quads attached to
 * particular model bones, and the flame jets and embers of both hands. Everything attached to
 * bones is sized by deployment(), a smoothstep over 20 ticks that grows in while overdrive is on
 * and shrinks back after it ends. Jets are drawn from the per-hand plume records that
 * CombatRobitFlameTrail keeps up to date each tick. The two shaders are injected through shader()
 * and volumeShader(), and either call also empties the trail cache. Nothing is drawn while the
 * main shader is null.
 */
package com.lorrovia.myorderliness.t800.client;

import com.lorrovia.myorderliness.t800.ai.CombatRobitAccess;
import com.lorrovia.myorderliness.t800.ai.CombatRobitCombat;
import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.CombatRobitFlame;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Client-only rendering for CombatRobit flame and chainblade effects. */
public final class CombatRobitFlameRender extends RenderType {
    /**
     * Read lazily through the ShaderStateShard supplier, so FIRE can be built before any shader is
     * assigned.
     */
    private static ShaderInstance shader;
    private static ShaderInstance volumeShader;
    private static final ResourceLocation METAL = ResourceLocation.fromNamespaceAndPath("myorderliness",
            "textures/entity/combat_robit_chain.png");
    /**
     * Translucent quads with position, UV and colour only, no culling and no lightmap, writing
     * colour but not depth, so overlapping glows blend instead of hiding each other.
     */
    private static final RenderType FIRE = RenderType.create("myorderliness_t800_flame", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, 16384, false, true, RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY).setCullState(RenderType.NO_CULL)
                    .setLightmapState(RenderType.NO_LIGHTMAP).setWriteMaskState(RenderType.COLOR_WRITE).createCompositeState(false));

    /**
     * Same state as FIRE, but each vertex also carries a normal, which render() fills with the jet
     * direction.
     */
    private static final RenderType VOLUME = RenderType.create("myorderliness_t800_flame_volume",
            DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL, VertexFormat.Mode.QUADS, 2048, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> volumeShader))
                    .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY).setCullState(RenderType.NO_CULL)
                    .setLightmapState(RenderType.NO_LIGHTMAP).setWriteMaskState(RenderType.COLOR_WRITE).createCompositeState(false));

    /**
     * Private and only there to satisfy the superclass; extending RenderType is what lets this
     * class reach the protected state shards used above.
     */
    private CombatRobitFlameRender() { super("unused", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {}); }

    /**
     * Assigning a shader also drops every cached plume.
     */
    public static void shader(ShaderInstance value) {
        shader = value;
        CombatRobitFlameTrail.clear();
    }
    public static void volumeShader(ShaderInstance value) {
        volumeShader = value;
        CombatRobitFlameTrail.clear();
    }

    /**
     * Gives a factor from 0 to 1. It is 0 if overdrive never started (a negative start tick).
     * Elapsed ticks are divided by 20 and then smoothstepped: 5 ticks gives 0.25, which becomes
     * 0.0625 * 2.5 = 0.15625, and 10 ticks gives 0.5. While overdrive is on the factor rises; once
     * it is off the same curve is mirrored, so the parts retract.
     */
    public static float deployment(T800BrainEntity brain, float partial) {
        CombatRobitAccess access = CombatRobitController.access(brain);
        if (access.t800$overdriveStarted() < 0L) return 0.0F;
        float progress = Mth.clamp((brain.level().getGameTime() - access.t800$overdriveStarted() + partial) / 20.0F, 0.0F, 1.0F);
        progress = progress * progress * (3.0F - 2.0F * progress);
        return access.t800$overdrive() ? progress : 1.0F - progress;
    }

    /** Draw the wrist chain-links and blade, the chest lamp and the eye glows. */
    public static void attachment(T800BrainEntity brain, int bone, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // The same shader null check guards the opaque metal, even though that metal uses a
        // vanilla render type.
        if (shader == null || !CombatRobitCombat.armored(brain)) return;
        float depth = deployment(brain, partial);
        // Below this the parts are fully retracted and are skipped.
        if (depth <= 0.001F) return;
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(METAL));
        if (bone == 8 || bone == 14) {
            // No default wrist chain while the grapple is visible.
            if (CombatRobitController.access(brain).t800$grappleState().visible()) return;
            CombatRobitRenderer.Bone b = CombatRobitRenderer.BONES[bone];
            // Anchored just below the bone pivot and scaled by depth, so the chain grows out of
            // the wrist as deployment rises.
            pose.pushPose(); pose.translate(b.x(), b.y() - 0.035, b.z());
            pose.scale(depth, depth, depth);
            PoseStack.Pose last = pose.last();
            // Connector, shaft, three link bands, blade base, blade tip and glowing edge.
            tube(out, last, 0.0, -0.05, 0.105, 0.105, light, 105, 115, 125);
            tube(out, last, -0.05, -0.29, 0.084, 0.072, light, 155, 165, 175);
            for (int links = 0; links < 3; links++)
                tube(out, last, -0.07 - links * 0.065, -0.085 - links * 0.065, 0.091, 0.091, light, 60, 68, 78);
            tube(out, last, -0.29, -0.35, 0.100, 0.105, light, 85, 90, 100);
            // The radius tapers to zero to form the tip, drawn at full brightness so it is
            // unaffected by world light.
            tube(out, last, -0.35, -0.355, 0.077, 0.0, LightTexture.FULL_BRIGHT, 12, 19, 27);
            tube(out, last, -0.353, -0.357, 0.028, 0.028, LightTexture.FULL_BRIGHT, 65, 160, 255);
            pose.popPose();
        } else if (bone == 1) {
            // Central lamp: a short socket with two layered glows in front of it.
            pose.pushPose(); pose.translate(0, 2.220, 0.268); pose.mulPose(Axis.XP.rotationDegrees(-90));
            tube(out, pose.last(), 0, -0.025, 0.100, 0.100, light, 120, 135, 150); pose.popPose();
            glow(buffers, pose.last(), 0, 2.220F, 0.303F, 0.160F, 25, 130, 255, (int) (depth * 220.0F));
            glow(buffers, pose.last(), 0, 2.220F, 0.307F, 0.052F, 100, 215, 255, (int) (depth * 255.0F));
        } else if (bone == 2) {
            // Swings between 0.7 and 1.0 with a period of about 42 ticks (2π / 0.15).
            float pulse = 0.85F + 0.15F * (float) Math.sin((brain.tickCount + partial) * 0.15);
            // Two mirrored eyes, each with a wide dim glow and a small bright core.
            for (float sign : new float[]{-0.054F, 0.054F}) {
                glow(buffers, pose.last(), sign, 2.835F, 0.163F, 0.115F, 255, 8, 3, (int) (depth * pulse * 165.0F));
                glow(buffers, pose.last(), sign, 2.835F, 0.166F, 0.025F, 255, 35, 10, (int) (depth * 255.0F));
            }
        }
    }

    /**
     * Builds an open frustum from 12 faces of 30° each, going from radius r0 at y0 to radius r1 at
     * y1, with no end caps. Each face uses the flat normal at its mid-angle and UVs spanning 0..1.
     * A radius of 0 gives a cone.
     */
    private static void tube(VertexConsumer out, PoseStack.Pose pose, double y0, double y1, double r0,
            double r1, int light, int r, int g, int b) {
        for (int i = 0; i < 12; i++) {
            double a0 = Math.PI * i / 6.0, a1 = Math.PI * (i + 1) / 6.0;
            double nx = Math.cos((a0 + a1) * 0.5), nz = Math.sin((a0 + a1) * 0.5);
            metal(out, pose, Math.cos(a0) * r0, y0, Math.sin(a0) * r0, nx, nz, 0, 0, light, r, g, b);
            metal(out, pose, Math.cos(a1) * r0, y0, Math.sin(a1) * r0, nx, nz, 1, 0, light, r, g, b);
            metal(out, pose, Math.cos(a1) * r1, y1, Math.sin(a1) * r1, nx, nz, 1, 1, light, r, g, b);
            metal(out, pose, Math.cos(a0) * r1, y1, Math.sin(a0) * r1, nx, nz, 0, 1, light, r, g, b);
        }
    }

    private static void metal(VertexConsumer out, PoseStack.Pose pose, double x, double y, double z,
            double nx, double nz, float u, float v, int light, int r, int g, int b) {
        // Full alpha: the metal is always opaque.
        out.addVertex(pose.pose(), (float) x, (float)y, (float)z).setColor(r, g, b,255).setUv(u,v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, (float)nx, 0, (float)nz);
    }
    /**
     * An axis-aligned square in the XY plane at depth z. Its U spans -2..-1, the same range
     * billboard() gives embers.
     */
    private static void glow(MultiBufferSource buffers, PoseStack.Pose pose, float x, float y, float z,
            float radius, int r, int g, int b, int a) {
        VertexConsumer out = buffers.getBuffer(FIRE);
        vertex(out, pose, x - radius, y - radius, z, -2, 0, r, g, b, a);
        vertex(out, pose, x + radius, y - radius, z, -1, 0, r, g, b, a);
        vertex(out, pose, x + radius, y + radius, z, -1, 1, r, g, b, a);
        vertex(out, pose, x - radius, y + radius, z, -2, 1, r, g, b, a);
    }

    /** Draw both hands' flame jets and their fading embers. */
    public static void render(T800BrainEntity brain, float partial, PoseStack pose, MultiBufferSource buffers) {
        // Jets are not drawn in the GUI preview.
        if (shader == null || CombatRobitRenderer.guiPreview) return;
        CombatRobitFlameTrail.Plume[] plumes = CombatRobitFlameTrail.plumes(brain);
        if (plumes == null) return;
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f right0 = new Vector3f(1,0,0).rotate(camera.rotation());
        Vector3f up0 = new Vector3f(0,1,0).rotate(camera.rotation());
        // Despite its name, this is the entity's interpolated position, not the camera's. World
        // points are made relative to it before the pose transform is applied.
        Vec3 cam = new Vec3(Mth.lerp(partial, brain.xOld, brain.getX()), Mth.lerp(partial, brain.yOld, brain.getY()), Mth.lerp(partial, brain.zOld, brain.getZ()));
        double now = brain.level().getGameTime() + partial;
        PoseStack.Pose last = pose.last();
        for (int hand = 0; hand < 2; hand++) {
            CombatRobitFlameTrail.Plume p = plumes[hand];
            if (!p.visible(now)) continue;
            // The jet stays at the nozzle while burning. After release it drifts
            // downstream and fades out as embers.
            double age = p.emitting ? 0.0 : Math.max(0.0, now - p.stopped);
            // Fades linearly from 1 to 0 over AFTERGLOW_TICKS. At age 12 it is 0.5, and embers
            // then use 0.5² = 0.25 as alpha.
            double dissipation = Math.max(0.0, 1.0 - age / CombatRobitFlameTrail.AFTERGLOW_TICKS);
            float burn = p.emitting ? CombatRobitFlame.heat(brain, hand, partial) : p.heat;
            // While burning, position and aim are interpolated between ticks. After release they
            // stay at the last sample.
            Vec3 origin = p.emitting ? p.previousOrigin.lerp(p.origin, partial) : p.origin;
            Vec3 dir = CombatRobitFlame.direction(p.emitting ? Mth.rotLerp(partial, p.previousYaw, p.yaw) : p.yaw, p.emitting ? Mth.lerp(partial, p.previousPitch, p.pitch) : p.pitch);
            Vec3[] radial = new Vec3[4];
            for (int i = 0; i < 4; i++) radial[i] = CombatRobitFlameTrail.radial(dir, i);
            // After release the jet's start moves 0.48 blocks downstream per tick. The volume is
            // drawn only while the start is still short of the hit range.
            double detach = p.emitting ? 0.0 : age * 0.48;

            if (volumeShader != null && p.range > detach) {
                // The quad's half-size is the cone's radius at the far end, padded by 1.3 and 0.5.
                // For a 15° half-angle and range 10: tan(15°) ≈ 0.268, so 0.5 + 0.268 * 10 * 1.3 ≈
                // 3.98.
                double base = 0.50 + Math.tan(p.half * Mth.DEG_TO_RAD) * p.range * 1.30;
                Vec3 center = origin.add(dir.scale(p.range * 0.50)).subtract(cam);
                // Grow the camera-facing quad by the jet's extent along each view axis.
                double along = Math.abs(dir.x * right0.x + dir.y * right0.y + dir.z * right0.z) * p.range * 0.50;
                double vertical = Math.abs(dir.x * up0.x + dir.y * up0.y + dir.z * up0.z) * p.range * 0.50;
                double halfRight = base + along, halfUp = base + vertical;
                VertexConsumer volume = buffers.getBuffer(VOLUME);
                for (int i = 0; i < 4; i++) {
                    // Corners run (-,-), (+,-), (+,+), (-,+), the same order billboard() uses.
                    float sx = (i == 1 || i == 2 ? 1 : -1) * (float) halfRight;
                    float sy = (i < 2 ? -1 : 1) * (float) halfUp;
                    Vec3 pos = center.add(right0.x * sx + up0.x * sy,
                            right0.y * sx + up0.y * sy, right0.z * sx + up0.z * sy);
                    // UV holds the corner offset in blocks. The colour channels carry data rather
                    // than a colour: R is burn, G is dissipation, B is the half-angle over 45°,
                    // and A is the range over 14. clip() caps range at 14, so A stays within 255.
                    volume.addVertex(last.pose(), (float) pos.x, (float) pos.y, (float) pos.z)
                            .setUv(sx, sy).setColor((int) (burn * 255), (int) (dissipation * 255),
                                    (int) (p.half / 45.0F * 255),
                                    (int) (p.range / 14.0 * 255))
                            .setNormal(last, (float) dir.x, (float) dir.y, (float) dir.z);
                }
            }
            if (!p.emitting) {
                VertexConsumer ember = buffers.getBuffer(FIRE);
                for (int i = 0; i < 4; i++) {
                    // The four embers sit at detach + 1, 2.2, 3.4 and 4.6 along the jet, and any
                    // that reach the hit range are skipped. Each is pushed out along its own
                    // quarter-turn radial by 0.20 + 0.035 * age and rises 0.055 per tick.
                    double s = Math.min(p.range, detach + 1.0 + i * 1.2);
                    if (s >= p.range) continue;
                    Vec3 side = radial[i];
                    Vec3 c = origin.add(dir.scale(s)).add(side.scale(0.20 + age * 0.035)).add(0, age * 0.055, 0).subtract(cam);
                    billboard(ember, last, c, right0, up0, 0.025F, 0.095F, burn, 0.45F, (float)(dissipation * dissipation), true);
                }
            }
        }
    }

    /**
     * Builds a camera-facing quad of halfW by halfH around c. Setting the ember flag shifts U down
     * by 2.
     */
    private static void billboard(VertexConsumer out, PoseStack.Pose pose, Vec3 c, Vector3f right, Vector3f up,
            float halfW, float halfH, float burn, float radial, float alpha, boolean ember) {
        for (int i = 0; i < 4; i++) {
            float sx = i == 1 || i == 2 ? 1 : -1, sy = i < 2 ? -1 : 1;
            Vec3 p = c.add(right.x * sx*halfW+up.x*sy*halfH, right.y*sx*halfW+up.y*sy*halfH, right.z*sx*halfW+up.z*sy*halfH);
            float v = i < 2 ? 0 : 1;
            // Embers are marked by shifting U into the negative range.
            float u = ember ? (i == 1 || i == 2 ? 1 : 0) - 2.0F : (i == 1 || i == 2 ? 1 : 0);
            colourVertex(out, pose, p, u, v, burn, radial, alpha);
        }
    }

    private static void colourVertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v,
            float burn, float radial, float alpha) {
        // Burn blends from a hot orange toward blue. With radial 0.45, burn 0 gives (255, 171, 49)
        // and burn 1 gives (41, 172, 255).
        int r = (int) Mth.lerp(burn, 255, 32 + radial * 22);
        int g = (int) Mth.lerp(burn, 215 - radial * 96, 200 - radial * 62);
        int b = (int) Mth.lerp(burn, 90 * (1 - radial), 255);
        vertex(out, pose, (float) p.x, (float) p.y, (float) p.z, u, v, r, g, b,
                (int) (Mth.clamp(alpha, 0f, 1f) * 255));
    }
    /**
     * Sets no light, overlay or normal, which matches FIRE's position, texture and colour format.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, float u, float v, int r, int g, int b, int a) {
        out.addVertex(pose.pose(), x, y, z).setUv(u, v).setColor(r, g, b, a);
    }
}
