/*
 * Loads and validates the dialogue library, either on each server start or on the first get() when
 * none is loaded. reload parses the bundled JSON resource as a baseline, writes it out as the
 * config file if that file is absent, then replaces the baseline with the parsed config file when
 * that succeeds. parse checks every number and line against fixed ranges and throws on any
 * violation, so a bad config leaves the bundled library in place and logs a warning.
 */
package com.lorrovia.myorderliness.t800.ai;

import com.lorrovia.myorderliness.utils.Modutils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

@EventBusSubscriber(modid = "myorderliness")
public final class CombatRobitDialogueLibrary {
    /**
     * Size cap applied to both the bundled resource and the config file.
     */
    public static final int MAX_BYTES = 1_000_000;

    /**
     * Priority drives selection: 75 or more may speak while not quiet and gets the 200-tick
     * expiry, and 90 or more may bypass the global cooldown.
     */
    public enum Event {
        OWNER_CRITICAL(100),
        LOW_POWER(95),
        OWNER_HURT(90),
        ENEMY_SPOTTED(80),
        COMBAT_WON(75),
        ONLINE(60),
        FOLLOW_ON(55),
        FOLLOW_OFF(55),
        OWNER_RETURNED(50),
        OWNER_FAR(45),
        OWNER_RECOVERED(40),
        PLAYER_LOOKING(30),
        MORNING(20),
        NOON(20),
        NIGHT(20),
        RAIN(15),
        SWIMMING(15),
        IDLE(10);

        public final int priority;

        Event(int priority) {
            this.priority = priority;
        }

        /**
         * JSON key for the event; for example, OWNER_CRITICAL becomes owner_critical.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * chance lies in 0..1, and lines holds 1 to 64 stripped, single-line strings.
     */
    public record Policy(double chance, int cooldownTicks, List<String> lines) {}

    public record Library(
            double publicRadius,
            int globalCooldownTicks,
            int idleAfterTicks,
            int idleCheckTicks,
            Map<Event, Policy> events) {}

    /**
     * Volatile so that pollers see the latest fully built library; writes happen only inside the
     * synchronized reload.
     */
    private static volatile Library current;

    private CombatRobitDialogueLibrary() {}

    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("myorderliness/t800_dialogue.json");
    }

    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        reload();
    }

    public static Library get() {
        if (current == null) reload();
        return current;
    }

    private static byte[] bounded(InputStream input) throws IOException {
        // Reads at most one byte past the cap, so exactly 1,000,000 bytes passes and a larger
        // input fails without reading the whole stream.
        byte[] data = input.readNBytes(MAX_BYTES + 1);
        if (data.length > MAX_BYTES) throw new IOException("T800 dialogue exceeds 1,000,000 bytes");
        return data;
    }

    /**
     * Missing top-level numbers use their fallbacks, and version must be 1. Events absent from the
     * JSON are left out of the map, and offer then ignores them. A present event without chance or
     * with a non-object value throws.
     */
    public static Library parse(byte[] bytes) {
        if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("T800 dialogue exceeds 1,000,000 bytes");
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        integer(root, "version", 1, 1, 1);
        int radius = integer(root, "public_radius", 64, 8, 256);
        int global = integer(root, "global_cooldown_ticks", 600, 20, 72000);
        int after = integer(root, "idle_after_ticks", 1200, 20, 72000);
        int check = integer(root, "idle_check_ticks", 1200, 20, 72000);
        var events = new EnumMap<Event, Policy>(Event.class);
        JsonObject source = root.getAsJsonObject("events");
        if (source == null) throw new IllegalArgumentException("Missing events");
        for (Event event : Event.values()) {
            if (!source.has(event.key())) continue;
            JsonObject data = source.getAsJsonObject(event.key());
            double chance = data.get("chance").getAsDouble();
            if (!Double.isFinite(chance) || chance < 0 || chance > 1) {
                throw new IllegalArgumentException("Invalid chance: " + event.key());
            }
            int cooldown = integer(data, "cooldown_ticks", 1200, 20, 1_728_000);
            JsonArray array = data.getAsJsonArray("lines");
            if (array == null || array.isEmpty() || array.size() > 64) {
                throw new IllegalArgumentException("Invalid lines: " + event.key());
            }
            var lines = new ArrayList<String>();
            for (JsonElement element : array) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("Dialogue must be text");
                }
                String line = element.getAsString().strip();
                // The length limit applies after stripping, and embedded line breaks are rejected
                // so that each line is a single chat line.
                if (line.isEmpty() || line.length() > 256 || line.contains("\n") || line.contains("\r")) {
                    throw new IllegalArgumentException("Invalid dialogue line");
                }
                lines.add(line);
            }
            events.put(event, new Policy(chance, cooldown, List.copyOf(lines)));
        }
        return new Library(radius, global, after, check, Collections.unmodifiableMap(events));
    }

    /**
     * Accepts any whole JSON number inside min..max; for global_cooldown_ticks, 20.0 passes while
     * 20.5 or 19 throws.
     */
    private static int integer(JsonObject object, String key, int fallback, int min, int max) {
        double value = object.has(key) ? object.get(key).getAsDouble() : fallback;
        if (!Double.isFinite(value) || value != Math.rint(value) || value < min || value > max) {
            throw new IllegalArgumentException("Invalid " + key);
        }
        return (int) value;
    }

    /**
     * The bundled defaults must load or an IllegalStateException is thrown. current is set to the
     * defaults first, so a failing config still leaves a valid library.
     */
    public static synchronized void reload() {
        byte[] defaults;
        try (InputStream input = CombatRobitDialogueLibrary.class
                .getResourceAsStream("/data/myorderliness/dialogue/t800.json")) {
            if (input == null) throw new IOException("Missing bundled T800 dialogue");
            defaults = bounded(input);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        current = parse(defaults);
        try {
            Path file = path();
            Files.createDirectories(file.getParent());
            // CREATE_NEW writes the defaults only when no config file exists, so an edited file is
            // never overwritten.
            if (!Files.exists(file)) Files.write(file, defaults, StandardOpenOption.CREATE_NEW);
            try (InputStream input = Files.newInputStream(file)) {
                current = parse(bounded(input));
            }
        } catch (IOException | RuntimeException e) {
            Modutils.LOGGER.warn("Cannot load {}; using bundled T800 dialogue: {}", path(), e.getMessage());
        }
    }
}
