/*
 * Rewrites the weapon JSON of three named aircraft as it loads, so that their bomb slot also
 * offers the atomic and hydrogen bombs. The handler parses the text, turns Weapons.Bomb.AmmoType
 * into an array, appends an entry for each bomb not already listed, and writes the whole tree back
 * into the event. Any other id, or JSON without that path, leaves the event unchanged.
 */
package com.lorrovia.myorderliness.nuclear;

import com.atsuishio.superbwarfare.api.event.LoadingJsonEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "myorderliness")
public final class NuclearAircraftAmmoEvents {
    @SubscribeEvent
    public static void loading(LoadingJsonEvent event) {
        if (!Set.of("superbwarfare:a_10a", "superbwarfare:ju_87", "superbwarfare:kirov")
                .contains(event.getId())) {
            return;
        }
        JsonObject root = JsonParser.parseString(event.getJsonStr()).getAsJsonObject();
        if (!root.has("Weapons") || !root.getAsJsonObject("Weapons").has("Bomb")) {
            return;
        }
        JsonObject weapon = root.getAsJsonObject("Weapons").getAsJsonObject("Bomb");
        if (!weapon.has("AmmoType")) {
            return;
        }
        JsonElement current = weapon.get("AmmoType");
        JsonArray ammo = new JsonArray();
        // A single AmmoType object is wrapped in an array so the existing ammo is kept next to the
        // new entries. For example, {"Ammo":"x"} becomes [{"Ammo":"x"}, atomic entry, hydrogen
        // entry].
        if (current.isJsonArray()) {
            current.getAsJsonArray().forEach(ammo::add);
        } else {
            ammo.add(current);
        }
        for (String name : new String[]{"atomic_bomb", "hydrogen_bomb"}) {
            boolean present = false;
            // Matching on the full namespaced Ammo id means a repeated load never adds the same
            // bomb twice.
            for (JsonElement entry : ammo) {
                if (entry.isJsonObject() && entry.getAsJsonObject().has("Ammo")
                        && entry.getAsJsonObject().get("Ammo").getAsString().equals("myorderliness:" + name)) {
                    present = true;
                }
            }
            if (!present) {
                JsonObject entry = new JsonObject();
                entry.addProperty("Ammo", "myorderliness:" + name);
                entry.addProperty("ShouldUnload", true);
                JsonObject override = new JsonObject();
                override.addProperty("Name", "item.myorderliness." + name);
                override.addProperty("Projectile", "myorderliness:" + name);
                // Each added bomb has a one-round magazine, no spread, an empty reload time of
                // 300, and zeroed explosion damage and radius on the weapon side.
                override.addProperty("Magazine", 1);
                override.addProperty("Spread", 0);
                override.addProperty("ExplosionDamage", 0);
                override.addProperty("ExplosionRadius", 0);
                override.addProperty("EmptyReloadTime", 300);
                JsonObject dummy = new JsonObject();
                // Only the kirov gets a visible dummy projectile, scaled 0.6 for the hydrogen bomb
                // and 0.8 for the atomic bomb. The other aircraft get a scale of zero.
                dummy.add("Scale", JsonParser.parseString(event.getId().equals("superbwarfare:kirov")
                        ? name.equals("hydrogen_bomb") ? "[0.6,0.6,0.6]" : "[0.8,0.8,0.8]" : "[0,0,0]"));
                override.add("ProjectileDummyInfo", dummy);
                entry.add("Override", override);
                ammo.add(entry);
            }
        }
        weapon.add("AmmoType", ammo);
        // The event carries text rather than the parsed tree, so edits are lost unless the string
        // is written back.
        event.setJsonStr(root.toString());
    }
}
