package com.lorrovia.myorderliness.common.api.fofi;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Bridges FOFI team logic into Super Bwarfare's auto-aim towers. */
public final class TowerFOFIHook {
    private TowerFOFIHook() {}

    /** Whether {@code target} is an enemy of the side that owns the tower. */
    public static boolean isHostileToTower(@Nullable AutoAimableEntity tower, @Nullable Entity target) {
        if (tower == null || target == null || target == tower) return false;
        // A tower with no owner, or whose owner has no side, never treats anything as hostile.
        LivingEntity owner = tower.getOwner();
        if (owner == null) return false;
        UUID ownerSide = FOFISystem.sideOf(owner);
        if (ownerSide == null) return false;
        // Towers share the soldier rules, including temporary marks and the wreck exclusion.
        return FOFISystem.isEnemyOf(ownerSide, target);
    }
}
