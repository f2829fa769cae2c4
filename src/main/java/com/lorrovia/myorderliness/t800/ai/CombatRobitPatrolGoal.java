/*
 * Lets an idle robit wander on land near its position with the vanilla random stroll logic.
 * allowed restricts it to an online robit that is not returning or following, has no target and is
 * in tactical mode 0.
 */
package com.lorrovia.myorderliness.t800.ai;

import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/** Bounded roaming when the combat state machine has no task. */
public final class CombatRobitPatrolGoal extends RandomStrollGoal {
    private final T800BrainEntity robit;

    public CombatRobitPatrolGoal(T800BrainEntity robit) {
        // Walks at speed modifier 0.55 with the random stroll interval of 60, and without the flag
        // that checks the mob's idle time.
        super(robit, .55, 60, false);
        this.robit = robit;
    }

    public boolean allowed() {
        return CombatRobitCombat.online(robit)
                && !CombatRobitController.access(robit).t800$ownerControl().returning()
                && !robit.getFollowing()
                && robit.getTarget() == null
                && CombatRobitController.access(robit).t800$tacticalMode()
                        == 0;
    }

    @Override
    public boolean canUse() {
        return allowed() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        return allowed() && super.canContinueToUse();
    }

    @Override
    protected Vec3 getPosition() {
        // Picks land positions up to 10 blocks away horizontally and 4 vertically.
        return LandRandomPos.getPos(robit, 10, 4);
    }
}
