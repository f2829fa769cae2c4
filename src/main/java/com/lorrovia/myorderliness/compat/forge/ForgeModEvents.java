/*
 * Reads a JSON manifest of subscriber classes from the classpath and adds each static
 * @SubscribeEvent method taking exactly one mod-bus event as a listener on the given bus, keeping
 * the annotation's priority and receiveCanceled flag. Entries flagged client are skipped outside
 * the client distribution. Any failure while reading, loading or registering is wrapped in one
 * IllegalStateException, so registration stops at the first bad entry.
 */
package com.lorrovia.myorderliness.compat.forge;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ForgeModEvents {
    private ForgeModEvents() {
    }

    @SuppressWarnings("unchecked")
    public static void register(IEventBus bus) {
        // The manifest must be a JSON array of objects, each with a boolean client and a string
        // class; getAsJsonArray throws if the top level is not an array.
        try (var stream = ForgeModEvents.class.getResourceAsStream("/META-INF/myorderliness/forge-subscribers.json")) {
            if (stream == null) throw new IllegalStateException("Missing subscriber manifest");
            var subscribers = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonArray();

            for (var element : subscribers) {
                var data = element.getAsJsonObject();
                // Every entry needs the client key, because a missing key makes get return null
                // and getAsBoolean then fails.
                if (data.get("client").getAsBoolean() && FMLEnvironment.dist != Dist.CLIENT) continue;
                // Passing false loads the class without initializing it; its static initializer
                // runs when a listener first invokes one of its methods.
                var type = Class.forName(data.get("class").getAsString(), false, ForgeModEvents.class.getClassLoader());

                for (var method : type.getDeclaredMethods()) {
                    var annotation = method.getAnnotation(SubscribeEvent.class);
                    // Unannotated methods, instance methods and methods with zero or several
                    // parameters are skipped without any error.
                    if (annotation == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1)
                        continue;
                    var parameter = method.getParameterTypes()[0];
                    // Only IModBusEvent subtypes are wired here, so game-bus handlers declared in
                    // the same class are ignored.
                    if (!IModBusEvent.class.isAssignableFrom(parameter)) continue;
                    method.setAccessible(true);
                    // The unchecked cast lets the reflected parameter type serve as the event
                    // filter for the bus.
                    bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class<Event>) parameter, event -> {
                        try {
                            method.invoke(null, event);
                        } catch (ReflectiveOperationException error) {
                            // An exception thrown by the handler arrives as the cause of the
                            // reflective error and is unwrapped, so the rethrown error shows the
                            // handler's own failure; errors without a cause are kept as they are.
                            throw new IllegalStateException("Event handler failed: " + method, error.getCause() == null ? error : error.getCause());
                        }
                    });
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot register shared mod events", error);
        }
    }

}
