// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d): only the members the mod calls, written from its calls.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private float[] floats = new float[0];
    private int[] ints = new int[0];

    public Uniform(String name) {
        this.name = name;
    }

    /**
     * Each set replaces the stored array here, while Minecraft's Uniform fills a fixed-size buffer
     * and uploads it to GL.
     */
    public void set(float x) {
        floats = new float[]{x};
    }

    public void set(float x, float y, float z) {
        floats = new float[]{x, y, z};
    }

    public void set(float x, float y, float z, float w) {
        floats = new float[]{x, y, z, w};
    }

    public void set(int x) {
        ints = new int[]{x};
    }

    public void set(int x, int y) {
        ints = new int[]{x, y};
    }

    public void set(Matrix4f matrix) {
        floats = matrix.get(new float[16]);
    }

    public FloatBuffer getFloatBuffer() {
        return FloatBuffer.wrap(floats.clone());
    }

    public IntBuffer getIntBuffer() {
        return IntBuffer.wrap(ints.clone());
    }
}
