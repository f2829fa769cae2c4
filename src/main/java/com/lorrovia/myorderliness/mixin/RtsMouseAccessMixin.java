package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.rts.client.RtsClient;
import com.lorrovia.myorderliness.rts.client.RtsMouseAccess;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(MouseHandler.class)
public abstract class RtsMouseAccessMixin implements RtsMouseAccess {

    @Shadow
    private boolean mouseGrabbed;

    @Shadow
    private double xpos;

    @Shadow
    private double ypos;

    @Shadow
    private double accumulatedDX;

    @Shadow
    private double accumulatedDY;

    /**
     * Grabs the cursor as vanilla grabMouse does (hidden, held in place), but without closing the
     * open screen: RtsScreen stays up while the mouse turns the RTS camera.
     */
    @Override
    public void myorderliness$captureRtsMouse() {
        if (mouseGrabbed) return;
        mouseGrabbed = true;
        InputConstants.grabOrReleaseMouse(Minecraft.getInstance().getWindow().getWindow(),
                GLFW.GLFW_CURSOR_DISABLED, xpos, ypos);
    }

    /** While the RTS view is active, the mouse's turn goes to the RTS camera and the frozen body stays as it is. */
    @Redirect(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void myorderliness$turnRtsCamera(LocalPlayer player, double yaw, double pitch) {
        if (RtsClient.active()) RtsClient.turnCamera(yaw, pitch);
        else player.turn(yaw, pitch);
    }

    /** Drops motion buffered so far, so it cannot turn the camera once the mouse is grabbed again. */
    @Override
    public void myorderliness$clearRtsMotion() {
        accumulatedDX = 0.0D;
        accumulatedDY = 0.0D;
    }
}
