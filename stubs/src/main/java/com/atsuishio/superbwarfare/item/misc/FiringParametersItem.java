// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.item.misc;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;

public class FiringParametersItem extends Item {
    public FiringParametersItem(Item.Properties properties) { super(properties); }

    public record Parameters(BlockPos pos, int radius, boolean isDepressed) {
    }
}
