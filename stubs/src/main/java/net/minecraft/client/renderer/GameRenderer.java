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
     * render state), then every level render stage; nothing is drawn.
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
        for (var stage : net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.values())
            bus.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(stage, view, projection, delta, mainCamera, null));
    }

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getRendertypeCloudsShader() {
        return null;
    }
}
