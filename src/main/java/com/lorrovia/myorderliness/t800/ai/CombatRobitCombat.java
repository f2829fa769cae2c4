/*
 * Decides whether a robit may fight and which entities it may lock onto, and registers its
 * movement and targeting goals. online requires the ONLINE phase, a living entity and no defeat
 * flag. The targeting and investigate goals check it when they start, so a robit that is not
 * ONLINE neither seeks targets nor investigates. Target choice goes through validLockedTarget,
 * which combines faction hostility from FOFISystem with vanilla attack and alliance checks. update
 * runs the flame logic on the server only.
 */
package com.lorrovia.myorderliness.t800.ai;

import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.phys.AABB;

/** Target validity and goal installation for a deployed robit. */
public final class CombatRobitCombat {
    public static final long ENERGY_PER_DAMAGE = 1000L;
    public static final long CAPACITY = 3_000_000L;
    public static final float EFFECTIVE_HEALTH = 3_000.0F;
    public static final float HEALTH_BAR = 100.0F;

    /**
     * Armor counts as worn exactly while the phase is ONLINE, not while deploying or retracting.
     */
    public static boolean armored(final T800BrainEntity robot) {
        return robot.t800$phase() == CombatRobitController.ONLINE;
    }

    public static boolean online(final T800BrainEntity robot) {
        return armored(robot) && robot.isAlive() && !robot.t800$defeated();
    }

    /**
     * Scales the health fraction onto a 3000-point pool, so 10 of 20 health reads as 1500.
     */
    public static float effectiveHealth(final T800BrainEntity robot) {
        return robot.getHealth() / robot.getMaxHealth() * EFFECTIVE_HEALTH;
    }

    public static boolean validLockedTarget(
            final T800BrainEntity robot, final LivingEntity target) {
        // The null check comes first so the later checks never touch a missing target; the owner's
        // UUID is excluded even if the faction check would allow it.
        return target != null && target.isAlive() && target.level() == robot.level()
                && FOFISystem.isEnemyOf(robot.getOwnerUUID(), target) && robot.canAttack(target)
                && !robot.isAlliedTo(target) && !target.getUUID().equals(robot.getOwnerUUID())
                && robot.t800$mayTarget(target);
    }

    public static void update(final T800BrainEntity robot) {
        if (!robot.level().isClientSide) {
            CombatRobitFlame.update(robot);
        }
    }

    public static void installGoals(final T800BrainEntity robot,
            final GoalSelector goals, final GoalSelector targets) {
        // The vanilla float goal can only start while not ONLINE, so an armored robit never uses
        // it.
        goals.addGoal(4, new FloatGoal(robot) {
            @Override
            public boolean canUse() {
                return !armored(robot) && super.canUse();
            }
        });
        // In a GoalSelector lower numbers win, so grappling at -2 outranks returning at -1, which
        // outranks pursuit and investigation at 0, patrol at 3 and floating at 4.
        goals.addGoal(0, new CombatRobitPursuitGoal(robot));
        goals.addGoal(-1, new CombatRobitOwnerControl.ReturnGoal(robot));
        goals.addGoal(-2, new CombatRobitGrapple.GrappleGoal(robot));
        goals.addGoal(3, new CombatRobitPatrolGoal(robot));
        // Investigate posture: runs while online in tactical mode 1 with no target,
        // not returning and not following the owner.
        goals.addGoal(0, new Goal() {
            { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

            @Override
            public boolean canUse() {
                final CombatRobitOwnerControl control = robot.t800$ownerControl();
                return online(robot) && !control.returning() && !control.followingOwner()
                        && robot.getTarget() == null
                        && robot.t800$tacticalMode() == 1;
            }

            @Override
            public void tick() {
                robot.t800$brain().investigate();
            }
        });
        // Scans for the nearest valid target with 10 as the random rescan interval, requiring line
        // of sight but not a reachable path; invisible entities are filtered out on top of
        // validLockedTarget.
        targets.addGoal(0, new NearestAttackableTargetGoal<>(robot, LivingEntity.class, 10,
                true, false, t -> validLockedTarget(robot, t) && !t.isInvisible()) {
            @Override
            public boolean canUse() {
                final CombatRobitOwnerControl control = robot.t800$ownerControl();
                // A return order or a priority target from owner control keeps this goal from
                // picking a new target.
                return online(robot) && !control.returning()
                        && !control.hasPriorityTarget() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                // Unlike canUse, a return order drops the current target only when the grapple is
                // not on a combat trip, and the target must still pass validLockedTarget;
                // invisibility is not rechecked here.
                return online(robot)
                        && (!robot.t800$ownerControl().returning()
                                || robot.t800$grapple().combatTrip())
                        && validLockedTarget(robot, robot.getTarget());
            }

            @Override
            protected AABB getTargetSearchArea(final double range) {
                // Searches a cube reaching range in every direction, so vertical reach equals
                // horizontal reach.
                return robot.getBoundingBox().inflate(range);
            }
        });
    }

    private CombatRobitCombat() {}
}
