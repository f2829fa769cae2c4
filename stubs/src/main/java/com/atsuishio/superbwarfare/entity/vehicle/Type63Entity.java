// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle;

import java.util.List;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.projectile.VehicleProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.projectile.MediumRocketItem;
import com.atsuishio.superbwarfare.tools.OBB;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Type63Entity extends VehicleEntity {
    public static final EntityDataAccessor<Float> BODY_YAW = SynchedEntityData.defineId(Type63Entity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> TARGET_YAW = SynchedEntityData.defineId(Type63Entity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> TARGET_PITCH = SynchedEntityData.defineId(Type63Entity.class, EntityDataSerializers.FLOAT);

    public Type63Entity(EntityType<?> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BODY_YAW, 0.0F);
        builder.define(TARGET_YAW, 0.0F);
        builder.define(TARGET_PITCH, 0.0F);
    }

    @Override
    public int getContainerSize() { return 12; }

    public List<OBB> getBarrelObbs() { return getOBBs().stream().filter(obb -> obb.part == OBB.Part.TURRET).toList(); }

    public Vec3 getShootPos(float partialTicks) { return getShootPos("Main", partialTicks); }

    public double getProjectileVelocity(String name) {
        GunData gun = getGunData(name);
        return gun == null ? 0.0 : gun.get(GunProp.VELOCITY);
    }

    public double getProjectileGravity(String name) {
        GunData gun = getGunData(name);
        return gun == null ? 0.0 : gun.get(GunProp.GRAVITY);
    }

    /**
     * Fires the rocket loaded in a tube: it leaves the slot and flies from the shoot position along the turret's yaw and pitch at
     * the Main weapon's velocity, falling by its gravity, and explodes where it lands. It is let go where its line clears the
     * launcher's own hull, so it does not strike the launcher.
     */
    public void shoot(Player player, int slot) {
        ItemStack rocket = getItem(slot);
        if (!(rocket.getItem() instanceof MediumRocketItem)) return;
        rocket.shrink(1);
        if (rocket.isEmpty()) setItem(slot, ItemStack.EMPTY);
        if (level().isClientSide) return;
        Vec3 from = getShootPos(1.0F), direction = getBarrelVector(1.0F);
        from = getBoundingBox().inflate(0.5).clip(from.add(direction.scale(4.0)), from).orElse(from);
        level().addFreshEntity(new VehicleProjectileEntity(level(), player, from, direction, getGunData("Main")));
    }
}
