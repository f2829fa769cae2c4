/*
 * Defines a custom-data component type whose persistent write and read go through the stack's
 * m_41751_, m_41782_ and m_41783_ calls, plus an update helper that lets a consumer edit a tag and
 * stores the result back with m_41751_.
 */
package com.lorrovia.myorderliness.compat.forge;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.nikdo53.neobackports.io.components.CustomData;
import net.nikdo53.neobackports.io.components.DataComponentType;

public final class PortComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.<CustomData>builder()
            .setName("myorderliness:custom_data")
            .persistent(
                    (stack, data) -> stack.m_41751_(data.copyTag()),
                    stack -> stack.m_41782_()
                            ? CustomData.of(stack.m_41783_())
                            : null
            )
            .build();

    private PortComponents() {
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
        // When m_41782_ is false the consumer starts from a new empty CompoundTag; otherwise it
        // edits m_6426_ of the existing one.
        var tag = stack.m_41782_() ? stack.m_41783_().m_6426_() : new CompoundTag();
        change.accept(tag);
        // If the edit leaves m_128456_ true, null is stored instead of the tag.
        stack.m_41751_(tag.m_128456_() ? null : tag);
    }
}
