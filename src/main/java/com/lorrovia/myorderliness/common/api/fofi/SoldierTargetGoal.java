/*
 * Target goal that keeps the soldier's engagement target for as long as it stays a valid enemy.
 * When the target is no longer valid, it clears both target slots and, at staggered intervals,
 * scans for the nearest visible enemy. A living enemy becomes the mob target, and anything else
 * becomes the vehicle attack target. The goal ticks every tick while the soldier is on foot, not
 * vehicle-authorized and not marching.
 */
package com.lorrovia.myorderliness.common.api.fofi;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** Periodically scans for the nearest visible enemy, weighting non-living targets (vehicles) as closer. */
final class SoldierTargetGoal extends Goal {
    private final AbstractSoldier soldier;
    /**
     * Game time of the next allowed scan; it starts at zero, so the first scan runs at once.
     */
    private long nextScan;

    SoldierTargetGoal(AbstractSoldier soldier) {
        this.soldier = soldier;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    private boolean active() {
        return soldier.isAlive() && !soldier.isPassenger() && !soldier.isVehicleAuthorized() && !soldier.rtsMove().isMarching();
    }

    private boolean valid(Entity e) {
        return e != null && e.level() == soldier.level() && FOFISystem.isEnemy(soldier, e);
    }

    @Override public boolean canUse() { return active(); }
    @Override public boolean canContinueToUse() { return active(); }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        Entity current = soldier.getEngagementTarget();
        // A still-valid target is kept without rescanning.
        if (valid(current)) return;
        soldier.setTarget(null);
        soldier.setVehicleAttackTarget(null);

        long now = soldier.level().getGameTime();
        if (now < nextScan) return;
        // Staggers scans by the low two bits of the id, giving 10 to 13 ticks; id 6 gives 6&3=2,
        // so 12 ticks.
        nextScan = now + 10 + (soldier.getId() & 3);
        // The range is at least 16 blocks even when the follow-range attribute is smaller.
        double range = Math.max(16, soldier.getAttributeValue(Attributes.FOLLOW_RANGE));
        Entity best = null;
        double score = Double.MAX_VALUE;
        for (Entity e : soldier.level().getEntities(soldier, soldier.getBoundingBox().inflate(range), this::valid)) {
            double distance = soldier.distanceToSqr(e);
            // The inflated box is a cube, so this trims the hits to a sphere and to targets in
            // line of sight.
            if (distance > range * range || !soldier.canSeeForCombat(e)) continue;
            // Non-living targets score lower; a vehicle at 13 blocks (169/1.3=130) beats a mob at
            // 12 blocks (144).
            double value = distance / (e instanceof LivingEntity ? 1 : 1.3);
            if (value < score) { score = value; best = e; }
        }
        // When nothing is found, best is null, so the vehicle target is set to null.
        if (best instanceof LivingEntity living) soldier.setTarget(living);
        else soldier.setVehicleAttackTarget(best);
    }

    @Override public void stop() { soldier.setTarget(null); soldier.setVehicleAttackTarget(null); }
}
