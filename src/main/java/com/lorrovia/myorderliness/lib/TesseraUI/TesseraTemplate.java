package com.lorrovia.myorderliness.lib.TesseraUI;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * A UI template: a JSON node tree read from assets/&lt;namespace&gt;/&lt;path&gt;.json, built into panels
 * by {@link TesseraTemplateRenderer}. Format: {"styles": {class: {bg, hover, color}}, "root": node}.
 */
public final class TesseraTemplate {
    private static final Logger LOGGER = LogUtils.getLogger();

    final String id;
    final JsonObject json;

    private TesseraTemplate(String id, JsonObject json) {
        this.id = id;
        this.json = json;
    }

    /** Loads e.g. "myorderliness:ui/team_tab0"; null (logged) when missing or not valid JSON. */
    public static TesseraTemplate load(String id) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                    .getResource(ResourceLocation.parse(id + ".json"));
            if (res.isEmpty()) {
                LOGGER.warn("[TesseraUI] template {} not found", id);
                return null;
            }
            try (Reader reader = res.get().openAsReader()) {
                return new TesseraTemplate(id, JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (Exception e) {
            LOGGER.error("[TesseraUI] template {} could not be read", id, e);
            return null;
        }
    }
}
