// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;

public abstract class RenderStateShard {
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", () -> {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }, RenderSystem::disableBlend);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    protected static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> {
                if (!cull) RenderSystem.disableCull();
            }, () -> {
                if (!cull) RenderSystem.enableCull();
            });
        }
    }

    protected static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            // The lightmap flag is ignored: unlike Minecraft, which turns the lightmap texture on
            // or off, this shard does nothing.
            super("lightmap", () -> {
            }, () -> {
            });
        }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            // Only depth writes are handled; writeColor is ignored, whereas Minecraft also
            // switches the colour mask.
            super("write_mask_state", () -> {
                if (!writeDepth) RenderSystem.depthMask(false);
            }, () -> {
                if (!writeDepth) RenderSystem.depthMask(true);
            });
        }
    }

    /** Binding a texture reads it first (TextureManager.getTexture), so a missing image fails where it is drawn. */
    protected static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(net.minecraft.resources.ResourceLocation texture) {
            // The texture is only looked up, not bound to a shader texture slot as Minecraft does.
            super("texture", () -> net.minecraft.client.Minecraft.getInstance().getTextureManager().getTexture(texture), () -> {
            });
        }
    }

    protected static class ShaderStateShard extends RenderStateShard {
        final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {
            });
            this.shader = shader;
        }
    }
}
