// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class TaserBulletEntity extends AbstractArrow {
    public TaserBulletEntity(EntityType<? extends TaserBulletEntity> type, Level level) { super(type, level); }
}
