/*
 * Draws this mod's textures from textures/gui, either at sizes the caller gives or at sizes stored
 * in a static name-to-size map. The map is filled with four entries when the class loads. render
 * maps the whole texture onto exactly the drawn rectangle, so each image appears once, stretched
 * to the given size.
 */
package com.lorrovia.myorderliness.utils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class GuiTextureRenderer {
    private static final String DIR = "textures/gui";
    private static final int TEX_SIZE = 256;

    /** 已知图片尺寸注册表，renderImage 查这个取真实尺寸 */
    private static final Map<String, int[]> IMAGE_SIZES = new HashMap<>();

    static {
        registerImageSize("slot", 18, 18);
        registerImageSize("entityslot", 51, 72);
        registerImageSize("soldier_slot" , 176, 166);
        registerImageSize("background", 256, 256);
    }

    /** 获取纹理 ResourceLocation。name 不带 .png 后缀 */
    public static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
            Modutils.MODID, DIR + "/" + name + ".png");
    }

    /** 渲染一张纹理到屏幕指定位置 */
    public static void render(GuiGraphics gfx, String name, int x, int y, int width, int height) {
        // The same width and height serve as drawn size, region size and texture size. That maps
        // the full image, from UV 0 to 1, onto the rectangle; a file whose real size differs is
        // scaled.
        gfx.blit(texture(name), x, y, width, height, 0.0F, 0.0F, width, height, width, height);
    }

    /** 渲染到屏幕中心 */
    public static void renderCentered(GuiGraphics gfx, String name, int screenW, int screenH, int imgW, int imgH) {
        // Integer division rounds down, so an odd leftover shifts the image up or left. For
        // example, a 176-wide image on a 427-wide screen gets x = 125.
        int x = (screenW - imgW) / 2;
        int y = (screenH - imgH) / 2;
        render(gfx, name, x, y, imgW, imgH);
    }

    /** 渲染已注册尺寸的图片（从注册表取真实尺寸，不传尺寸参数）；未注册则不渲染 */
    public static void renderImage(GuiGraphics gfx, String name, int x, int y) {
        // Unregistered names return null here, and nothing is drawn.
        int[] size = IMAGE_SIZES.get(name);
        if (size != null) {
            render(gfx, name, x, y, size[0], size[1]);
        }
    }

    /** 注册一张图片的尺寸 */
    public static void registerImageSize(String name, int width, int height) {
        // Registering a name again replaces its earlier size.
        IMAGE_SIZES.put(name, new int[]{width, height});
    }
}
