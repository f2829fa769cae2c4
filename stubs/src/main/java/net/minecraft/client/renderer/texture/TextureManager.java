// Stand-in for Minecraft 1.21.1 (net.minecraft): textures by location, each read from its PNG in the resources on first use
// (a missing or unreadable image fails here, where the game would draw its missing-texture pattern); nothing is uploaded.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class TextureManager {
    private final Map<ResourceLocation, Object> textures = new HashMap<>();
    private final ResourceProvider resources;

    public TextureManager(ResourceProvider resources) {
        this.resources = resources;
    }

    /** An atlas or other texture built in code, reachable by its location. */
    public void register(ResourceLocation location, Object texture) {
        textures.put(location, texture);
    }

    public Object getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, id -> read(resources, id));
    }

    static BufferedImage read(ResourceProvider resources, ResourceLocation location) {
        try (InputStream in = resources.getResourceOrThrow(location).open()) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) throw new IOException("not an image");
            return image;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load texture " + location, e);
        }
    }
}
