// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import java.util.Map;

public class I18n {
    private static Map<String, String> language = Map.of();

    public static void setLanguage(Map<String, String> entries) {
        language = Map.copyOf(entries);
    }

    /** The loaded language's text for the key, or null where it has none (a dedicated server loads no mod language). */
    public static String entry(String key) {
        return language.get(key);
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
