/*
 * Rendering helpers: a single shared vertex buffer handed out by begin, a texture passthrough, a
 * view matrix built from two camera angles, and a wrapper that reduces a box to its horizontal
 * centre and bottom edge before calling InventoryScreen.m_274545_.
 */
package com.lorrovia.myorderliness.compat.forge;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

public final class PortRender {
    /**
     * Every caller of begin gets this same instance, so one use has to be finished before the next
     * begin.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(262_144);

    private PortRender() {
    }

    public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        // All calls reuse one buffer with a 262,144-byte (256 KiB) starting capacity.
        BUFFER.m_166779_(mode, format);
        return BUFFER;
    }

    public static ResourceLocation standalone(ResourceLocation texture) {
        return texture;
    }

    /**
     * Rotates about X by m_90589_ and about Y by m_90590_ plus 180, each turned from degrees into
     * radians; for example 90 + 180 = 270 degrees becomes about 4.712 radians.
     */
    public static Matrix4f cameraView(Camera camera) {
        return new Matrix4f()
                .rotationX(camera.m_90589_() * (float) Math.PI / 180.0F)
                .rotateY((camera.m_90590_() + 180.0F) * (float) Math.PI / 180.0F);
    }

    public static void inventoryEntity(
            GuiGraphics graphics,
            int x1,
            int y1,
            int x2,
            int y2,
            int scale,
            float z,
            float mouseX,
            float mouseY,
            LivingEntity entity
    ) {
        // Integer division: x1 = 10 and x2 = 25 give 17, while centerY keeps the half as a float,
        // so y1 = 10 and y2 = 25 give 17.5.
        var centerX = (x1 + x2) / 2;
        var centerY = (y1 + y2) / 2.0F;
        // The entity is placed at the horizontal centre and y2, and the next two values are the
        // centre minus the mouse position, so a mouse left of centre gives a positive value.
        InventoryScreen.m_274545_(
                graphics,
                centerX,
                y2,
                scale,
                centerX - mouseX,
                centerY - mouseY,
                entity
        );
    }
}
