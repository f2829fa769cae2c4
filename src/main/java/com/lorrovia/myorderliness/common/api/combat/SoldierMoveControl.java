/*
 * Keeps a soldier's yaw along its walk. When it holds a gun against an engagement target, it turns
 * the soldier toward the enemy while re-expressing the strafe and forward inputs, so its world
 * travel direction is unchanged. It stops the soldier when the ground a short way along that
 * direction has no support within three blocks.
 */
package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps the soldier's hitbox heading in the same sector it is walking, instead of crab-walking. */
public final class SoldierMoveControl extends MoveControl {
    private final AbstractSoldier soldier;

    public SoldierMoveControl(AbstractSoldier soldier) {
        super(soldier);
        this.soldier = soldier;
    }

    @Override
    public void tick() {
        if (soldier.isWallClimbing()) {
            soldier.setSpeed(0.0F);
            soldier.setXxa(0.0F);
            soldier.setZza(0.0F);
            return;
        }

        float previousYaw = soldier.getYRot();
        // Clears leftover sideways input, so that only strafe operations move the soldier
        // sideways.
        if (this.operation != Operation.STRAFE) soldier.setXxa(0.0F);
        if (this.operation == Operation.MOVE_TO || this.operation == Operation.JUMPING) {
            double dx = this.wantedX - soldier.getX();
            double dz = this.wantedZ - soldier.getZ();
            if (dx * dx + dz * dz > 1.0E-4D) {
                // Facing the wanted point beforehand leaves vanilla's capped turn in super.tick
                // nothing to turn.
                soldier.setYRot((float) (Mth.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F);
            }
        }

        super.tick();

        Entity enemy = soldier.getEngagementTarget();
        if (enemy == null || soldier.isPassenger() || soldier.isVehicleAuthorized() || !(soldier.getMainHandItem().getItem() instanceof GunItem)) return;
        double dx = enemy.getX() - soldier.getX();
        double dz = enemy.getZ() - soldier.getZ();
        if (dx * dx + dz * dz < 1.0E-2D) return;
        float combatYaw = (float) (Mth.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
        // Turns at most 18 degrees from the yaw held before this tick's adjustments.
        float yaw = Mth.approachDegrees(previousYaw, combatYaw, 18.0F);
        double previousYawRadians = Math.toRadians(soldier.getYRot());
        double newYawRadians = Math.toRadians(yaw);
        // localX and localZ are the world X and Z of the inputs under the yaw vanilla left. For
        // example, yaw 0 with zza 1 gives (0, 1). At yaw 90 this becomes xxa 1 and zza 0, which
        // still moves along +Z.
        double localX = soldier.xxa * Math.cos(previousYawRadians) - soldier.zza * Math.sin(previousYawRadians);
        double localZ = soldier.zza * Math.cos(previousYawRadians) + soldier.xxa * Math.sin(previousYawRadians);
        soldier.setYRot(yaw);
        soldier.setXxa((float) (localX * Math.cos(newYawRadians) + localZ * Math.sin(newYawRadians)));
        soldier.setZza((float) (localZ * Math.cos(newYawRadians) - localX * Math.sin(newYawRadians)));
        // While turned toward the enemy, stop instead of walking off ground without support ahead.
        if (soldier.onGround() && localX * localX + localZ * localZ > 1.0E-4D && !supportedAhead(localX, localZ)) {
            soldier.getNavigation().stop();
            soldier.setSpeed(0.0F);
            soldier.setXxa(0.0F);
            soldier.setZza(0.0F);
        }
    }

    private boolean supportedAhead(double localX, double localZ) {
        double length = Math.hypot(localX, localZ);
        double look = Math.max(2.0D, soldier.getDeltaMovement().horizontalDistance() * 4.0D);
        // The probe sits along the travel direction, max(2, four ticks of speed) blocks ahead, so
        // 0.3 blocks per tick gives 2. The caller guarantees a non-zero length.
        BlockPos feet = BlockPos.containing(soldier.getX() + localX / length * look, soldier.getY(), soldier.getZ() + localZ / length * look);
        Level level = soldier.level();
        if (!level.hasChunkAt(feet)) return false;
        for (int i = 1; i <= 3; i++) {
            BlockPos pos = feet.below(i);
            BlockState state = level.getBlockState(pos);
            // Fluid counts as unsupported, and the first collidable block counts as support. Three
            // empty blocks mean a drop.
            if (!state.getFluidState().isEmpty()) return false;
            if (!state.getCollisionShape(level, pos).isEmpty()) return true;
        }
        return false;
    }
}
