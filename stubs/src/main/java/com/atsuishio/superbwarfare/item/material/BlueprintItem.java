// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.item.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public class BlueprintItem extends Item {
    public BlueprintItem(Rarity rarity) { super(new Item.Properties().rarity(rarity)); }
}
