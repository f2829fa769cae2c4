// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.tools;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class EntityFindUtil {
    private EntityFindUtil() {}

    public static Entity findEntity(Level level, String uuid) {
        if (uuid == null || uuid.isEmpty() || !(level instanceof ServerLevel server)) return null;
        try {
            return server.getEntity(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
