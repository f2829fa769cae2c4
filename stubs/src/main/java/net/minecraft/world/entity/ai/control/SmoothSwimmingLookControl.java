// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Unlike LookControl, it neither resets the pitch nor clamps the head; instead it turns the body
 * four degrees a tick while the head is more than maxYRotFromCenter away.
 */
public class SmoothSwimmingLookControl extends LookControl {
    private final int maxYRotFromCenter;

    public SmoothSwimmingLookControl(Mob mob, int maxYRotFromCenter) {
        super(mob);
        this.maxYRotFromCenter = maxYRotFromCenter;
    }

    @Override
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            getYRotD().ifPresent(y -> mob.yHeadRot = rotateTowards(mob.yHeadRot, y + 20.0F, yMaxRotSpeed));
            getXRotD().ifPresent(x -> mob.setXRot(rotateTowards(mob.getXRot(), x + 10.0F, xMaxRotAngle)));
        } else {
            if (mob.getNavigation().isDone()) mob.setXRot(rotateTowards(mob.getXRot(), 0.0F, 5.0F));
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, yMaxRotSpeed);
        }
        float d = Mth.wrapDegrees(mob.yHeadRot - mob.yBodyRot);
        if (d < -maxYRotFromCenter) mob.yBodyRot -= 4.0F;
        else if (d > maxYRotFromCenter) mob.yBodyRot += 4.0F;
    }
}
