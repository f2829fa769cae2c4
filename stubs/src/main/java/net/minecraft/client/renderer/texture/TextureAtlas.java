// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final Map<ResourceLocation, BufferedImage> sprites = new LinkedHashMap<>();

    /** Reads each sprite (block/x is textures/block/x.png) into the atlas; nothing is packed or uploaded. */
    public void stitch(ResourceProvider resources, Collection<ResourceLocation> ids) {
        sprites.clear();
        for (ResourceLocation id : ids)
            sprites.put(id, TextureManager.read(resources, id.withPath("textures/" + id.getPath() + ".png")));
    }

    public boolean hasSprite(ResourceLocation id) {
        return sprites.containsKey(id);
    }
}
