/*
 * A bomb projectile whose flight is simulated on the server, while the client only plays back
 * synced motion and smooths position, rotation and roll. Each server tick, tickMovement first
 * moves the bomb: it advances attitude, roll and velocity through BombFlightPhysics. Then tick
 * decides whether to detonate. An aerial drop detonates on any block or entity hit, or on landing.
 * Any other bomb detonates only when one continuous fall, measured from fallStartY, reaches the
 * configured height. startDetonation hands off to the blast and radiation saved data and discards
 * the entity. The bounding box is rebuilt from the current yaw and pitch, with the position at its
 * bottom centre.
 */
package com.lorrovia.myorderliness.nuclear.entity;

import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.nuclear.NuclearConfig;
import com.lorrovia.myorderliness.nuclear.explosion.HydrogenAftermathSavedData;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastParameters;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastSavedData;
import com.lorrovia.myorderliness.nuclear.physics.BombFlightPhysics;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class PhysicsAtomicBombEntity extends Projectile implements GeoEntity, IEntityWithComplexSpawn {
    /** 飞行方向轴上的模型长度。 */
    public static final float MODEL_WIDTH = 5.0F;
    /** 垂直方向的模型高度。 */
    public static final float MODEL_HEIGHT = 3.0F;
    /** 翻滚计算使用的轴对称模型直径。 */
    public static final float MODEL_DIAMETER = MODEL_HEIGHT;
    /**
     * Built from the model length and height with a density argument of 1.0; subclasses supply
     * their own profile through getFlightProfile, which is what the tick and the NBT clamp read.
     */
    public static final BombFlightPhysics.FlightProfile FLIGHT =
            BombFlightPhysics.uniformDensityProfile(MODEL_WIDTH, MODEL_HEIGHT, 1.0D);
    /**
     * The server writes this after every roll step; clients react in onSyncedDataUpdated by
     * interpolating toward it.
     */
    private static final EntityDataAccessor<Float> FLIGHT_ROLL =
            SynchedEntityData.defineId(PhysicsAtomicBombEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The server republishes the velocity at the end of each movement tick, and the client copies
     * it back into its own velocity every tick.
     */
    private static final EntityDataAccessor<Vector3f> FLIGHT_MOTION =
            SynchedEntityData.defineId(PhysicsAtomicBombEntity.class, EntityDataSerializers.VECTOR3);

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /** 当前飞行翻滚角，单位为度。 */
    private float flightRoll;
    /** 上一逻辑帧翻滚角，供渲染插值使用。 */
    private float previousFlightRoll;
    /** 当前翻滚速度。 */
    private float angularVelocity;
    /** 客户端从同步数据收到的翻滚目标。 */
    private float targetRoll;
    /**
     * Remaining client ticks of roll interpolation; each FLIGHT_ROLL update resets it to 3.
     */
    private int rollLerpSteps;
    /** 客户端位置插值剩余步数。 */
    private int lerpSteps;
    /**
     * Target pose from lerpTo, consumed by tickInterpolation and reported by the lerpTarget
     * getters while lerpSteps is positive.
     */
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private float lerpYaw;
    private float lerpPitch;
    /** 记录本段下落开始时的包围盒中心 Y，NaN 表示尚未开始下落。 */
    private double fallStartY = Double.NaN;
    /**
     * Set once by startDetonation; it blocks a second blast and freezes movement.
     */
    private boolean detonated;
    /**
     * True only when setOwner(Entity) sees the owner riding inside a VehicleEntity, and it is
     * persisted in NBT; it switches detonation from fall distance to first contact.
     */
    private boolean aerialDrop;
    @Nullable
    private UUID ownerUUID;

    public PhysicsAtomicBombEntity(EntityType<? extends PhysicsAtomicBombEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Stores the UUID even when the entity is not loaded or this runs on the client. The entity is
     * resolved only on the server, through the parent's setOwner, so this path leaves aerialDrop
     * untouched. A null UUID only clears the stored UUID.
     */
    public void setOwner(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
        if (uuid != null && this.level() instanceof ServerLevel serverLevel) {
            super.setOwner(serverLevel.getEntity(uuid));
        }
    }

    /**
     * A null owner keeps the previous ownerUUID but clears aerialDrop.
     */
    @Override
    public void setOwner(@Nullable Entity owner) {
        super.setOwner(owner);
        if (owner != null) {
            this.ownerUUID = owner.getUUID();
        }
        this.aerialDrop = owner != null && owner.getRootVehicle() instanceof VehicleEntity;
    }

    public boolean isAerialDrop() {
        return this.aerialDrop;
    }

    /**
     * Excludes other bombs, the owner and the owner's root vehicle, so a bomb released from a
     * vehicle cannot collide with that vehicle.
     */
    @Override
    protected boolean canHitEntity(final Entity entity) {
        Entity owner = this.getOwner();
        return !(entity instanceof PhysicsAtomicBombEntity)
                && entity != owner
                && (owner == null || entity != owner.getRootVehicle())
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitBlock(final BlockHitResult hit) {
        super.onHitBlock(hit);
        // Impact detonation applies only to aerial drops and only on the server; other bombs just
        // stop and wait for the fall-distance check.
        if (this.aerialDrop && !this.level().isClientSide) {
            this.startDetonation();
        }
    }

    @Override
    protected void onHitEntity(final EntityHitResult hit) {
        super.onHitEntity(hit);
        if (this.aerialDrop && !this.level().isClientSide) {
            this.startDetonation();
        }
    }

    @Override
    public void writeSpawnData(final RegistryFriendlyByteBuf buffer) {
        Vec3 motion = this.getDeltaMovement();
        buffer.writeFloat((float) motion.x);
        buffer.writeFloat((float) motion.y);
        buffer.writeFloat((float) motion.z);
    }

    @Override
    public void readSpawnData(final RegistryFriendlyByteBuf buffer) {
        // Also seeds FLIGHT_MOTION, because tickInterpolation overwrites the velocity from that
        // value each tick and would otherwise reset it to the zero default.
        Vector3f motion = new Vector3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        this.entityData.set(FLIGHT_MOTION, motion);
        this.setDeltaMovement(motion.x, motion.y, motion.z);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        return false;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05000000074505806D;
    }

    public float getModelLength() {
        return MODEL_WIDTH;
    }

    public float getModelDiameter() {
        return MODEL_DIAMETER;
    }

    public BombFlightPhysics.FlightProfile getFlightProfile() {
        return FLIGHT;
    }

    public Item getPickupItem() {
        return ModItems.ATOMIC_BOMB.get();
    }

    public String getDeploymentMessageKey() {
        return "alert.myorderliness.atomic_bomb_spawned";
    }

    public String getFallDistanceMessageKey() {
        return "message.myorderliness.bomb_fall_distance";
    }

    public NuclearBlastParameters getBlastParameters() {
        return NuclearBlastParameters.fromConfig();
    }

    public boolean isHydrogenBomb() {
        return false;
    }

    /** 收到速度同步时只更新实体速度，不直接瞬移。 */
    public void lerpMotion(double x, double y, double z) {
        this.setDeltaMovement(x, y, z);
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    /**
     * Takes the shortest path across the ±180 wrap: a previous roll of 170, a current roll of -170
     * and a partial tick of 0.5 give 180, not 0.
     */
    public float getFlightRoll(float partialTick) {
        return Mth.rotLerp(partialTick, this.previousFlightRoll, this.flightRoll);
    }

    /**
     * 服务端负责推进飞行物理，客户端只消费同步后的速度和姿态。
     */
    protected void tickMovement() {
        // Runs on both sides before anything else, so getFlightRoll always blends from the
        // previous tick.
        this.previousFlightRoll = this.flightRoll;

        if (this.level().isClientSide) {
            this.tickInterpolation();
            return;
        }

        if (this.detonated) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }

        Vec3 center = this.getBoundingBox().getCenter();
        // Marks the start of a fall the first time the bomb is seen airborne.
        if (!this.onGround() && Double.isNaN(this.fallStartY)) {
            this.fallStartY = center.y;
        }

        Vec3 velocity = this.getDeltaMovement();
        // A bomb resting on the ground without upward speed skips hit tests, attitude and roll
        // entirely.
        if (!this.onGround() || velocity.y > 0.0D) {
            HitResult impact = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            // A cancelled impact event leaves the flight unchanged. A handled hit can discard the
            // bomb, as an aerial detonation does, or change its velocity, so the velocity is
            // reread afterwards.
            if (impact.getType() != HitResult.Type.MISS && !EventHooks.onProjectileImpact(this, impact)) {
                this.hitTargetOrDeflectSelf(impact);
                if (this.isRemoved()) {
                    return;
                }
                velocity = this.getDeltaMovement();
            }

            this.checkInsideBlocks();
            // 先按速度算出新姿态，只有新姿态的包围盒不与方块重叠时才提交朝向。
            BombFlightPhysics.Attitude attitude = BombFlightPhysics.advanceAttitude(
                    this.getYRot(),
                    this.getXRot(),
                    velocity,
                    this.getFlightProfile());
            Vec3 half = BombFlightPhysics.halfExtents(
                    attitude.yaw(),
                    attitude.pitch(),
                    this.getModelLength(),
                    this.getModelDiameter());
            // The trial box keeps the old centre; if it overlaps blocks, the old yaw and pitch
            // stay while roll and movement still proceed.
            if (this.noPhysics || this.level().noCollision(
                    this,
                    AABB.ofSize(center, 2.0D * half.x, 2.0D * half.y, 2.0D * half.z))) {
                this.setYRot(attitude.yaw());
                this.setXRot(attitude.pitch());
                this.refreshDimensions();
                // position 是底部中心；保持包围盒中心不变，换算出新的底部位置。
                this.setPos(center.x, center.y - half.y, center.z);
            }

            this.angularVelocity = BombFlightPhysics.advanceRollSpeed(
                    this.angularVelocity,
                    velocity,
                    this.isInWater(),
                    this.getFlightProfile());
            // Keeps the roll in the range [-180, 180) so the synced value and the saved value stay
            // bounded.
            this.flightRoll = Mth.wrapDegrees(this.flightRoll + this.angularVelocity);
            this.entityData.set(FLIGHT_ROLL, this.flightRoll);
        }
        // Without this nudge, move would never probe downward, and a bomb whose support was
        // removed would stay marked as on the ground.
        if (this.onGround() && velocity.y == 0.0D) {
            // 着地静止时施加一次重力，让下面的 move 重新检测是否仍然着地。
            velocity = velocity.add(0.0D, -this.getGravity(), 0.0D);
        }

        this.setDeltaMovement(velocity);
        this.move(MoverType.SELF, velocity);

        // Landing stops the bomb dead, with no sliding, bouncing or spin carried over.
        if (this.onGround()) {
            this.setDeltaMovement(Vec3.ZERO);
            this.angularVelocity = 0.0F;
        } else if (Double.isNaN(this.fallStartY)) {
            // 本次移动后离地，记录下落起点。
            this.fallStartY = center.y;
        }
        // Gravity and drag are applied to the velocity after the move, so they take effect on the
        // next tick's move.
        if (!this.onGround()) {
            // 空中时推进重力与阻力。
            this.setDeltaMovement(BombFlightPhysics.advanceVelocity(
                    this.getDeltaMovement(),
                    this.isNoGravity(),
                    this.isInWater()));
        }

        Vec3 motion = this.getDeltaMovement();
        this.entityData.set(FLIGHT_MOTION, new Vector3f((float) motion.x, (float) motion.y, (float) motion.z));
    }

    /** 客户端应用同步后的速度，并平滑插值位置、朝向和翻滚角。 */
    private void tickInterpolation() {
        // Client velocity is never simulated locally; it always mirrors the server's last
        // published value.
        Vector3f motion = this.entityData.get(FLIGHT_MOTION);
        this.setDeltaMovement(motion.x, motion.y, motion.z);
        if (this.rollLerpSteps > 0) {
            // A fraction of 1/steps converges exactly: with 3 steps the roll moves 1/3, then 1/2,
            // then all of the remaining gap.
            this.flightRoll = Mth.rotLerp(1.0F / this.rollLerpSteps, this.flightRoll, this.targetRoll);
            this.rollLerpSteps--;
        }
        if (this.lerpSteps > 0) {
            // Uses the same 1/steps scheme for position and yaw. Pitch uses a plain lerp, since it
            // does not wrap.
            double fraction = 1.0D / this.lerpSteps;
            double x = Mth.lerp(fraction, this.getX(), this.lerpX);
            double y = Mth.lerp(fraction, this.getY(), this.lerpY);
            double z = Mth.lerp(fraction, this.getZ(), this.lerpZ);
            this.setYRot(Mth.rotLerp((float) fraction, this.getYRot(), this.lerpYaw));
            this.setXRot(Mth.lerp((float) fraction, this.getXRot(), this.lerpPitch));
            // Dimensions are refreshed before setPos, so the new box follows the interpolated
            // rotation.
            this.refreshDimensions();
            this.setPos(x, y, z);
            this.lerpSteps--;
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        if (!this.level().isClientSide) {
            // On the server, the dimensions are refreshed because the box depends on the rotation
            // just applied.
            super.lerpTo(x, y, z, yaw, pitch, steps);
            this.refreshDimensions();
            return;
        }
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYaw = yaw;
        this.lerpPitch = pitch;
        // Caps client smoothing at 1 to 5 ticks: a request of 10 steps becomes 5, and 0 becomes 1.
        this.lerpSteps = Math.clamp(steps, 1, 5);
    }

    /**
     * While interpolating, the lerpTarget getters report where the bomb is heading rather than
     * where it is drawn now.
     */
    public double lerpTargetX() {
        return this.lerpSteps > 0 ? this.lerpX : this.getX();
    }

    public double lerpTargetY() {
        return this.lerpSteps > 0 ? this.lerpY : this.getY();
    }

    public double lerpTargetZ() {
        return this.lerpSteps > 0 ? this.lerpZ : this.getZ();
    }

    public float lerpTargetYRot() {
        return this.lerpSteps > 0 ? this.lerpYaw : this.getYRot();
    }

    public float lerpTargetXRot() {
        return this.lerpSteps > 0 ? this.lerpPitch : this.getXRot();
    }

    @Override
    public void onSyncedDataUpdated(@NotNull EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (FLIGHT_ROLL.equals(key) && this.level().isClientSide) {
            this.targetRoll = this.entityData.get(FLIGHT_ROLL);
            this.rollLerpSteps = 3;
        }
    }

    @Override
    public void tick() {
        // Movement runs before the detonation checks, so those checks see this tick's landing.
        super.tick();
        this.tickMovement();

        if (!this.level().isClientSide) {
            if (this.detonated) {
                return;
            }
            if (this.aerialDrop && this.onGround()) {
                this.startDetonation();
                return;
            }
            if (!this.onGround()) {
                if (Double.isNaN(this.fallStartY)) {
                    this.fallStartY = this.getBoundingBox().getCenter().y;
                }
            } else if (!Double.isNaN(this.fallStartY)) {
                // 只统计本段连续下落；落地后清除起点。
                float fallDistance = (float) (this.fallStartY - this.getBoundingBox().getCenter().y);
                this.fallStartY = Double.NaN;
                if (this.ownerUUID != null) {
                    // Only a player present in this same level receives the message.
                    Player owner = this.level().getPlayerByUUID(this.ownerUUID);
                    if (owner != null) {
                        owner.sendSystemMessage(Component.translatable(
                                this.getFallDistanceMessageKey(),
                                String.format("%.1f", fallDistance)));
                    }
                }
                // The config value is cast to int before the comparison.
                if (fallDistance >= (int) NuclearConfig.AtomBomHeight.get()) {
                    this.startDetonation();
                }
            }
        }
    }

    protected void startDetonation() {
        // The flag makes repeat calls harmless, because hit callbacks and the tick can both reach
        // this in the same tick; the client never detonates.
        if (this.detonated || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        this.detonated = true;
        NuclearBlastSavedData.detonate(
                serverLevel,
                this.getBoundingBox().getCenter(),
                this.getBlastParameters(),
                this.isHydrogenBomb(),
                this);
        // Atomic radiation is added only for non-hydrogen bombs, so the subclass skips this step.
        if (!this.isHydrogenBomb()) {
            HydrogenAftermathSavedData.get(serverLevel)
                    .addAtomicRadiation(serverLevel, this.getBoundingBox().getCenter());
        }
        this.discard();
    }

    @Override
    @NotNull
    public InteractionResult interact(@NotNull Player player, @NotNull InteractionHand hand) {
        // Only the main hand counts, so one click is not handled twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        // Sneaking with an empty hand picks the bomb up. The item goes to the inventory, or drops
        // at the bomb when the inventory is full, and the entity is removed only on the server.
        if (player.getItemInHand(hand).isEmpty() && player.isShiftKeyDown()) {
            if (!this.level().isClientSide) {
                ItemStack bombStack = new ItemStack(this.getPickupItem());
                if (!player.addItem(bombStack)) {
                    this.spawnAtLocation(bombStack);
                }
                this.discard();
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }

        return super.interact(player, hand);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.@NotNull Builder builder) {
        builder.define(FLIGHT_ROLL, 0.0F);
        builder.define(FLIGHT_MOTION, new Vector3f());
    }

    /**
     * Spawns 0.2 blocks above the given Y and sets no owner, so aerialDrop starts false.
     */
    public static PhysicsAtomicBombEntity create(Level level, double x, double y, double z) {
        PhysicsAtomicBombEntity bomb = new PhysicsAtomicBombEntity(ModEntities.ATOMIC_BOMB.get(), level);
        bomb.setPos(x, y + 0.2D, z);
        return bomb;
    }

    @Override
    @NotNull
    public EntityDimensions getDimensions(@NotNull Pose pose) {
        // The width is twice the larger horizontal half-extent. makeBoundingBox overrides the
        // actual box, so its x and z spans can still differ.
        Vec3 half = BombFlightPhysics.halfExtents(
                this.getYRot(), this.getXRot(), this.getModelLength(), this.getModelDiameter());
        return EntityDimensions.scalable((float) (2.0D * Math.max(half.x, half.z)), (float) (2.0D * half.y));
    }

    @Override
    @NotNull
    protected AABB makeBoundingBox() {
        // position 是底部中心；按当前姿态构造轴对齐包围盒。
        Vec3 half = BombFlightPhysics.halfExtents(
                this.getYRot(), this.getXRot(), this.getModelLength(), this.getModelDiameter());
        return new AABB(this.getX() - half.x, this.getY(), this.getZ() - half.z,
                this.getX() + half.x, this.getY() + 2.0D * half.y, this.getZ() + half.z);
    }

    @Override
    public boolean fudgePositionAfterSizeChange(final EntityDimensions dimensions) {
        // 尺寸变化时禁止原版修正 position，位置完全由飞行物理决定。
        return false;
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("FlightRoll", this.flightRoll);
        tag.putBoolean("AerialDrop", this.aerialDrop);
        tag.putFloat("FlightAngularVelocity", this.angularVelocity);
        // A bomb that is not falling saves no key, which loads back as NaN.
        if (Double.isFinite(this.fallStartY)) {
            tag.putDouble("FallStartCenterY", this.fallStartY);
        }
        if (this.ownerUUID != null) {
            tag.putUUID("Owner", this.ownerUUID);
        }
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.aerialDrop = tag.getBoolean("AerialDrop");
        float savedRoll = tag.getFloat("FlightRoll");
        // A non-finite roll loads as 0. The previous roll is set equal to it, so nothing sweeps on
        // the first frame.
        this.flightRoll = Float.isFinite(savedRoll) ? Mth.wrapDegrees(savedRoll) : 0.0F;
        this.previousFlightRoll = this.flightRoll;
        float savedAngularVelocity = tag.getFloat("FlightAngularVelocity");
        // A negative or excessive saved speed is clamped into the range 0 to maxRollSpeed.
        this.angularVelocity = Float.isFinite(savedAngularVelocity)
                ? Math.clamp(savedAngularVelocity, 0.0F, this.getFlightProfile().maxRollSpeed())
                : 0.0F;
        this.fallStartY = tag.contains("FallStartCenterY")
                ? tag.getDouble("FallStartCenterY") : Double.NaN;
        if (!Double.isFinite(this.fallStartY)) {
            // 非有限值视为尚未开始下落。
            this.fallStartY = Double.NaN;
        }
        // Resyncs the roll and rebuilds the box from the rotation that the parent class just
        // loaded. detonated is not saved.
        this.entityData.set(FLIGHT_ROLL, this.flightRoll);
        this.refreshDimensions();
        if (tag.hasUUID("Owner")) {
            this.ownerUUID = tag.getUUID("Owner");
        }
    }
}
