// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.item.misc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FiringParametersItemKt {
    private FiringParametersItemKt() {}

    public static FiringParametersItem.Parameters getFiringParameters(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains("TargetX")) return null;
        CompoundTag tag = data.getUnsafe();
        return new FiringParametersItem.Parameters(new BlockPos(tag.getInt("TargetX"), tag.getInt("TargetY"), tag.getInt("TargetZ")),
                tag.getInt("Radius"), tag.getBoolean("IsDepressed"));
    }
}
