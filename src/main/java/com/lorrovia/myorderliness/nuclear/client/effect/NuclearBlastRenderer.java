/*
 * Draws nuclear blast effects on the client after the level has rendered. It turns each entry of
 * NuclearBlastClient.EFFECTS into camera-facing smoke puffs, shader-drawn smoke rings, tumbling
 * debris cubes and a flat expanding shockwave ring. Each frame, render clears the shared static
 * lists PUFFS and RINGS; cloud or hydrogenCloud and smokeRings refill them for every effect that
 * passes the distance cull, and render then sorts and draws them. The draw order is fixed: opaque
 * debris with depth writes, a first ring pass, the puffs, a second ring pass, then the shockwave,
 * with render state restored in a finally block.
 */
package com.lorrovia.myorderliness.nuclear.client.effect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class NuclearBlastRenderer {
    /**
     * One camera-facing quad. Size is the half-width of the quad, and variant picks the horizontal
     * texture coordinates variant*2 and variant*2+1.
     */
    private record Puff(Vec3 position, float size, float red, float green, float blue,
                        float alpha, int variant) {}

    /**
     * Reused every frame and cleared at the start of render, so a puff lives for one frame only;
     * the capacity is just a size hint.
     */
    private static final List<Puff> PUFFS = new ArrayList<>(3600);
    private static final List<NuclearSmokeRing> RINGS = new ArrayList<>(16);
    /**
     * Cube corners are numbered so that bit 0 selects x, bit 1 selects y and bit 2 selects z, each
     * at -0.5 or 0.5. Each row lists one face's four corners in quad order; for example {0, 1, 3,
     * 2} is the z = -0.5 face.
     */
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
            {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}
    };

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage, so without this check everything would be drawn several
        // times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // The whole frame is skipped unless both shaders exist, because the smoke pass and the
        // ring passes each need one.
        if (NuclearBlastClient.EFFECTS.isEmpty()
                || NuclearBlastShaders.smoke == null
                || NuclearBlastShaders.smokeRing == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PUFFS.clear();
        RINGS.clear();
        for (NuclearBlastEffect e : NuclearBlastClient.EFFECTS) {
            // Cull distance is at least 768 blocks or eight radii, whichever is larger; a radius
            // of 150 gives 1200. Squared distances are compared, so no square root is needed.
            double cull = Math.max(768.0F, e.radius * 8.0F);
            if (cam.distanceToSqr(e.center) > cull * cull) {
                continue;
            }
            // lod is the stride used over the lobe lists: 1 emits every lobe, 2 every second lobe,
            // 3 every third. The client particle setting sets the starting value.
            int lod = mc.options.particles().get() == ParticleStatus.MINIMAL ? 3
                    : mc.options.particles().get() == ParticleStatus.DECREASED ? 2 : 1;
            if (cam.distanceTo(e.center) > e.radius * 5.0F) {
                lod = Math.max(2, lod);
            }
            if (cam.distanceTo(e.center) < e.radius * 0.9) {
                lod = Math.max(3, lod);
            }
            // These repeat the cap height, cap radius and drift formulas from cloud and
            // hydrogenCloud, so the camera's distance to the cap is known before any puffs exist.
            // At age 85 for a non-hydrogen blast, rise0 = 1 - e^-1 ≈ 0.632 and cy ≈ 0.997 radius.
            float age = e.age + pt;
            float rise0 = (float) (1.0 - Math.exp(-age / (e.hydrogen ? 92.0F : 85.0F)));
            float cy = e.radius * (e.hydrogen
                    ? 0.045F + 1.85F * rise0 + Math.min(age, 800.0F) * 0.00035F
                    : 0.035F + 1.48F * rise0 + Math.min(age, 800.0F) * 0.00032F);
            float cr0 = e.radius * (e.hydrogen ? 0.035F + 0.86F * rise0 : 0.025F + 0.59F * rise0);
            float drift0 = Math.max(0.0F, age - (e.hydrogen ? 160.0F : 140.0F))
                    * e.radius * (e.hydrogen ? 0.00012F : 0.00014F);
            double capDistance = cam.distanceTo(e.center.add(drift0, cy, 0.0));
            // A camera near the cap raises the stride to at least 4, and one deep inside it raises
            // the stride to at least 6.
            if (capDistance < cr0 * 1.1) {
                lod = Math.max(4, lod);
            }
            if (capDistance < cr0 * 0.65) {
                lod = Math.max(6, lod);
            }
            cloud(e, pt, lod);
            smokeRings(e, cam, pt, lod);
        }
        // If no puffs were produced, the rings collected for this frame are not drawn either.
        if (PUFFS.isEmpty()) {
            return;
        }

        // Vertices are built relative to the camera, so the event's model-view matrix is pushed
        // here; the finally block pops it.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix().set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        ShaderInstance oldShader = RenderSystem.getShader();
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            // Debris is drawn opaque and writes depth, so the translucent passes after it are
            // hidden behind it where appropriate.
            RenderSystem.depthMask(true);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            // This loop runs over every effect, including those skipped by the distance cull
            // above.
            BufferBuilder debrisBuilder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (NuclearBlastEffect effect : NuclearBlastClient.EFFECTS) {
                debris(debrisBuilder, effect, cam, pt);
            }
            // build returns null when no vertex was added, for example when no effect has debris.
            MeshData debris = debrisBuilder.build();
            if (debris != null) {
                BufferUploader.drawWithShader(debris);
            }

            // The translucent passes do not write depth, so overlapping puffs and rings blend
            // instead of clipping each other.
            RenderSystem.depthMask(false);
            // Farthest ring first, for back-to-front blending.
            RINGS.sort(Comparator.comparingDouble(
                    (NuclearSmokeRing ring) -> ring.center.distanceToSqr(cam)).reversed());
            // The rings are drawn twice, around the puffs, with HalfPass set to 0 and then 1; the
            // shader decides what the flag changes.
            renderSmokeRings(cam, false);
            RenderSystem.setShader(() -> NuclearBlastShaders.smoke);
            PUFFS.sort(Comparator.comparingDouble((Puff puff) -> puff.position.distanceToSqr(cam)).reversed());
            Quaternionf cameraRotation = event.getCamera().rotation();
            // Both axes are taken from the camera rotation, so every puff quad lies flat to the
            // view.
            Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
            Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
            BufferBuilder smoke = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (Puff puff : PUFFS) {
                billboard(smoke, puff, cam, right, up);
            }
            // PUFFS is non-empty here, so this builder always has vertices.
            BufferUploader.drawWithShader(smoke.buildOrThrow());
            renderSmokeRings(cam, true);

            // The shockwave is still drawn with depth writes off, as set at the start of the
            // translucent passes.
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            BufferBuilder ringBuilder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (NuclearBlastEffect effect : NuclearBlastClient.EFFECTS) {
                shockwave(ringBuilder, effect, cam, pt);
            }
            MeshData rings = ringBuilder.build();
            if (rings != null) {
                BufferUploader.drawWithShader(rings);
            }
        } finally {
            // These restores run even if a draw throws, so later rendering does not inherit blend,
            // cull or matrix changes.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> oldShader);
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * attack grows as 1 - e^(-age/85): 0 at ignition, about 0.63 at age 85, close to 1 later. fade
     * stays 1 until age 1220 and reaches 0 at 1600. heat decays exponentially, drift starts after
     * age 140, and emerge ramps from 0 to 1 over the first 8 ticks.
     */
    private static void cloud(NuclearBlastEffect e, float pt, int lod) {
        if (e.hydrogen) {
            hydrogenCloud(e, pt, lod);
            return;
        }
        float age = e.age + pt;
        float radius = e.radius;
        float attack = (float) (1.0 - Math.exp(-age / 85.0F));
        float height = radius * (0.035F + 1.48F * attack + Math.min(age, 800.0F) * 0.00032F);
        float radial = radius * (0.025F + 0.59F * attack);
        float fade = Mth.clamp((1600.0F - age) / 380.0F, 0.0F, 1.0F);
        float heat = (float) Math.exp(-age / 105.0F);
        float drift = Math.max(0.0F, age - 140.0F) * radius * 0.00014F;
        float emerge = Mth.clamp(age / 8.0F, 0.0F, 1.0F);

        // Cap lobes circle the vertical axis through turn and roll around a horizontal circle
        // through roll. Their distance out is roof ± large·cos(roll), and their height offset is
        // large·0.63·sin(roll), which gives a torus-shaped cap.
        for (int i = 0; i < e.cap.size(); i += lod) {
            NuclearBlastEffect.Lobe p = e.cap.get(i);
            double turn = p.phase() + age * 0.0025;
            double roll = p.v() * Math.PI * 2.0 + age * 0.012;
            double roof = radial * (0.4 + 0.36 * p.u());
            double large = radial * 0.28;
            double ring = roof + Math.cos(roll) * large;
            float size = radial * (0.2F + 0.1F * p.u()) * p.size();
            Vec3 position = e.center.add(
                    Math.cos(turn) * ring + drift,
                    height + Math.sin(roll) * large * 0.63,
                    Math.sin(turn) * ring);
            // Fire colour is strongest early on (heat) and on lobes with a small v.
            float fireDomains = heat * (0.2F + 0.8F * (1.0F - p.v()));
            float whiteDomains = 0.24F + p.u() * 0.14F;
            tint(position, size, fireDomains, whiteDomains,
                    fade * emerge * 0.93F, p.variant());
        }

        for (int i = 0; i < e.stem.size(); i += lod) {
            NuclearBlastEffect.Lobe p = e.stem.get(i);
            // t is the lobe's position up the stem. It advances with age and wraps from 1 back to
            // 0, so lobes keep rising and reappear at the base. t = 0 puts a lobe at
            // -0.42·radius·attack and t = 1 puts it at the cap height. Width grows with t², and
            // drift scales with t so the stem leans toward the drifted cap.
            float t = (p.u() + age * 0.0016F) % 1.0F;
            double turn = p.phase() + age * 0.016;
            float trunk = radius * (0.045F + 0.1F * t * t) * attack;
            float size = radius * (0.065F + 0.045F * t) * attack * p.size();
            Vec3 position = e.center.add(
                    Math.cos(turn) * trunk * p.v() + drift * t,
                    -radius * 0.42 * attack + t * (height + radius * 0.42 * attack),
                    Math.sin(turn) * trunk * p.v());
            tint(position, Math.max(0.4F, size), heat * (1.0F - t) * 0.85F,
                    0.16F + p.v() * 0.1F, fade * emerge * 0.88F, p.variant());
        }

        // The fireball appears only for the first 170 ticks. Its spread reaches full size at age
        // 48, and sqrt(u) spreads lobes evenly over a disc. Opacity reaches 1 at age 4 and then
        // falls linearly.
        if (age < 170.0F) {
            for (int i = 0; i < e.fire.size(); i += lod) {
                NuclearBlastEffect.Lobe p = e.fire.get(i);
                float phase = Math.min(1.0F, age / 48.0F);
                float size = radius * (0.085F + 0.1F * p.size()) * phase;
                double distance = radius * 0.16 * phase * Math.sqrt(p.u());
                Vec3 position = e.center.add(
                        Math.cos(p.phase()) * distance,
                        height * (0.26 + 0.55 * p.v()),
                        Math.sin(p.phase()) * distance);
                tint(position, Math.max(0.5F, size),
                        Math.max(0.0F, 1.0F - age / 170.0F) * (0.65F + 0.35F * p.v()),
                        0.18F, Math.min(1.0F, age / 4.0F) * (1.0F - age / 180.0F), p.variant());
            }
        }

        // Airborne debris younger than 95 ticks also gets an orange puff whose alpha falls from
        // 0.8 to 0 over that life.
        for (NuclearBlastEffect.Debris p : e.debris) {
            if (p.landed || p.life >= 95) {
                continue;
            }
            Vec3 position = p.previous.lerp(p.position, pt);
            PUFFS.add(new Puff(position, Math.max(0.1F, p.size * 0.38F),
                    1.0F, 0.28F, 0.035F, (1.0F - p.life / 95.0F) * 0.8F, 17));
        }
    }

    /**
     * Same structure as cloud, with slower growth (92), a wider cap, longer heat (180), a 10-tick
     * emerge and drift starting at age 160.
     */
    private static void hydrogenCloud(NuclearBlastEffect e, float pt, int lod) {
        float age = e.age + pt;
        float radius = e.radius;
        float attack = (float) (1.0 - Math.exp(-age / 92.0F));
        float height = radius * (0.045F + 1.85F * attack + Math.min(age, 800.0F) * 0.00035F);
        float radial = radius * (0.035F + 0.86F * attack);
        float fade = Mth.clamp((1600.0F - age) / 380.0F, 0.0F, 1.0F);
        float emerge = Mth.clamp(age / 10.0F, 0.0F, 1.0F);
        float heat = (float) Math.exp(-age / 180.0F);
        float drift = Math.max(0.0F, age - 160.0F) * radius * 0.00012F;

        for (int i = 0; i < e.cap.size(); i += lod) {
            NuclearBlastEffect.Lobe p = e.cap.get(i);
            double turn = p.phase() + age * 0.0016;
            double roll = p.v() * Math.PI * 2.0 + age * 0.009;
            double ring = radial * (0.28 + 0.46 * p.u() + 0.38 * Math.cos(roll));
            Vec3 position = e.center.add(
                    Math.cos(turn) * ring + drift,
                    height + Math.sin(roll) * radial * 0.29,
                    Math.sin(turn) * ring);
            // Only variants divisible by 5 keep strong embers; the rest stay near white.
            float embers = p.variant() % 5 == 0 ? heat * 0.95F : heat * 0.16F;
            hydrogenTint(position, radial * (0.2F + 0.09F * p.u()) * p.size(),
                    embers, 0.67F + 0.25F * p.u(), fade * emerge * 0.91F, p.variant());
        }

        for (int i = 0; i < e.stem.size(); i += lod) {
            NuclearBlastEffect.Lobe p = e.stem.get(i);
            float t = (p.u() + age * 0.0012F) % 1.0F;
            double turn = p.phase() + age * 0.012;
            double trunk = radius * (0.065 + 0.15 * t * t) * attack;
            Vec3 position = e.center.add(
                    Math.cos(turn) * trunk * p.v() + drift * t,
                    -radius * 0.3 * attack + t * (height + radius * 0.3 * attack),
                    Math.sin(turn) * trunk * p.v());
            // In the stem, every fourth variant glows brighter, and all glow fades toward the top
            // as t approaches 1.
            float embers = heat * (1.0F - t) * (p.variant() % 4 == 0 ? 0.85F : 0.25F);
            hydrogenTint(position, Math.max(0.5F, radius * (0.095F + 0.065F * t) * attack * p.size()),
                    embers, 0.48F + 0.35F * p.v(), fade * emerge * 0.88F, p.variant());
        }

        // The hydrogen fireball lasts 300 ticks and goes through tint rather than hydrogenTint,
        // with its variant offset by 32.
        if (age < 300.0F) {
            for (int i = 0; i < e.fire.size(); i += lod) {
                NuclearBlastEffect.Lobe p = e.fire.get(i);
                float grow = Math.min(1.0F, age / 58.0F);
                double distance = radius * 0.18 * grow * Math.sqrt(p.u());
                Vec3 position = e.center.add(
                        Math.cos(p.phase()) * distance,
                        height * (0.2 + 0.7 * p.v()),
                        Math.sin(p.phase()) * distance);
                float dominance = Math.max(0.0F, 1.0F - age / 300.0F)
                        * (0.7F + 0.3F * p.v());
                float opacity = Math.min(1.0F, age / 4.0F) * (1.0F - age / 310.0F) * 0.85F;
                tint(position, Math.max(0.5F, radius * (0.07F + 0.07F * p.size()) * grow),
                        dominance, 0.6F, opacity, p.variant() + 32);
            }
        }

        for (NuclearBlastEffect.Debris p : e.debris) {
            if (!p.landed && p.life < 100) {
                Vec3 position = p.previous.lerp(p.position, pt);
                PUFFS.add(new Puff(position, Math.max(0.1F, p.size * 0.38F),
                        1.0F, 0.36F, 0.05F, (1.0F - p.life / 100.0F) * 0.8F, 17));
            }
        }
    }

    /**
     * The cap shape is recomputed with the same formulas used in cloud and hydrogenCloud. Besides
     * the late fade, fade also ramps in between ages 10 and 45.
     */
    private static void smokeRings(NuclearBlastEffect e, Vec3 cam, float pt, int lod) {
        float age = e.age + pt;
        float radius = e.radius;
        float attack = (float) (1.0 - Math.exp(-age / (e.hydrogen ? 92.0F : 85.0F)));
        float height = radius * (e.hydrogen
                ? 0.045F + 1.85F * attack + Math.min(age, 800.0F) * 0.00035F
                : 0.035F + 1.48F * attack + Math.min(age, 800.0F) * 0.00032F);
        float upperRadial = radius * (e.hydrogen ? 0.035F + 0.86F * attack : 0.025F + 0.59F * attack);
        float drift = Math.max(0.0F, age - (e.hydrogen ? 160.0F : 140.0F))
                * radius * (e.hydrogen ? 0.00012F : 0.00014F);
        float fade = Mth.clamp((1600.0F - age) / 380.0F, 0.0F, 1.0F)
                * Mth.clamp((age - 10.0F) / 35.0F, 0.0F, 1.0F);
        float heat = (float) Math.exp(-age / (e.hydrogen ? 180.0F : 105.0F));
        // The low 10 bits of the seed times 2π/1024 give each blast a fixed phase in [0, 2π).
        float phase = (e.seed & 1023L) * 0.0061359F;
        // Ring quality is one less than lod, raised to at least 3 when the camera is beyond five
        // radii.
        int quality = lod - 1;
        if (cam.distanceTo(e.center) > radius * 5.0F) {
            quality = Math.max(3, quality);
        }

        // The main ring sits 0.42 cap radii below the cap centre and follows the cap's drift.
        RINGS.add(new NuclearSmokeRing(e.center.add(drift, height - upperRadial * 0.42, 0.0),
                upperRadial * 0.9F, upperRadial * 0.3F, upperRadial * 0.23F,
                age * 0.018F, fade * 0.95F, e.hydrogen ? 0.76F : 0.34F,
                heat * 0.34F, phase, quality));

        float stageLife = e.hydrogen ? 520.0F : 420.0F;
        if (age < stageLife) {
            // The ground-level ring spreads as the square root of age and then stops growing. For
            // a non-hydrogen blast, age 70 gives one radius and growth stops at age 168 (√2.4
            // radii). Its alpha falls linearly to zero at stageLife.
            float stageEnergy = radius * (float) Math.sqrt(
                    Math.min(e.hydrogen ? 2.8 : 2.4, age / (e.hydrogen ? 80.0F : 70.0F)));
            float stageFade = Mth.clamp(age / 10.0F, 0.0F, 1.0F)
                    * (1.0F - age / stageLife);
            RINGS.add(new NuclearSmokeRing(e.center.add(0.0, radius * 0.025, 0.0),
                    Math.max(0.1F, stageEnergy * 0.77F),
                    Math.max(0.02F, stageEnergy * 0.24F),
                    Math.max(0.02F, radius * 0.095F * attack), age * 0.014F,
                    stageFade * 0.72F, e.hydrogen ? 0.46F : 0.32F,
                    heat * (e.hydrogen ? 0.18F : 0.06F), phase + 4.2F, Math.max(1, quality)));
        }

        if (!e.hydrogen) {
            return;
        }
        // Only hydrogen blasts get downdraft sheets. They ramp in between ages 18 and 58 and fade
        // out between 800 and 1050; near-zero values skip both sheets.
        float downdraft = fade * Mth.clamp((age - 18.0F) / 40.0F, 0.0F, 1.0F)
                * Mth.clamp((1050.0F - age) / 250.0F, 0.0F, 1.0F);
        if (downdraft <= 0.002F) {
            return;
        }
        // Two wide, thin sheets sit at 0.74 and 1.27 of the cap height and spin in opposite
        // directions because the sign of age is flipped.
        for (int sheet = 0; sheet < 2; sheet++) {
            RINGS.add(new NuclearSmokeRing(
                    e.center.add(drift, height * (sheet == 0 ? 0.74 : 1.27), 0.0),
                    upperRadial * (sheet == 0 ? 1.38F : 1.58F),
                    upperRadial * (sheet == 0 ? 0.12F : 0.14F),
                    upperRadial * 0.07F, age * 0.012F * (sheet == 0 ? 1.0F : -1.0F),
                    downdraft * (sheet == 0 ? 0.7F : 0.76F), 0.88F,
                    heat * 0.08F, phase + sheet * 2.1F, quality));
        }
    }

    /**
     * Each ring is drawn on its own after its uniforms are set. The centre is made camera-relative
     * to match the pushed model-view matrix. The detail value maps 0, 1 and 2 to 10, 8 and 6
     * samples, and anything else to 4.
     */
    private static void renderSmokeRings(Vec3 cam, boolean halfPass) {
        ShaderInstance shader = NuclearBlastShaders.smokeRing;
        RenderSystem.setShader(() -> shader);
        for (NuclearSmokeRing ring : RINGS) {
            if (ring.alpha <= 0.002F) {
                continue;
            }
            Vec3 origin = ring.center.subtract(cam);
            shader.getUniform("RingCenter").set((float) origin.x, (float) origin.y, (float) origin.z);
            shader.getUniform("RingShape").set(ring.major, ring.horizontal, ring.vertical, ring.age);
            shader.getUniform("RingTint").set(ring.grey, ring.heat, ring.alpha, ring.phase);
            shader.getUniform("SampleCount").set(
                    ring.detail == 0 ? 10 : ring.detail == 1 ? 8 : ring.detail == 2 ? 6 : 4);
            shader.getUniform("HalfPass").set(halfPass ? 1 : 0);
            ring.draw(shader);
        }
    }

    /**
     * Blends from near-white toward flame colour by the clamped flame weight, and shifts the
     * variant by 32. With f = 0 and white = 0.8 the colour is (0.8, 0.788, 0.772); with f = 1 it
     * is (1, 0.95, 0.55).
     */
    private static void hydrogenTint(Vec3 position, float size, float flame, float white,
                                     float alpha, int variant) {
        float f = Mth.clamp(flame, 0.0F, 1.0F);
        PUFFS.add(new Puff(position, size,
                Mth.lerp(f, white, 1.0F),
                Mth.lerp(f, white * 0.985F, 0.73F + 0.22F * f),
                Mth.lerp(f, white * 0.965F, 0.25F + 0.3F * f),
                alpha, variant + 32));
    }

    /**
     * Same blend with a redder flame: f = 1 gives (1, 0.78, 0.245), and f = 0 gives white with the
     * blue reduced by 7 percent.
     */
    private static void tint(Vec3 position, float size, float flame, float white,
                             float alpha, int variant) {
        float f = Mth.clamp(flame, 0.0F, 1.0F);
        PUFFS.add(new Puff(position, size,
                Mth.lerp(f, white, 1.0F),
                Mth.lerp(f, white * 0.97F, 0.42F + 0.36F * f),
                Mth.lerp(f, white * 0.93F, 0.045F + 0.2F * f),
                alpha, variant));
    }

    /**
     * Corners run (-,-), (+,-), (+,+), (-,+) in camera right/up units. u picks the variant's left
     * or right column, and v is 1 on the bottom edge and 0 on the top.
     */
    private static void billboard(BufferBuilder buffer, Puff puff, Vec3 camera,
                                  Vector3f right, Vector3f up) {
        Vec3 relative = puff.position.subtract(camera);
        for (int i = 0; i < 4; i++) {
            float x = (i == 0 || i == 3) ? -puff.size : puff.size;
            float y = (i < 2) ? -puff.size : puff.size;
            buffer.addVertex(
                            (float) relative.x + right.x * x + up.x * y,
                            (float) relative.y + right.y * x + up.y * y,
                            (float) relative.z + right.z * x + up.z * y)
                    .setUv(puff.variant * 2 + ((i == 0 || i == 3) ? 0 : 1),
                            i < 2 ? 1.0F : 0.0F)
                    .setColor(puff.red, puff.green, puff.blue, puff.alpha);
        }
    }

    /**
     * Every debris piece, landed or not, becomes a small cube. It is translated to its
     * interpolated camera-relative position, tumbled in proportion to life and spin, and stretched
     * unevenly on its three axes.
     */
    private static void debris(BufferBuilder buffer, NuclearBlastEffect effect, Vec3 camera,
                               float pt) {
        for (NuclearBlastEffect.Debris p : effect.debris) {
            Vec3 p0 = p.previous.lerp(p.position, pt).subtract(camera);
            float lifeTick = p.life + pt;
            Matrix4f rotation = new Matrix4f()
                    .translation((float) p0.x, (float) p0.y, (float) p0.z)
                    .rotateXYZ(lifeTick * p.spin * 0.027F,
                            lifeTick * p.spin * 0.038F, lifeTick * 0.017F)
                    .scale(p.size, p.size * 0.73F, p.size * 0.84F);
            for (int f = 0; f < FACES.length; f++) {
                // Each face gets a slightly different grey, from 0.085 to 0.205, with a warm tint,
                // so the faces stay distinguishable without lighting.
                float shade = 0.085F + f * 0.024F;
                for (int index : FACES[f]) {
                    float x = (index & 1) == 0 ? -0.5F : 0.5F;
                    float y = (index & 2) == 0 ? -0.5F : 0.5F;
                    float z = (index & 4) == 0 ? -0.5F : 0.5F;
                    buffer.addVertex(rotation, x, y, z)
                            .setColor(shade * 1.12F, shade, shade * 0.83F, 1.0F);
                }
            }
        }
    }

    /**
     * A flat ring 0.6 blocks above the centre that grows linearly, reaching one radius at age 55
     * and 1.82 radii at age 100, when it stops. 128 segments of π/64 each close the full circle.
     * The inner edge has zero alpha and the outer edge full alpha, so each quad fades inward.
     */
    private static void shockwave(BufferBuilder buffer, NuclearBlastEffect effect, Vec3 camera,
                                  float pt) {
        float age = effect.age + pt;
        if (age > 100.0F) {
            return;
        }
        float inner = effect.radius * age / 55.0F;
        float thickness = Math.max(0.25F, effect.radius * 0.018F);
        float alpha = (1.0F - age / 100.0F) * 0.32F;
        Vec3 c = effect.center.subtract(camera).add(0.0, 0.6, 0.0);
        for (int i = 0; i < 128; i++) {
            double a0 = Math.PI * i / 64.0;
            double a1 = Math.PI * (i + 1) / 64.0;
            for (int p = 0; p < 4; p++) {
                double angle = p == 0 || p == 3 ? a0 : a1;
                double radius = p < 2 ? inner : inner + thickness;
                float a = p < 2 ? 0.0F : alpha;
                buffer.addVertex((float) (c.x + Math.cos(angle) * radius),
                                (float) c.y, (float) (c.z + Math.sin(angle) * radius))
                        .setColor(0.95F, 0.8F, 0.55F, a);
            }
        }
    }
}
