// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class FastThrowableProjectile extends Projectile {
    protected FastThrowableProjectile(EntityType<? extends FastThrowableProjectile> type, Level level) { super(type, level); }

    public double getCustomGravity() { return getGravity(); }
}
