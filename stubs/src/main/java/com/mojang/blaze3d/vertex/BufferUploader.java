// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d): only the members the mod calls, written from its calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
