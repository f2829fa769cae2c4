// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle.ai;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import java.util.Comparator;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class TowerAI {
    private final TargetTracker tracker;

    public TowerAI(AutoAimableEntity entity) { tracker = new TargetTracker(entity); }

    public TargetTracker getTracker() { return tracker; }

    public static class TargetTracker {
        private final AutoAimableEntity entity;
        private String currentTargetUUID = "";

        public TargetTracker(AutoAimableEntity entity) { this.entity = entity; }

        public String getCurrentTargetUUID() { return currentTargetUUID; }

        public void clearTarget() { currentTargetUUID = ""; }

        /** The target stays while it lives; its hostility was checked when it was picked. */
        public boolean validateCurrentTarget(Vec3 from) {
            Entity target = EntityFindUtil.findEntity(entity.level(), currentTargetUUID);
            if (target == null || !target.isAlive()) {
                clearTarget();
                return false;
            }
            return true;
        }

        /** Picks the nearest living entity in range that the team resolver finds hostile. */
        public void findTarget(double range) {
            entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(range),
                            e -> e.isAlive() && TeamResolver.isHostile(entity, e))
                    .stream().min(Comparator.comparingDouble(entity::distanceToSqr))
                    .ifPresent(e -> currentTargetUUID = e.getUUID().toString());
        }
    }

    public static class TeamResolver {
        public static boolean isHostile(AutoAimableEntity thisEntity, Entity target) {
            LivingEntity owner = thisEntity.getOwner();
            return target != thisEntity && target != owner && (owner == null || !owner.isAlliedTo(target));
        }
    }
}
