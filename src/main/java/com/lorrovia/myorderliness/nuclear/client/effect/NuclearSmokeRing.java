/*
 * Holds one smoke ring's placement and appearance parameters, and draws a shared unit cube with
 * whatever shader the caller supplies. All instances share one static vertex buffer. The first
 * draw builds it, later draws reuse it, and clearBuffers closes it so the next draw rebuilds it.
 */
package com.lorrovia.myorderliness.nuclear.client.effect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

final class NuclearSmokeRing {
    /**
     * Six quads, each listing four corner indices. In a corner index, bit 0 selects x, bit 1
     * selects y and bit 2 selects z.
     */
    private static final int[][] FACES = {
            {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4},
            {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}
    };
    /**
     * Shared by every ring. It is created lazily in draw and released by clearBuffers.
     */
    private static VertexBuffer buffer;

    final Vec3 center;
    final float major, horizontal, vertical, age, alpha, grey, heat, phase;
    final int detail;

    NuclearSmokeRing(Vec3 center, float major, float horizontal, float vertical,
                     float age, float alpha, float grey, float heat, float phase, int detail) {
        this.center = center;
        this.major = major;
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.age = age;
        this.alpha = alpha;
        this.grey = grey;
        this.heat = heat;
        this.phase = phase;
        // Clamped to 0..3, so 5 becomes 3 and -1 becomes 0.
        this.detail = Math.min(3, Math.max(0, detail));
    }

    /**
     * Writes 24 vertices (6 faces × 4) spanning -1..1 on each axis, each with zero UV and opaque
     * white colour.
     */
    static void emitUnitMesh(BufferBuilder out, int detail) {
        for (int[] face : FACES) for (int index : face) {
            // For example, corner 6 (binary 110) maps to (-1, 1, 1).
            float x = (index & 1) == 0 ? -1.0F : 1.0F;
            float y = (index & 2) == 0 ? -1.0F : 1.0F;
            float z = (index & 4) == 0 ? -1.0F : 1.0F;
            out.addVertex(x, y, z).setUv(0.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    void draw(ShaderInstance shader) {
        // Because the buffer is static, the detail passed when it is built is the one held by the
        // first ring drawn after a clear.
        if (buffer == null) {
            BufferBuilder out = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            emitUnitMesh(out, detail);
            // The buffer is bound before upload so that both the upload and the following draw act
            // on it.
            buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind();
            buffer.upload(out.buildOrThrow());
        } else buffer.bind();
        // Unbinding sits in finally, so the buffer is released from the binding even if the draw
        // throws.
        try {
            buffer.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.unbind();
        }
    }

    static void clearBuffers() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
