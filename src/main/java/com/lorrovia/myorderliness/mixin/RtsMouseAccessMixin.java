package com.lorrovia.myorderliness.mixin;

import com.lorrovia.myorderliness.rts.client.RtsMouseAccess;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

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

    /** Drops motion buffered so far, so it cannot turn the camera once the mouse is grabbed again. */
    @Override
    public void myorderliness$clearRtsMotion() {
        accumulatedDX = 0.0D;
        accumulatedDY = 0.0D;
    }
}
