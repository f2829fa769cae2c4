/*
 * Keeps the list of active nuclear blast effects on the client and drives their sound, screen
 * shake, white flash and camera jitter. receive validates each blast packet and adds a
 * NuclearBlastEffect. The client tick advances every effect, fires its sound and shake once its
 * soundArrival age is reached, and drops finished ones. The frame handler draws a full-screen
 * white quad from the combined flash of all effects, and the camera handler adds
 * ScreenShakeHandler's offset to the view angles. The list and the remembered level are shared
 * static state, cleared together with the shake when the level changes.
 */
package com.lorrovia.myorderliness.nuclear.client.effect;

import com.lorrovia.myorderliness.nuclear.network.ClientboundNuclearBlastPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class NuclearBlastClient {
    /**
     * Package-visible; holds at most 4 effects, oldest first.
     */
    static final List<NuclearBlastEffect> EFFECTS = new ArrayList<>();
    private static ClientLevel world;

    public static void receive(ClientboundNuclearBlastPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Rejects packets if there is no level, the age is outside 0 to 1599, any coordinate is
        // not finite, or the radius is below 1 or above 1408 for hydrogen and 512 otherwise.
        if (mc.level == null
                || packet.age() < 0
                || packet.age() >= 1600
                || !Float.isFinite(packet.radius())
                || packet.radius() < 1
                || packet.radius() > (packet.hydrogen() ? 1408F : 512F)
                || !Double.isFinite(packet.center().x)
                || !Double.isFinite(packet.center().y)
                || !Double.isFinite(packet.center().z)) {
            return;
        }
        resetWorld(mc);
        // A repeated seed is ignored, so a resent packet never starts a second copy of the same
        // blast.
        if (EFFECTS.stream().anyMatch(effect -> effect.seed == packet.seed())) {
            return;
        }
        // With four effects held, the oldest is dropped before the new one is added.
        if (EFFECTS.size() >= 4) {
            EFFECTS.removeFirst();
        }
        EFFECTS.add(new NuclearBlastEffect(packet, mc));
    }

    private static void resetWorld(Minecraft mc) {
        if (world != mc.level) {
            world = mc.level;
            EFFECTS.clear();
            ScreenShakeHandler.reset();
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        resetWorld(mc);
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        ScreenShakeHandler.clientTick();
        for (NuclearBlastEffect effect : EFFECTS) {
            effect.tick(mc);
            // The sounded flag makes the sound and shake fire only once per effect.
            if (!effect.sounded && effect.age >= effect.soundArrival) {
                effect.sounded = true;
                double distance = mc.player.getEyePosition().distanceTo(effect.center);
                // Volume falls linearly with distance and reaches its 0.03 floor at eight radii;
                // for example, radius 100 at 400 blocks gives 1 − 400/800 = 0.5.
                float strength = (float) Math.max(.03D, 1D - distance / (effect.radius * 8F));
                Vec3 p = mc.player.position();
                mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.BLOCKS, 2.8F * strength, .55F, false);
                mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.BLOCKS, 3.5F * strength, .65F, false);
                // The shake amplitude is 4.5 at the centre and falls linearly to 0 at three radii.
                ScreenShakeHandler.startShake(65, (float) (Math.max(0D, 1D - distance / (effect.radius * 3F)) * 4.5D));
            }
        }
        // Finished effects are removed after the loop rather than during it.
        EFFECTS.removeIf(NuclearBlastEffect::finished);
    }

    /**
     * Flashes combine as 1 minus the product of their complements, so overlaps brighten without
     * simply adding; for example, two flashes of 0.5 give 1 − 0.25 = 0.75.
     */
    public static float flashAlpha(float partial) {
        float remaining = 1F;
        for (NuclearBlastEffect effect : EFFECTS) {
            remaining *= 1F - effect.flashAlpha(partial);
        }
        return 1F - remaining;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot alter the list and later ticks do not change
     * what they hold.
     */
    public static List<NuclearBlastEffect> activeEffects() {
        return List.copyOf(EFFECTS);
    }

    @SubscribeEvent
    public static void overlay(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float alpha = flashAlpha(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // A nearly invisible flash skips all render state changes.
        if (alpha < .004D) {
            return;
        }
        Matrix4fStack view = RenderSystem.getModelViewStack();
        ShaderInstance shader = RenderSystem.getShader();
        float[] color = RenderSystem.getShaderColor().clone();
        view.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.backupProjectionMatrix();
        try {
            // The identity projection and model-view make the −1 to 1 quad cover the whole screen
            // in clip space.
            RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Depth testing is off so the flash draws over everything already rendered.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BufferBuilder out = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            out.addVertex(-1, -1, 0).setColor(1F, 1F, 1F, alpha);
            out.addVertex(1, -1, 0).setColor(1F, 1F, 1F, alpha);
            out.addVertex(1, 1, 0).setColor(1F, 1F, 1F, alpha);
            out.addVertex(-1, 1, 0).setColor(1F, 1F, 1F, alpha);
            BufferUploader.drawWithShader(out.buildOrThrow());
        } finally {
            // Restores the depth mask, depth test, blend, shader, shader colour, projection and
            // model-view so the flash leaves no render state behind.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.restoreProjectionMatrix();
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // The yaw offset also rolls the camera by a quarter of its size.
        float[] offset = ScreenShakeHandler.computeShakeOffset((float) event.getPartialTick());
        event.setYaw(event.getYaw() + offset[0]);
        event.setPitch(event.getPitch() + offset[1]);
        event.setRoll(event.getRoll() + offset[0] * .25F);
    }
}
