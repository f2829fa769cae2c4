// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    /**
     * Minecraft's translucent type also sets a shader, the block atlas and the lightmap; this one
     * sets only the blend state.
     */
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 786432, true, true,
            CompositeState.builder().setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // Format, mode, buffer size and the crumbling and sort flags are ignored, unlike
        // Minecraft, which uses them to build and sort buffers.
        super(name, setupState, clearState);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(RenderStateShard::setupRenderState),
                () -> state.shards.forEach(RenderStateShard::clearRenderState)) {
            @Override
            ShaderInstance shader() {
                return state.shards.stream().filter(ShaderStateShard.class::isInstance).map(shard -> ((ShaderStateShard) shard).shader.get())
                        .findFirst().orElse(null);
            }
        };
    }

    /** The program of the type's shader state, if it names one; a batch drawn with the type counts toward it. */
    ShaderInstance shader() {
        return null;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        // Unlike Minecraft, no shader, lightmap or overlay state is set here or in
        // entityTranslucent, so shader() gives null and their draws count toward no program.
        return CACHE.computeIfAbsent("entity_cutout_no_cull:" + texture, name -> create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder().setTextureState(new TextureStateShard(texture))
                .setCullState(NO_CULL).createCompositeState(true)));
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return CACHE.computeIfAbsent("entity_translucent:" + texture, name -> create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder().setTextureState(new TextureStateShard(texture))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).createCompositeState(true)));
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) {
            this.shards = shards;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private TextureStateShard texture;
            private ShaderStateShard shader;
            private TransparencyStateShard transparency;
            private CullStateShard cull;
            private LightmapStateShard lightmap;
            private WriteMaskStateShard writeMask;

            public CompositeStateBuilder setTextureState(TextureStateShard texture) {
                this.texture = texture;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard shader) {
                this.shader = shader;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparency) {
                this.transparency = transparency;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard cull) {
                this.cull = cull;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard writeMask) {
                this.writeMask = writeMask;
                return this;
            }

            /**
             * The outline flag is ignored, unlike Minecraft, where it decides whether an outline
             * type is made.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(Stream.of(texture, shader, transparency, cull, lightmap, writeMask)
                        .filter(Objects::nonNull).map(RenderStateShard.class::cast).toList());
            }
        }
    }
}
