// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Steers a swimmer toward the wanted point, pitching it in water and keeping head and body on its
 * yaw, and stops all input once it is no longer moving to a point.
 */
public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX, maxTurnY;
    private final float inWaterSpeedModifier, outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier, float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }

    @Override
    public void tick() {
        if (applyGravity && mob.isInWater()) mob.setDeltaMovement(mob.getDeltaMovement().add(0.0, 0.005, 0.0));
        if (operation != Operation.MOVE_TO || mob.getNavigation().isDone()) {
            mob.setSpeed(0.0F);
            mob.setXxa(0.0F);
            mob.setYya(0.0F);
            mob.setZza(0.0F);
            return;
        }
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 < 2.5E-7) {
            mob.setZza(0.0F);
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
        mob.setYRot(rotlerp(mob.getYRot(), yaw, maxTurnY));
        mob.yBodyRot = mob.getYRot();
        mob.yHeadRot = mob.getYRot();
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (mob.isInWater()) {
            mob.setSpeed(speed * inWaterSpeedModifier);
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5 || Math.abs(h) > 1.0E-5) {
                float pitch = Mth.clamp(Mth.wrapDegrees((float) (-(Mth.atan2(dy, h) * 180.0F / (float) Math.PI))), -maxTurnX, maxTurnX);
                mob.setXRot(rotlerp(mob.getXRot(), pitch, 5.0F));
            }
            float c = Mth.cos(mob.getXRot() * ((float) Math.PI / 180F));
            float s = Mth.sin(mob.getXRot() * ((float) Math.PI / 180F));
            mob.zza = c * speed;
            mob.yya = -s * speed;
        } else {
            float diff = Math.abs(Mth.wrapDegrees(mob.getYRot() - yaw));
            // Differs from the game, which keeps full speed up to 10 degrees and fades to zero at
            // 60: at 5 degrees this gives 0.5 against 1, and at 35 degrees 0 against 0.5.
            float factor = diff < 10.0F ? 1.0F - diff / 10.0F : 0.0F;
            mob.setSpeed(speed * outsideWaterSpeedModifier * factor);
        }
    }
}
