/*
 * Defers glass mesh parts so that they are drawn after entities, farthest first, which lets
 * translucent blending layer correctly. The stage listener opens a collecting window at
 * AFTER_CUTOUT_BLOCKS and closes it at AFTER_ENTITIES. Between those stages, enqueue stores each
 * part with its full model-view matrix. flush sorts the queue and draws each part through
 * B2MeshCache.drawView. QUEUE and collecting are shared static state.
 */
package com.lorrovia.myorderliness.b2;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class B2GlassPass {
    private record Draw(B2MeshCache.Part part, Matrix4f view, int light, float brightness) {
        double distance() {
            // Squared length of the matrix translation, which is the part origin's distance from
            // the camera in view space; the square is enough for ordering.
            return view.m30() * view.m30() + view.m31() * view.m31()
                + view.m32() * view.m32();
        }
    }

    private static final ArrayList<Draw> QUEUE = new ArrayList<>();
    private static boolean collecting;

    public static void begin() {
        QUEUE.clear();
        collecting = true;
    }

    /** Queues a part for the sorted pass; returns false when no pass is collecting. */
    public static boolean enqueue(B2MeshCache.Part part, PoseStack.Pose pose, int light, float brightness) {
        if (!collecting) return false;
        // The model-view matrix is captured now because RenderSystem's matrix may differ by the
        // time flush runs.
        QUEUE.add(new Draw(part, new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose()), light,
            brightness));
        return true;
    }

    public static void flush() {
        // Collecting is cleared before drawing, so parts drawn afterwards in this frame render
        // immediately instead of being queued again.
        collecting = false;
        if (QUEUE.isEmpty()) return;

        // Close every pending vanilla batch before drawing with the custom shader.
        Minecraft.getInstance().renderBuffers().bufferSource().endBatch();
        // Sorted by descending distance, so the farthest glass is blended first.
        QUEUE.sort(Comparator.comparingDouble(Draw::distance).reversed());
        try {
            for (Draw draw : QUEUE) B2MeshCache.drawView(draw.part, draw.view, draw.light, draw.brightness);
        } finally {
            QUEUE.clear();
        }
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            begin();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            flush();
        }
    }

    private B2GlassPass() {
    }
}
