/*
 * Spreads bombs released from a B2BomberEntity over ground targets and steers each bomb onto its
 * target. cell is a separate helper that maps a release index to a point on a grid of 144 by 144
 * blocks around a centre block. When a projectile joins a server level, launched checks that its
 * owner rides the bomber and that it is one of two bomb types. It then takes the plane's next
 * release target, stores it in the bomb's persistent data, and sets the horizontal velocity so the
 * bomb arrives over the target as it falls.
 */
package com.lorrovia.myorderliness.b2;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "myorderliness")
public final class B2Coverage {
    public static Vec3 cell(BlockPos center, Vec3 forward, int index, int count) {
        // Picks about a 5:3 column-to-row grid; for 12 bombs, sqrt(12*5/3)=4.47, giving 5 columns
        // and (12+4)/5=3 rows.
        int columns = Math.max(1, (int) Math.ceil(Math.sqrt(Math.max(1, count) * 5D / 3D)));
        int rows = (count + columns - 1) / columns;
        int row = index / columns;
        int column = index % columns;
        // Reverse alternate rows so consecutive releases stay adjacent.
        if ((row & 1) != 0) column = columns - 1 - column;
        // Spreads columns and rows evenly from -72 to +72 blocks; index 6 of 12 is row 1, column 1
        // reversed to 3, so x=-72+144*3/4=36 and z=-72+144*1/2=0.
        double x = columns == 1 ? 0D : -72D + 144D * column / (columns - 1);
        double z = rows == 1 ? 0D : -72D + 144D * row / (rows - 1);
        // A horizontal vector perpendicular to forward; the offsets are in blocks only when
        // forward has unit length.
        Vec3 right = new Vec3(forward.z, 0D, -forward.x);
        return Vec3.atCenterOf(center).add(right.scale(x)).add(forward.scale(z));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void launched(EntityJoinLevelEvent event) {
        // Runs at highest priority on the server only, and only for projectiles whose owner
        // currently rides a B2BomberEntity.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof Projectile bomb)
            || bomb.getOwner() == null || !(bomb.getOwner().getVehicle() instanceof B2BomberEntity plane)) return;
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(bomb.getType()).toString();
        if (!type.equals("superbwarfare:sc_250") && !type.equals("superbwarfare:sc_50")) return;

        // Only these two registry ids reach here, and each maps to the group name passed to the
        // plane; a null target leaves the bomb's motion untouched.
        Vec3 target = plane.takeReleaseTarget(type.equals("superbwarfare:sc_250") ? "MediumBomb" : "SmallBomb");
        Vec3 motion = bomb.getDeltaMovement();
        if (target == null) return;

        CompoundTag tag = bomb.getPersistentData();
        tag.putDouble("B2CellX", target.x);
        tag.putDouble("B2CellY", target.y);
        tag.putDouble("B2CellZ", target.z);
        // Gravity is floored so the division below stays finite; FastThrowableProjectile supplies
        // its own value and every other projectile assumes 0.06.
        double gravity = bomb instanceof FastThrowableProjectile fast ? fast.getCustomGravity() : 0.06D;
        gravity = Math.max(.005D, gravity);
        double height = Math.max(1D, bomb.getY() - target.y);
        double vy = motion.y;
        // Positive root of g*n*n/2 - (vy + g/2)*n - h = 0, the tick count at which per-tick drops
        // of vy, vy-g, vy-2g and so on add up to -h, with drag ignored. For vy=0, g=0.06 and h=100
        // it is (0.03+3.464)/0.06, about 58 ticks.
        double fall = (vy + gravity * .5D + Math.sqrt(
                Math.pow(vy + gravity * .5D, 2) + 2D * gravity * height)) / gravity;
        fall = Math.clamp(fall, 1D, 240D);
        // Vertical speed is kept, and the horizontal gap is split evenly over the fall, so a
        // 58-block offset gives 1 block per tick.
        bomb.setDeltaMovement((target.x - bomb.getX()) / fall, vy,
                (target.z - bomb.getZ()) / fall);
    }

    private B2Coverage() {
    }
}
