// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /**
     * The level's frame as the events see it: camera set-up and its angles, the fog colour and planes (applied to the
     * render state), then every level render stage with the entities after the cut-out blocks, the first-person items, the
     * HUD events and the open screen; nothing reaches a GPU.
     */
    public void render(net.minecraft.client.DeltaTracker delta, boolean renderLevel) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!renderLevel || mc.level == null || mc.getCameraEntity() == null) return;
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        float partial = delta.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(mc.level, mc.getCameraEntity(), false, false, partial);
        var angles = bus.post(new net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles(mainCamera, partial,
                mc.getCameraEntity().getViewYRot(partial), mc.getCameraEntity().getViewXRot(partial), 0.0F));
        mainCamera.setAngles(angles.getYaw(), angles.getPitch(), angles.getRoll());
        net.minecraft.world.phys.Vec3 sky = mc.level.getSkyColor(mainCamera.getPosition(), partial);
        var colour = bus.post(new net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor(mainCamera, partial, (float) sky.x, (float) sky.y, (float) sky.z));
        com.mojang.blaze3d.systems.RenderSystem.setShaderFogColor(colour.getRed(), colour.getGreen(), colour.getBlue());
        float far = 12 * 16.0F;
        var fog = bus.post(new net.neoforged.neoforge.client.event.ViewportEvent.RenderFog(mainCamera, partial, mainCamera.getFluidInCamera(), far * 0.9F, far));
        com.mojang.blaze3d.systems.RenderSystem.setShaderFogStart(fog.isCanceled() ? fog.getNearPlaneDistance() : far * 0.9F);
        com.mojang.blaze3d.systems.RenderSystem.setShaderFogEnd(fog.isCanceled() ? fog.getFarPlaneDistance() : far);
        org.joml.Matrix4f view = new org.joml.Matrix4f().rotation(new org.joml.Quaternionf(mainCamera.rotation()).conjugate());
        org.joml.Matrix4f projection = new org.joml.Matrix4f().perspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, far * 4.0F);
        var frustum = new net.minecraft.client.renderer.culling.Frustum(view, projection);
        frustum.prepare(mainCamera.getPosition().x, mainCamera.getPosition().y, mainCamera.getPosition().z);
        for (var stage : net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.values()) {
            bus.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(stage, view, projection, delta, mainCamera, frustum));
            // The entities are drawn after the cut-out blocks, before the AFTER_ENTITIES stage.
            if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) renderEntities(mc, frustum, view, partial);
        }
        if (mc.player != null && mc.getCameraEntity() == mc.player && mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON)
            mc.getEntityRenderDispatcher().getItemInHandRenderer().renderHandsWithItems(partial, new com.mojang.blaze3d.vertex.PoseStack(),
                    mc.renderBuffers().bufferSource(), mc.player, LightTexture.FULL_BRIGHT);
        // The HUD (its events around the vanilla layers, which draw nothing here), then the open screen.
        var graphics = new net.minecraft.client.gui.GuiGraphics();
        if (!bus.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Pre(graphics, delta)).isCanceled())
            bus.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(graphics, delta));
        if (mc.screen != null) mc.screen.render(graphics, 0, 0, partial);
    }

    /** The level renderer's entity pass: each entity in the view frustum (not the first-person camera entity), camera-relative. */
    private void renderEntities(net.minecraft.client.Minecraft mc, net.minecraft.client.renderer.culling.Frustum frustum, org.joml.Matrix4f view, float partial) {
        net.minecraft.world.phys.Vec3 cam = mainCamera.getPosition();
        var dispatcher = mc.getEntityRenderDispatcher();
        var buffers = mc.renderBuffers().bufferSource();
        var modelView = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        modelView.pushMatrix().mul(view);
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        try {
            for (net.minecraft.world.entity.Entity entity : mc.level.entitiesForRendering()) {
                if (entity == mc.getCameraEntity() && mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON) continue;
                if (!dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
                dispatcher.render(entity, net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX()) - cam.x,
                        net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY()) - cam.y, net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ()) - cam.z,
                        net.minecraft.util.Mth.lerp(partial, entity.yRotO, entity.getYRot()), partial, new com.mojang.blaze3d.vertex.PoseStack(), buffers, LightTexture.FULL_BRIGHT);
            }
            buffers.endBatch();
        } finally {
            modelView.popMatrix();
            com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        }
    }

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getRendertypeCloudsShader() {
        return null;
    }
}
