// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.gun;

import net.minecraft.world.entity.Entity;

public record AmmoConsumer(Ammo type) {
    public int count(GunData data, Entity supplier) { return 0; }
}
