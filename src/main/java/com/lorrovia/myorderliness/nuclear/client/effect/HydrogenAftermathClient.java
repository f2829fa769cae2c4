/*
 * Tracks hydrogen-bomb aftermath zones sent by the server and turns them into client fog and
 * falling ash. receive validates each packet and stores a Zone keyed by its seed. The client tick
 * ages zones and drops expired ones, and intensity folds all zones into one strength for a
 * position. The fog colour, fog distance and ash rendering handlers all read that strength at the
 * camera. The zone map and the remembered level are shared static state, cleared whenever the
 * client's level changes.
 */
package com.lorrovia.myorderliness.nuclear.client.effect;

import com.lorrovia.myorderliness.nuclear.network.ClientboundHydrogenAftermathPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4fStack;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class HydrogenAftermathClient {
    /**
     * Client copy of one zone. age is the only mutable field: it counts ticks and starts from the
     * age the server reported.
     */
    private static final class Zone {
        final Vec3 center;
        final float radius;
        final int duration;
        long age;

        Zone(ClientboundHydrogenAftermathPacket packet) {
            center = packet.center();
            radius = packet.radius();
            duration = packet.duration();
            age = packet.age();
        }

        /**
         * A duration of zero means the zone never expires.
         */
        boolean expired() {
            return duration > 0 && age >= duration;
        }
    }

    /**
     * Keyed by packet seed; insertion order lets the oldest zone be evicted first once 64 are
     * held.
     */
    private static final Map<Long, Zone> ZONES = new LinkedHashMap<>();
    /**
     * The level the zones belong to; comparing it with mc.level detects a world change or a
     * disconnect.
     */
    private static ClientLevel world;

    /**
     * Clears every zone when the level differs from the remembered one, including when it becomes
     * null, so zones never carry over into another world.
     */
    private static void reset(Minecraft mc) {
        if (world != mc.level) {
            world = mc.level;
            ZONES.clear();
        }
    }

    public static void receive(ClientboundHydrogenAftermathPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        reset(mc);
        // Packets are dropped without touching stored zones if there is no level, the radius is
        // outside 1 to 2432 or not finite, age or duration is negative, or any coordinate is not
        // finite.
        if (mc.level == null
                || !Float.isFinite(packet.radius())
                || packet.radius() < 1
                || packet.radius() > 2432
                || packet.age() < 0
                || packet.duration() < 0
                || !Double.isFinite(packet.center().x)
                || !Double.isFinite(packet.center().y)
                || !Double.isFinite(packet.center().z)) {
            return;
        }
        // A packet that is already expired acts as a removal of the zone with the same seed.
        if (packet.duration() > 0 && packet.age() >= packet.duration()) {
            ZONES.remove(packet.seed());
            return;
        }
        // At 64 zones a new seed evicts the first key in insertion order. A packet for an existing
        // seed replaces its value and keeps its place in that order.
        if (ZONES.size() >= 64 && !ZONES.containsKey(packet.seed())) {
            ZONES.remove(ZONES.keySet().iterator().next());
        }
        ZONES.put(packet.seed(), new Zone(packet));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        reset(mc);
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        // Ageing stops while the game is paused, so onsets and fades freeze with it.
        ZONES.values().forEach(z -> z.age++);
        ZONES.values().removeIf(Zone::expired);
    }

    public static float intensity(Vec3 position) {
        // Returns 0 while the stored zones belong to a previous level and tick or receive has not
        // yet reset them.
        if (Minecraft.getInstance().level != world) {
            return 0;
        }
        float strongest = 0;
        for (Zone z : ZONES.values()) {
            double distance = position.subtract(z.center).horizontalDistance();
            // border ramps from 0 at the rim to 1 across a band of min(32, 15% of radius) blocks,
            // measured horizontally only. For example, radius 100 gives a 15-block band, so at
            // distance 90 border is 10/15 ≈ 0.67.
            float border = Mth.clamp((float) ((z.radius - distance) / Math.min(32D, z.radius * .15D)), 0, 1);
            // Zones fade in over their first 100 ticks; for example, age 50 gives 0.5.
            float onset = Mth.clamp(z.age / 100F, 0, 1);
            // Zones with a finite duration fade out over their last 200 ticks; for example, age
            // 900 of duration 1000 gives (1000 − 900)/200 = 0.5.
            float fade = z.duration == 0 ? 1 : Mth.clamp((z.duration - z.age) / 200F, 0, 1);
            // Overlapping zones take the strongest value rather than adding, so the result stays
            // within 0 to 1.
            strongest = Math.max(strongest, border * onset * fade);
        }
        return strongest;
    }

    public static float cameraIntensity() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : intensity(mc.gameRenderer.getMainCamera().getPosition());
    }

    public static int zoneCount() {
        return ZONES.size();
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        // Skipped while the camera is inside a fluid, leaving water and lava fog colours alone.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        // Scaling by 0.92 leaves a trace of the normal fog colour even at full strength while
        // pulling toward a dark grey.
        float density = intensity(event.getCamera().getPosition()) * .92F;
        event.setRed(Mth.lerp(density, event.getRed(), .105F));
        event.setGreen(Mth.lerp(density, event.getGreen(), .100F));
        event.setBlue(Mth.lerp(density, event.getBlue(), .095F));
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        if (event.getType() != FogType.NONE) {
            return;
        }
        float density = intensity(event.getCamera().getPosition());
        // Below this small threshold the vanilla fog is left untouched and the event is not
        // cancelled.
        if (density < .001D) {
            return;
        }
        event.setNearPlaneDistance(Mth.lerp(density, event.getNearPlaneDistance(), 0F));
        // The far plane moves toward 110 blocks but never beyond its current distance. Cancelling
        // the event is what makes the changed distances apply.
        event.setFarPlaneDistance(Mth.lerp(density, event.getFarPlaneDistance(), Math.min(event.getFarPlaneDistance(), 110F)));
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        float density = intensity(camera);
        if (density < .01D) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Fractional game time keeps the ash motion smooth between ticks.
        double time = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The particle setting thins the ash: minimal draws every 4th and decreased every 2nd of
        // the 225 candidates (5×3×5 cells, three per cell).
        int stride = mc.options.particles().get() == ParticleStatus.MINIMAL ? 4
                : mc.options.particles().get() == ParticleStatus.DECREASED ? 2 : 1;
        // The previous shader and model-view matrix are captured so the finally block can restore
        // them even if building the mesh fails.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        ShaderInstance shader = RenderSystem.getShader();
        // The event's model-view matrix is camera-relative, which is why the vertices below
        // subtract the camera position.
        view.pushMatrix().set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Camera-aligned right and up axes make each quad a billboard that faces the viewer.
            Vector3f right = new Vector3f(1, 0, 0).rotate(event.getCamera().rotation());
            Vector3f up = new Vector3f(0, 1, 0).rotate(event.getCamera().rotation());
            // Space is split into 12-block cells around the camera, so particles keep fixed world
            // positions as the camera moves.
            int bx = (int) Math.floor(camera.x / 12), by = (int) Math.floor(camera.y / 12), bz = (int) Math.floor(camera.z / 12);
            int index = 0;
            for (int x = -2; x <= 2; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -2; z <= 2; z++) {
                        for (int i = 0; i < 3; i++) {
                            if (index++ % stride != 0) {
                                continue;
                            }
                            // Hashing the cell coordinates and slot index gives each particle
                            // stable pseudo-random jitter, so the same cell yields the same
                            // particles every frame.
                            long hash = ((bx + x) * 341873128712L) ^ ((by + y) * 132897987541L)
                                    ^ ((bz + z) * 42317861L) ^ (i * 73428767L);
                            hash = (hash ^ (hash >>> 30)) * -4658895280553007687L;
                            hash = (hash ^ (hash >>> 27)) * -7723592293110705685L;
                            double jitterX = ((hash >>> 12) & 0xFFFF) / 65536D;
                            double jitterZ = ((hash >>> 28) & 0xFFFF) / 65536D;
                            double jitterY = ((hash >>> 44) & 0xFFFF) / 65536D;
                            double px = (bx + x) * 12D + jitterX * 12D + Math.sin(time * .006D + jitterZ * 10D) * 2D;
                            // The ash falls 0.035 blocks per tick and wraps within its cell.
                            // Adding 12 and taking the remainder again keeps Java's negative
                            // remainder in 0 to 12; for example, −3 becomes (−3 + 12) % 12 = 9.
                            double py = (by + y) * 12D + (((jitterY * 12D - time * .035D) % 12D) + 12D) % 12D;
                            double pz = (bz + z) * 12D + jitterZ * 12D + Math.cos(time * .004D + jitterX * 10D) * 2D;
                            float size = (float) (.025D + .090D * jitterY);
                            // Opacity is scaled by zone strength and falls linearly to zero at 33
                            // blocks from the camera.
                            float alpha = density * (float) Math.max(0, 1D - camera.distanceTo(new Vec3(px, py, pz)) / 33D) * .8F;
                            float grey = (float) (.45D + .35D * jitterZ);
                            for (int j = 0; j < 4; j++) {
                                // Corners go (−1,−1), (1,−1), (1,1), (−1,1) in order, and each
                                // quad is 0.45 times as tall as it is wide.
                                float sx = (j == 0 || j == 3 ? -1 : 1) * size;
                                float sy = (j < 2 ? -1 : 1) * size * .45F;
                                b.addVertex((float) (px - camera.x) + right.x * sx + up.x * sy,
                                        (float) (py - camera.y) + right.y * sx + up.y * sy,
                                        (float) (pz - camera.z) + right.z * sx + up.z * sy)
                                        .setColor(grey, grey * .98F, grey * .94F, alpha);
                            }
                        }
                    }
                }
            }
            MeshData mesh = b.build();
            // build returns null when no vertex was added, so nothing is drawn.
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> shader);
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
