/*
 * Replaces ground movement for an online robit walking toward a move target. It lets the vanilla
 * MoveControl tick run, then overrides the speed with one that shrinks near the goal and drops to
 * zero during turns over 60°. It also clamps horizontal momentum so the robit does not overshoot.
 */
package com.lorrovia.myorderliness.t800.ai;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/** Ground move control that stops for sharp turns and caps momentum near the target. */
public final class CombatRobitGroundControl extends MoveControl {
    private final T800BrainEntity robit;

    public CombatRobitGroundControl(T800BrainEntity robit) {
        super(robit);
        this.robit = robit;
    }

    @Override
    public void tick() {
        if (!CombatRobitCombat.online(robit) || !robit.onGround() || operation != Operation.MOVE_TO) {
            super.tick();
            return;
        }
        // Turn is measured before super.tick, because the vanilla tick rotates the body toward the
        // goal and would hide the turn.
        double dx = wantedX - robit.getX(), dz = wantedZ - robit.getZ();
        double distance = Math.hypot(dx, dz),
                cruise = speedModifier * robit.getAttributeValue(Attributes.MOVEMENT_SPEED);
        float desiredYaw = (float) (Math.atan2(-dx, dz) * Mth.RAD_TO_DEG);
        float turn = Math.abs(Mth.wrapDegrees(desiredYaw - robit.getYRot()));
        super.tick();
        // A jump started by the vanilla tick keeps its own movement untouched.
        if (operation == Operation.JUMPING)
            return;
        // Example: with cruise 0.3, a goal 0.5 blocks away gives min(0.3, 0.225) = 0.225.
        double goal = Math.min(cruise, distance * .45D);
        // Stop driving forward while turning sharply.
        if (turn > 60)
            goal = 0D;
        robit.setSpeed((float) goal);
        var velocity = robit.getDeltaMovement();
        double horizontal = velocity.horizontalDistance();
        // On a sharp turn, existing horizontal velocity is cut to 35% each tick. Otherwise it is
        // capped at half the remaining distance, but never below 0.02.
        double cap = turn > 60 ? horizontal * .35D : Math.max(0.02D, distance * .5D);
        if (horizontal > cap && horizontal > 0.0D) {
            robit.setDeltaMovement(velocity.x * cap / horizontal, velocity.y, velocity.z * cap / horizontal);
        }
    }
}
