// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    private static final RenderType SOLID_BLOCK_SHEET = RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);

    public static RenderType solidBlockSheet() {
        return SOLID_BLOCK_SHEET;
    }
}
