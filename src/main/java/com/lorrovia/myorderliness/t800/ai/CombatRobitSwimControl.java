/*
 * Swimming move control for the robot that speeds up its water movement and halts it while
 * offline. The requested speed is multiplied by 1.2 × 2.2 = 2.64 and divided by the movement-speed
 * attribute, which the parent multiplies back in. Swim speed therefore does not depend on that
 * attribute.
 */
package com.lorrovia.myorderliness.t800.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;

public final class CombatRobitSwimControl extends SmoothSwimmingMoveControl {
    public static final float DOLPHIN_SPEED = 1.2F;
    public static final float SPEED_MULTIPLIER = 2.2F;
    private final T800BrainEntity robit;

    public CombatRobitSwimControl(T800BrainEntity robit) {
        super(robit, 85, 10, 0.02F, 0.1F, false);
        this.robit = robit;
    }

    @Override
    public void setWantedPosition(double x, double y, double z, double speed) {
        // Example: speed 1.0 with attribute 0.25 gives 10.56; the 0.001 floor prevents division by
        // zero.
        super.setWantedPosition(x, y, z, speed * DOLPHIN_SPEED * SPEED_MULTIPLIER
                / Math.max(0.001, robit.getAttributeValue(Attributes.MOVEMENT_SPEED)));
    }

    @Override
    public void tick() {
        // While offline, every movement input is zeroed and the parent tick is skipped.
        if (!CombatRobitCombat.online(robit)) {
            robit.setSpeed(0F);
            robit.setXxa(0F);
            robit.setYya(0F);
            robit.setZza(0F);
            return;
        }
        super.tick();
        // The focus is the target, or the owner when the robot is following.
        LivingEntity focus = robit.getTarget() != null ? robit.getTarget()
                : (robit.getFollowing() ? robit.getOwner() : null);
        // Hitting a wall while the wanted point or the focus is over 0.15 blocks higher sets
        // vertical speed to 0.24, lifting the robot over the edge.
        if (robit.horizontalCollision && (wantedY > robit.getY() + .15 || focus != null && focus.getY() > robit.getY() + .15)) {
            robit.setDeltaMovement(robit.getDeltaMovement().x, .24, robit.getDeltaMovement().z);
        }
    }
}
