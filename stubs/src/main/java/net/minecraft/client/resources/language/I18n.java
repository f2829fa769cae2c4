// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import java.util.Map;

public class I18n {
    private static Map<String, String> language = Map.of();

    public static void setLanguage(Map<String, String> entries) {
        language = Map.copyOf(entries);
    }

    public static String get(String key, Object... args) {
        String pattern = language.getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
