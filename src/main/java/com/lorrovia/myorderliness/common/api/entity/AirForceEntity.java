/*
 * Runs a soldier that fights on foot with guns and hands control to the vehicle-serving goals when
 * it sits in an authorized aircraft. While it is in such a vehicle, the foot goals switch off and
 * its target is cleared every tick. The fly-to target and the patrol centre are server fields that
 * share four synced data slots, so the client sees whichever was set last. startRiding records the
 * boarding position and yaw on the server. A load from NBT sets a one-shot flag so the saved
 * boarding position survives the remount that follows.
 */
package com.lorrovia.myorderliness.common.api.entity;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.combat.SoldierLookControl;
import com.lorrovia.myorderliness.common.api.entity.goal.Ah6AndMi28ServingGoal;
import com.lorrovia.myorderliness.common.api.entity.goal.AirShipServerGoal;
import com.lorrovia.myorderliness.common.api.entity.goal.FormationGoal;
import com.lorrovia.myorderliness.common.api.entity.goal.GunAttackGoal;
import com.lorrovia.myorderliness.common.api.entity.goal.PlaneServingGoal;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 同时覆盖飞机兵所有任务的唯一 AI 类。
 * 普通战士行为由 FormationGoal + GunAttackGoal 处理；
 * 飞行器相关行为由 PlaneServingGoal / AirShipServerGoal 处理。
 */
public class AirForceEntity extends AbstractSoldier implements RangedAttackMob {

    private static final double RANGED_RANGE = 24.0;
    private static final double ABANDON_BUFFER = 6.0;

