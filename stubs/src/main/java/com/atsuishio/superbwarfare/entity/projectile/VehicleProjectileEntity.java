// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): the shell, rocket or bomb a vehicle weapon fires.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Flies from the muzzle at the weapon's Velocity, falls by its Gravity, lives ProjectileLife ticks; a hit deals Damage and ExplosionDamage within ExplosionRadius. */
public class VehicleProjectileEntity extends FastThrowableProjectile {
    private static final Holder<DamageType> DAMAGE = Holder.direct(new DamageType("superbwarfare.projectile", 0.1F));
    private double damage, explosionDamage, explosionRadius, gravity;
    private int life = 200;

    public VehicleProjectileEntity(EntityType<? extends VehicleProjectileEntity> type, Level level) { super(type, level); }

    public VehicleProjectileEntity(Level level, Entity shooter, Vec3 muzzle, Vec3 direction, GunData gun) {
        this(ModEntities.projectile(gun.get(GunProp.PROJECTILE).getItemId()), level);
        setOwner(shooter);
        moveTo(muzzle.x, muzzle.y, muzzle.z, 0.0F, 0.0F);
        setDeltaMovement(direction.scale(gun.get(GunProp.VELOCITY)));
        damage = gun.get(GunProp.DAMAGE);
        explosionDamage = gun.get(GunProp.EXPLOSION_DAMAGE);
        explosionRadius = gun.get(GunProp.EXPLOSION_RADIUS);
        gravity = gun.get(GunProp.GRAVITY);
        if (gun.get(GunProp.PROJECTILE_LIFE) > 0) life = gun.get(GunProp.PROJECTILE_LIFE);
    }

    @Override
    public double getCustomGravity() { return gravity; }

    private boolean hittable(Entity e) {
        Entity owner = getOwner();
        return e.isAlive() && (e instanceof LivingEntity || e instanceof VehicleEntity)
                && (owner == null || e != owner && e.getRootVehicle() != owner.getRootVehicle());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        Entity struck = null;
        double best = Double.MAX_VALUE;
        for (Entity e : level().getEntities(this, getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0), this::hittable)) {
            var at = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < best) {
                best = at.get().distanceToSqr(from);
                struck = e;
            }
        }
        if (struck != null) {
            struck.hurt(new DamageSource(DAMAGE, this, getOwner()), (float) damage);
            explode(position().add(to.subtract(from).normalize().scale(Math.sqrt(best))));
        } else if (block.getType() != HitResult.Type.MISS) explode(to);
        else {
            setPos(to);
            setDeltaMovement(getDeltaMovement().add(0.0, -gravity, 0.0));
            if (tickCount > life) discard();
        }
    }

    private void explode(Vec3 at) {
        setPos(at);
        if (explosionRadius > 0)
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(explosionRadius), this::hittable))
                e.hurt(new DamageSource(DAMAGE, this, getOwner()), (float) (explosionDamage * Math.max(0.0, 1.0 - e.position().distanceTo(at) / explosionRadius)));
        discard();
    }
}
