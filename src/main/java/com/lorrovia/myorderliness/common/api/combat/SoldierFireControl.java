/*
 * Chooses where a soldier aims at an entity and tests whether a shot from the muzzle to that point
 * would pass through or near a friendly. Each nearby friendly's box is widened by the configured
 * clearance and by a short lead along its walking direction.
 */
package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.config.CombatAiConfig;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Aim-point selection and one conservative friendly physical-volume check. */
public final class SoldierFireControl {
    private SoldierFireControl() {}

    public static Vec3 aim(Entity target) {
        return target instanceof LivingEntity ? target.getEyePosition() : target.getBoundingBox().getCenter();
    }

    public static boolean blocked(AbstractSoldier soldier, Entity target, Vec3 muzzle) {
        if (target == null || soldier.isPassenger() || !CombatAiConfig.avoidFriendlyFire) return false;
        Vec3 aim = aim(target);
        double clearance = CombatAiConfig.friendlyFireClearance;
        // The two-block margin beyond the clearance covers the lead of at most one block added
        // below, so any ally whose widened box could reach the segment is returned.
        List<Entity> friends = soldier.level().getEntities(soldier, new AABB(muzzle, aim).inflate(clearance + 2.0),
                e -> e != target && e.isAlive() && !e.isSpectator() && FOFISystem.isFriendly(soldier, e));
        for (Entity ally : friends) {
            // Extend each ally's box a little along its horizontal movement so walking allies are led.
            Vec3 movement = ally.getDeltaMovement().multiply(1.0, 0.0, 1.0).scale(3.0);
            // Uses three ticks of horizontal motion, capped at one block. A delta of (0.5, 0, 0)
            // scales to 1.5 and is normalized to 1.0, while (0.2, 0, 0.1) stays (0.6, 0, 0.3).
            if (movement.lengthSqr() > 1.0) movement = movement.normalize();
            AABB body = ally.getBoundingBox().expandTowards(movement).inflate(clearance, 0.15, clearance);
            if (body.contains(muzzle) || body.clip(muzzle, aim).isPresent()) return true;
        }
        return false;
    }
}
