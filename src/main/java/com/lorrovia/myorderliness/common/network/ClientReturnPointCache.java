/*
 * Client-side map from a vehicle entity id to its last known return point. put with null deletes
 * the entry, and get returns null for deleted or never-stored ids.
 */
package com.lorrovia.myorderliness.common.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** Client-side return-point cache, keyed by vehicle entity id. */
public final class ClientReturnPointCache {
    private static final Map<Integer, BlockPos> RETURN_POINTS = new ConcurrentHashMap<>();

    private ClientReturnPointCache() {}

    public static void put(int vehicleEntityId, @Nullable BlockPos pos) {
        // ConcurrentHashMap rejects null values, so null is handled by removing the entry.
        if (pos == null) {
            RETURN_POINTS.remove(vehicleEntityId);
        } else {
            RETURN_POINTS.put(vehicleEntityId, pos);
        }
    }

    @Nullable public static BlockPos get(int vehicleEntityId) { return RETURN_POINTS.get(vehicleEntityId); }
}
