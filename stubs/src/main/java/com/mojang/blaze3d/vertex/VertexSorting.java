// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d): only the members the mod calls, written from its calls.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;
import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = centroids -> IntStream.range(0, centroids.length).boxed()
            .sorted(Comparator.comparingDouble(i -> -centroids[i].z())).mapToInt(Integer::intValue).toArray();

    int[] sort(Vector3f[] centroids);
}
