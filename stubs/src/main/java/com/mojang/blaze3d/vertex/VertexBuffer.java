// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d): only the members the mod calls, written from its calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private boolean closed;
    private int vertices;

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    public void upload(MeshData mesh) {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        if (bound != this) throw new IllegalStateException("VertexBuffer is not bound");
        vertices = mesh.vertexCount();
        mesh.close();
    }

    /**
     * Both matrices are ignored and only the vertex count recorded; Minecraft loads them into the
     * shader and draws.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (bound != this) throw new IllegalStateException("VertexBuffer is not bound");
        shader.recordDraw(vertices);
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