    // ── 同步数据：飞行导航目标 ───────────────────────────────────────────────
    private static final EntityDataAccessor<Boolean> DATA_FLY_ACTIVE =
            SynchedEntityData.defineId(AirForceEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The three coordinate slots mean something only while DATA_FLY_ACTIVE is true; otherwise they
     * may hold stale or default values.
     */
    private static final EntityDataAccessor<Integer> DATA_FLY_TARGET_X =
            SynchedEntityData.defineId(AirForceEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FLY_TARGET_Y =
            SynchedEntityData.defineId(AirForceEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FLY_TARGET_Z =
            SynchedEntityData.defineId(AirForceEntity.class, EntityDataSerializers.INT);

    @Override
    protected void defineSynchedData(SynchedEntityData.@NotNull Builder builder) {
        super.defineSynchedData(builder);
        // The parent's entries are defined first, then this class's: no target, and coordinates at
        // 0,0,0.
        builder.define(DATA_FLY_ACTIVE,  false);
        builder.define(DATA_FLY_TARGET_X, 0);
        builder.define(DATA_FLY_TARGET_Y, 0);
        builder.define(DATA_FLY_TARGET_Z, 0);
    }
    // ─────────────────────────────────────────────────────────────────────────

    private boolean awaitingPosition = false;
    /** 上载具时记录的载具位置与朝向。 */
    @Nullable
    private BlockPos boardPos = null;
    /**
     * Meaningful only while boardPos is non-null; it is saved and loaded only together with
     * boardPos.
     */
    private float boardYaw = 0f;
    /** 从 NBT 读取后置 true，跳过下一次上载具时的自动记录（仅 transient）。 */
    private transient boolean boardPosProtected = false;
    /** 当前飞行目标；客户端通过 DATA_FLY_* 同步数据读取。 */
    @Nullable private BlockPos flyToTarget = null;
    /** 巡逻中心点。 */
    @Nullable private BlockPos patrolCenter = null;

    public AirForceEntity(EntityType<? extends AbstractSoldier> type, Level level) {
        super(type, level);
        // 驾驶固定翼时跳过视线控制
        this.lookControl = new SoldierLookControl(this) {
            @Override
            public void tick() {
                // The normal look tick is skipped only when both conditions hold, so the soldier
                // still turns its head in a helicopter or in a seat it is not authorized for.
                if (!isVehicleAuthorized() || !FlightVehicleProfile.isFixedWing(getVehicle())) {
                    super.tick();
                }
            }
        };
    }

    @Override
    public SoldierType getSoldierType() { return SoldierType.AIR_FORCE; }

    @Override
    protected boolean isMainHandWeapon(ItemStack stack) {
        // 飞机兵额外接受所有枪械
        return stack.getItem() instanceof GunItem || super.isMainHandWeapon(stack);
    }

    @Override
    public boolean startRiding(@NotNull Entity entity, boolean force) {
        // The position is recorded only if the mount succeeded and only on the server.
        boolean result = super.startRiding(entity, force);
        // 仅在服务端记录上载具时的位置
        if (result && !level().isClientSide) {
            // After a load, the first successful mount keeps the saved position, and the flag is
            // then cleared. Later mounts overwrite boardPos and boardYaw with the new vehicle's
            // block position and yaw.
            if (!boardPosProtected) {
                boardPos = entity.blockPosition();
                boardYaw = entity.getYRot();
            }
            boardPosProtected = false;
        }
        return result;
    }

    @Override
    public boolean isAlwaysTicking() {
        // 驾驶固定翼时始终保持 tick
        return super.isAlwaysTicking()
                || (isVehicleAuthorized() && FlightVehicleProfile.isFixedWing(getVehicle()));
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * This overwrites the shared synced slots but leaves patrolCenter as it is.
     */
    public void startFlyTo(BlockPos target) {
        this.flyToTarget = target;
        syncNavTarget(target);
    }

    /**
     * Like startFlyTo, this replaces whatever fly-to target the client was shown; flyToTarget
     * itself is not cleared.
     */
    public void startPatrol(BlockPos center) {
        this.patrolCenter = center;
        syncNavTarget(center);
    }

    /** 把当前导航目标同步进 DATA_FLY_*；null 表示无目标。 */
    public void syncNavTarget(@Nullable BlockPos target) {
        // On null only the flag is cleared, and the old coordinates stay in their slots, so
        // readers must check isFlyToActive before using the getters.
        if (target == null) {
            entityData.set(DATA_FLY_ACTIVE, false);
        } else {
            entityData.set(DATA_FLY_ACTIVE, true);
            entityData.set(DATA_FLY_TARGET_X, target.getX());
            entityData.set(DATA_FLY_TARGET_Y, target.getY());
            entityData.set(DATA_FLY_TARGET_Z, target.getZ());
        }
    }

    /**
     * Because the slots are shared, this also hides an active patrol centre from the client, even
     * though patrolCenter is still set on the server.
     */
    public void clearFlyTo() {
        this.flyToTarget = null;
        syncNavTarget(null);
    }

    @Nullable public BlockPos getFlyToTarget() { return flyToTarget; }

    public boolean isFlyToActive() { return entityData.get(DATA_FLY_ACTIVE); }

    public int getFlyTargetX() { return entityData.get(DATA_FLY_TARGET_X); }
    public int getFlyTargetY() { return entityData.get(DATA_FLY_TARGET_Y); }
    public int getFlyTargetZ() { return entityData.get(DATA_FLY_TARGET_Z); }

    /**
     * Like clearFlyTo, this clears the shared flag even if a fly-to target is still stored.
     */
    public void stopPatrol() {
        this.patrolCenter = null;
        syncNavTarget(null);
    }

    @Nullable public BlockPos getPatrolCenter() { return patrolCenter; }

    @Nullable public BlockPos getBoardPos() { return boardPos; }
    public float getBoardYaw() { return boardYaw; }

    // ── AI ───────────────────────────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // Formation at priority 0 comes first. Gun attack and the two aircraft goals share
        // priority 1, the helicopter goal and stroll share 2, and looking at players is 3; lower
        // numbers take precedence when their flags conflict.
        goalSelector.addGoal(0, new FormationGoal(this, 1.0));
        // The strafe distance works out to 24 - 1 = 23, which keeps strafing one block inside the
        // ranged range.
        goalSelector.addGoal(1, new GunAttackGoal(this, new GunAttackGoal.Config()
                .rangedRange(RANGED_RANGE)
                .abandonBuffer(ABANDON_BUFFER)
                .strafeDistance(RANGED_RANGE - 1)
                .speed(1.9)
                .speedPerRank(0.1)
                .canMelee(true)
                .aimTime(2, 2)) {

            @Override
            public boolean canUse() {
                // While the soldier is in an authorized vehicle, gun attack neither starts nor
                // continues, so the serving goals own its behaviour there.
                return !isVehicleAuthorized() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !isVehicleAuthorized() && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(1, new PlaneServingGoal(this));
        goalSelector.addGoal(1, new AirShipServerGoal(this));
        goalSelector.addGoal(2, new Ah6AndMi28ServingGoal(this));
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 1.0) {
            @Override
            public boolean canUse() {
                // A stroll starts only on foot, with no engagement target and no GUI open.
                // canContinueToUse does not check the engagement target, so a stroll already under
                // way is not cut short when a target appears.
                return !isVehicleAuthorized()
                        && getEngagementTarget() == null
                        && !isGuiOpen()
                        && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !isVehicleAuthorized()
                        && !isGuiOpen()
                        && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 32f) {
            @Override public boolean canUse() {
                // This applies only on foot with no target, and only for players within 32 blocks.
                return !isVehicleAuthorized() && getTarget() == null && super.canUse();
            }
        });
        targetSelector.addGoal(0, FOFISystem.targetGoal(this));
    }

    @Override
    protected void tickSoldierAI() {
        // The target is cleared each tick while driving, in case any target goal set one.
        super.tickSoldierAI();
        // 驾驶载具时清除攻击目标
        if (isVehicleAuthorized()) {
            setTarget(null);
        }
        // isPassenger is true in any vehicle, authorized or not, so the handheld weapon only ticks
        // on foot.
        if (!isPassenger()) {
            tickHandheldWeapon();
        }
    }

    @Override
    public void performRangedAttack(@NotNull LivingEntity target, float distanceFactor) {
        // The distance factor is ignored; firing goes entirely through the handheld weapon logic.
        fireHandheldWeapon(target);
    }

    @Override
    public void die(@NotNull DamageSource cause) {
        // The binding is cleared on the server before the parent's death handling runs.
        if (!level().isClientSide) {
            clearVehicleBinding();
        }
        super.die(cause);
    }

    /**
     * This looks up the bound vehicle by UUID in the server level and removes its "SoldierOwner"
     * persistent tag. If the vehicle is not loaded, getEntity returns null: the UUID is still
     * cleared here, but the tag stays on the vehicle. On a client level, nothing happens.
     */
    public void clearVehicleBinding() {
        UUID uuid = getBoundVehicleUuid();
        if (uuid != null && level() instanceof ServerLevel serverLevel) {
            Entity vehicle = serverLevel.getEntity(uuid);
            if (vehicle != null) {
                vehicle.getPersistentData().remove("SoldierOwner");
            }
            setBoundVehicleUuid(null);
        }
    }

    public boolean isAwaitingPosition() { return awaitingPosition; }

    public void setAwaitingPosition(boolean awaiting) {
        // Starting to wait drops the target and halts pathing. Passing false only clears the flag
        // and does not resume anything.
        this.awaitingPosition = awaiting;
        if (awaiting) {
            setTarget(null);
            getNavigation().stop();
        }
    }

    // ── 序列化 ────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        // Each position group is written only when non-null, so on load the absence of its X key
        // means null.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AwaitingPosition", awaitingPosition);
        if (boardPos != null) {
            tag.putInt("BoardPosX", boardPos.getX());
            tag.putInt("BoardPosY", boardPos.getY());
            tag.putInt("BoardPosZ", boardPos.getZ());
            tag.putFloat("BoardYaw", boardYaw);
        }
        if (flyToTarget != null) {
            tag.putInt("FlyToTargetX", flyToTarget.getX());
            tag.putInt("FlyToTargetY", flyToTarget.getY());
            tag.putInt("FlyToTargetZ", flyToTarget.getZ());
        }
        if (patrolCenter != null) {
            tag.putInt("PatrolCenterX", patrolCenter.getX());
            tag.putInt("PatrolCenterY", patrolCenter.getY());
            tag.putInt("PatrolCenterZ", patrolCenter.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A saved boarding position also arms boardPosProtected for the next mount.
        this.awaitingPosition = tag.getBoolean("AwaitingPosition");
        if (tag.contains("BoardPosX")) {
            boardPos = new BlockPos(tag.getInt("BoardPosX"), tag.getInt("BoardPosY"), tag.getInt("BoardPosZ"));
            boardYaw = tag.getFloat("BoardYaw");
            boardPosProtected = true;
        }
        if (tag.contains("FlyToTargetX")) {
            flyToTarget = new BlockPos(tag.getInt("FlyToTargetX"), tag.getInt("FlyToTargetY"), tag.getInt("FlyToTargetZ"));
            // These writes match syncNavTarget(flyToTarget).
            entityData.set(DATA_FLY_ACTIVE, true);
            entityData.set(DATA_FLY_TARGET_X, flyToTarget.getX());
            entityData.set(DATA_FLY_TARGET_Y, flyToTarget.getY());
            entityData.set(DATA_FLY_TARGET_Z, flyToTarget.getZ());
        }
        // This is read after the fly-to target, so if both were saved the synced slots end up
        // showing the patrol centre. For example, fly-to (10,64,10) with patrol (0,70,0) shows
        // (0,70,0).
        if (tag.contains("PatrolCenterX")) {
            patrolCenter = new BlockPos(tag.getInt("PatrolCenterX"), tag.getInt("PatrolCenterY"), tag.getInt("PatrolCenterZ"));
            syncNavTarget(patrolCenter);
        }
    }
}
