// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new java.util.HashMap<>();

        /** The vertices drawn with this render type so far (the stand-in's frame statistics). */
        public int drawnVertices(RenderType type) {
            return drawn.getOrDefault(type, 0);
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, t -> new BufferBuilder());
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = pending.remove(type);
            if (builder == null) return;
            var mesh = builder.build();
            if (mesh == null) return;
            // Nothing is uploaded or drawn, unlike Minecraft; the batch only runs the state set-up
            // and clear and adds its vertices to the counts.
            type.setupRenderState();
            drawn.merge(type, mesh.vertexCount(), Integer::sum);
            if (type.shader() != null) type.shader().recordDraw(mesh.vertexCount());
            mesh.close();
            type.clearRenderState();
        }

        public void endBatch() {
            for (RenderType type : pending.keySet().toArray(RenderType[]::new)) endBatch(type);
        }
    }
}
