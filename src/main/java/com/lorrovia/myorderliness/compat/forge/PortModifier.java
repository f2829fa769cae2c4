/*
 * Builds attribute modifiers from a resource location, using its text as the modifier name and a
 * UUID derived from that same text.
 */
package com.lorrovia.myorderliness.compat.forge;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class PortModifier extends AttributeModifier {
    public PortModifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        super(id(id), id.toString(), amount, operation);
    }

    /**
     * nameUUIDFromBytes hashes the UTF-8 text into a name-based UUID, so an id such as
     * myorderliness:speed always gives the same UUID.
     */
    public static UUID id(ResourceLocation id) {
        return UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Identity overload, so code can call id with either a resource location or a UUID.
     */
    public static UUID id(UUID id) {
        return id;
    }
}
