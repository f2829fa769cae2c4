/*
 * Registers the smoke, smoke-ring and cloud-clearing shaders, and once per frame fills the
 * cloud-clearing shader's uniforms with up to four clear circles taken from active blast effects.
 * The shader fields are set by registration callbacks and read elsewhere in the package.
 * prepareCloudClearing recomputes clearsClouds every frame, so cloudShader hands out the
 * cloud-clearing shader only when that frame's pass wrote at least one circle, and returns null
 * otherwise.
 */
package com.lorrovia.myorderliness.nuclear.client.effect;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side shader registration and cloud-clearing uniforms. */
@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class NuclearBlastShaders {
    /**
     * Assigned by the callbacks in register; these stay null until shader registration has run.
     */
    static ShaderInstance smoke;
    static ShaderInstance smokeRing;


    /**
     * Set by register; while it is null, prepareCloudClearing does nothing and cloudShader returns
     * null.
     */
    private static ShaderInstance clearedClouds;
    private static boolean clearsClouds;

    /**
     * Returns null before the first qualifying frame, or when no effect reached cloud height in
     * the latest AFTER_SKY pass.
     */
    public static ShaderInstance cloudShader() {
        return clearsClouds ? clearedClouds : null;
    }

    /** Called from the mod-bus subscriber NuclearClientEvents. */
    public static void register(RegisterShadersEvent event) throws IOException {
        // Closing the shared smoke-ring vertex buffer on every registration makes the next ring
        // draw rebuild it.
        NuclearSmokeRing.clearBuffers();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("myorderliness", "nuclear_smoke"), DefaultVertexFormat.POSITION_TEX_COLOR),
                shader -> smoke = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("myorderliness", "nuclear_smoke_ring"), DefaultVertexFormat.POSITION_TEX_COLOR), shader -> smokeRing = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("myorderliness", "nuclear_cloud_clearing"), DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL),
                shader -> clearedClouds = shader);
    }

    @SubscribeEvent
    public static void prepareCloudClearing(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || clearedClouds == null)
            return;
        // Cleared before the level check, so a frame without a level or without any qualifying
        // effect leaves cloudShader returning null.
        clearsClouds = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        float altitude = mc.level.effects().getCloudHeight();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The matrix is copied first because JOML's invert overwrites its receiver, which would
        // otherwise corrupt the event's model-view matrix.
        clearedClouds.getUniform("ViewToWorld").set(new Matrix4f(event.getModelViewMatrix()).invert());
        int index = 0;
        for (NuclearBlastEffect effect : NuclearBlastClient.EFFECTS) {
            // The shader exposes only the slots Clear0 to Clear3. Skipped effects do not use up a
            // slot.
            if (index >= 4)
                break;
            float t = effect.age + partial;
            // Rise as a multiple of radius: at t=0 it is 0.035. At t=85 it is 0.035 + 1.48×0.632 +
            // 0.027 ≈ 1.0. It approaches 0.035 + 1.48 + 0.256 ≈ 1.77, because t is capped at 800.
            float rise = effect.radius * (0.035F + 1.48F * (float) (1.0 - Math.exp(-t / 85.0F))
                    + Math.min(t, 800.0F) * 0.00032F);
            // Skips a blast whose top (centre plus rise plus 0.35 radius) is still below the cloud
            // layer.
            if (effect.center.y + rise + effect.radius * 0.35 < altitude)
                continue;
            Vec3 relative = effect.center.subtract(camera);
            // Stays 1 until t=1220, then falls linearly to 0 at t=1600.
            float fading = Mth.clamp((1600.0F - t) / 380.0F, 0.0F, 1.0F);
            // Each slot holds camera-relative x and z plus a clearing radius. For example, a fresh
            // blast of radius 20 clears a radius of 104.
            clearedClouds.getUniform("Clear" + index++)
                    .set((float) relative.x, (float) relative.z,
                            effect.radius * 5.2F * fading,
                            0.0F);
            clearsClouds = true;
        }
        // Unused slots are zeroed so circles written in an earlier frame do not linger.
        for (; index < 4; index++)
            clearedClouds.getUniform("Clear" + index).set(0.0F, 0.0F, 0.0F, 0.0F);
    }
}
