// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.ArtilleryEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class HappiestGhastEntity extends ArtilleryEntity {
    public HappiestGhastEntity(EntityType<?> type, Level level) { super(type, level); }

    public void beforeShoot(LivingEntity shooter, String weapon) {}
}
