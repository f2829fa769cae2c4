// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import net.minecraft.ChatFormatting;

public enum Ammo {
    HANDGUN("handgun", ChatFormatting.AQUA),
    RIFLE("rifle", ChatFormatting.GREEN),
    SHOTGUN("shotgun", ChatFormatting.RED),
    SNIPER("sniper", ChatFormatting.GOLD),
    HEAVY("heavy", ChatFormatting.LIGHT_PURPLE);

    public final String translationKey;
    public final ChatFormatting color;

    Ammo(String name, ChatFormatting color) {
        this.translationKey = "item.superbwarfare.ammo." + name;
        this.color = color;
    }
}
