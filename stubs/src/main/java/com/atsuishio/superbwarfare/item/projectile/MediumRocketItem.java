// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.item.projectile;

import net.minecraft.world.item.Item;

public class MediumRocketItem extends Item {
    public MediumRocketItem(Item.Properties properties) { super(properties); }
}
