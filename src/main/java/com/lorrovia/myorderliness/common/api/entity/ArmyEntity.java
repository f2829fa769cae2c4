/*
 * Runs a ground soldier that fights on foot with guns and, from the driver seat of a drivable
 * ground vehicle, steers it through a TankController while a TankCombatController handles combat.
 * Orders such as startDriveTo, driveBack and startPatrol only set driveTarget and the patrol
 * flags. Each server aiStep first discards both controllers if the vehicle has changed. It then
 * runs tickTankDrive, which pushes driveTarget to the controller and, on arrival, clears it and
 * picks the next patrol point. tickTankCombat runs last. The controllers are transient and rebuilt
 * lazily, while targets, patrol state and the boarding position persist to NBT.
 */
package com.lorrovia.myorderliness.common.api.entity;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.entity.goal.ArmyServingGoal;
import com.lorrovia.myorderliness.common.api.entity.goal.FormationGoal;
import com.lorrovia.myorderliness.common.api.entity.goal.GunAttackGoal;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.GroundVehicleProfile;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.TankCombatController;
import com.lorrovia.myorderliness.common.api.entity.helper.tank.TankController;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArmyEntity extends AbstractSoldier implements RangedAttackMob {

    /**
     * True only after driveBack succeeds; isReturning also requires a pending driveTarget.
     */
    private boolean returning      = false;
    private boolean awaitingPosition = false;
    @Nullable private BlockPos   driveTarget     = null;
    // 非持久化的缓存字段，按需重建。
    @Nullable private transient TankController tankCtrl = null;
    @Nullable private BlockPos   boardPos        = null;
    /**
     * A one-shot flag set by NBT load, so the first mount after loading keeps the saved boardPos.
     */
    private transient boolean boardPosProtected = false;
    @Nullable private BlockPos   patrolCenter             = null;
    private boolean              patrolling               = false;
    @Nullable private transient TankCombatController combat = null;
    /**
     * Holds the vehicle seen on the last aiStep and is used to detect a vehicle change.
     */
    @Nullable private transient VehicleEntity controlledVehicle = null;

    public ArmyEntity(EntityType<? extends AbstractSoldier> type, Level level) {
        super(type, level);
    }

    @Override
    public SoldierType getSoldierType() { return SoldierType.ARMY; }

    public boolean isAwaitingPosition() { return awaitingPosition; }

    public void setAwaitingPosition(boolean awaiting) {
        this.awaitingPosition = awaiting;
        if (awaiting) {
            setTarget(null);
            getNavigation().stop();
        }
    }

    @Override
    public boolean startRiding(@NotNull Entity entity, boolean force) {
        boolean result = super.startRiding(entity, force);
        if (result && !level().isClientSide) {
            // Unlike the aircraft soldier, this records only the block position, not the yaw.
            if (!boardPosProtected) boardPos = entity.blockPosition();
            boardPosProtected = false;
        }
        return result;
    }

    @Nullable public BlockPos getBoardPos() { return boardPos; }

    /**
     * This resets returning, which is why driveBack sets it only after calling here. Navigation
     * starts at once only from seat 0 of a drivable vehicle. Otherwise the target is stored, but
     * the next tickTankDrive clears it unless the soldier is driving by then.
     */
    public void startDriveTo(BlockPos target) {
        this.returning = false;
        this.driveTarget = target;
        var vehicle = getVehicle();
        if (vehicle instanceof VehicleEntity uav
                && uav.getNthEntity(0) == this
                && GroundVehicleProfile.canDrive(uav)) {
            if (tankCtrl == null) {
                tankCtrl = new TankController(vehicle);
            }
            tankCtrl.navigateTo(target);
        }
    }

    /**
     * Any patrol is ended first. The home position is the vehicle's return point if one is set,
     * otherwise the boarding position. If neither exists, driving stops and the result is false.
     */
    public boolean driveBack() {
        this.patrolling    = false;
        this.patrolCenter            = null;
        BlockPos homePos = (getVehicle() instanceof VehicleEntity uav)
                ? ReturnPointEditPayload.readReturnPos(uav) : null;
        if (homePos == null) homePos = boardPos;
        if (homePos != null) {
            startDriveTo(homePos);
            this.returning = true;
            return true;
        }
        clearDriveTo();
        return false;
    }

    /**
     * The controller is stopped and then dropped; the next drive tick builds a fresh one.
     */
    public void clearDriveTo() {
        this.returning = false;
        this.driveTarget = null;
        if (tankCtrl != null) {
            tankCtrl.stop();
            tankCtrl = null;
        }
    }

    public boolean isReturning() { return returning && driveTarget != null; }

    /**
     * While the soldier is in an operable ground vehicle, every target is replaced by null, so the
     * mob target stays empty and combat goes through TankCombatController.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        super.setTarget(getVehicle() instanceof VehicleEntity uav
                && GroundVehicleProfile.canOperate(uav)
                ? null
                : target);
    }

    public boolean hasDriveTarget() { return driveTarget != null; }

    public void startPatrol(BlockPos center) {
        this.patrolCenter = center;
        this.patrolling             = true;
        // The first leg drives to the centre itself; each later leg comes from pickNextPatrolPoint
        // on arrival.
        startDriveTo(center);
    }

    public void stopPatrol() {
        this.patrolling              = false;
        this.patrolCenter            = null;
        clearDriveTo();
    }

    /**
     * Unlike stopPatrol, this keeps the current driveTarget, so the vehicle finishes its leg and
     * then stops without picking another point.
     */
    public void cancelPatrol() {
        this.patrolling    = false;
        this.patrolCenter            = null;
    }

    public boolean isPatrolling() { return patrolling; }

    private void pickNextPatrolPoint() {
        if (patrolCenter == null || !patrolling) return;
        // nextInt(129) gives 0 to 128, so each offset is -64 to 64 inclusive. For example, centre
        // (100,70,200) with dx -64 and dz 30 gives (36,70,230), keeping the centre's Y.
        int dx = random.nextInt(129) - 64;
        int dz = random.nextInt(129) - 64;
        int y = patrolCenter.getY();
        startDriveTo(new BlockPos(patrolCenter.getX() + dx, y, patrolCenter.getZ() + dz));
    }

    public net.minecraft.core.BlockPos getPatrolCenter() { return patrolCenter; }

    public net.minecraft.world.entity.Entity getCombatTarget() {
        // Returns null when no combat controller exists.
        return combat == null ? null : combat.target();
    }
    public com.lorrovia.myorderliness.common.api.entity.helper.tank.TankController getTankController() { return tankCtrl; }

    private void tickTankCombat() {
        // Combat runs only while the soldier is authorized in an operable vehicle and is its
        // coordinator; otherwise the controller is dropped so that a fresh one is built later.
        if (!(getVehicle() instanceof VehicleEntity vehicle)
                || !GroundVehicleProfile.canOperate(vehicle)
                || !isVehicleAuthorized()
                || TankCombatController.coordinator(vehicle) != this) {
            combat = null;
            return;
        }
        if (combat == null) {
            combat = new TankCombatController(vehicle, this);
        }
        // The drive controller is passed only when this soldier is the driver. The second argument
        // reports whether a drive order is pending.
        TankController ctrl = vehicle.getNthEntity(0) == this ? tankCtrl : null;
        combat.tick(ctrl, driveTarget != null);
    }

    @Override
    protected void registerGoals() {
        // ArmyServingGoal at priority 1 outranks gun attack at 2, whose config sets a 40-block
        // range, a 16 buffer, a 20-block strafe and no melee.
        goalSelector.addGoal(0, new FormationGoal(this, 1.0));
        goalSelector.addGoal(1, new ArmyServingGoal(this));
        goalSelector.addGoal(2, new GunAttackGoal(this, new GunAttackGoal.Config()
                .rangedRange(40.0).abandonBuffer(16.0)
                .strafeDistance(20.0).canMelee(false).aimTime(2, 2)));
        targetSelector.addGoal(0, FOFISystem.targetGoal(this));
        goalSelector.addGoal(4, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 1.0) {
            @Override
            public boolean canUse() {
                // A stroll needs no engagement target, no driving and no GUI. Without a
                // canContinueToUse override, a stroll under way is not stopped by these
                // conditions.
                return getEngagementTarget() == null && !isVehicleAuthorized() && !isGuiOpen() && super.canUse();
            }
        });
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The vehicle logic runs only on the server, for a living entity whose AI is enabled.
        if (level().isClientSide || !isAlive() || isNoAi()) {
            return;
        }
        if (getVehicle() instanceof VehicleEntity mounted && GroundVehicleProfile.canOperate(mounted)) {
            setTarget(null);
        }
        // 载具变化时重置驾驶与战斗控制器
        if (controlledVehicle != getVehicle()) {
            tankCtrl = null;
            combat = null;
            controlledVehicle = getVehicle() instanceof VehicleEntity vehicle ? vehicle : null;
        }
        tickTankDrive();
        tickTankCombat();
    }

    private void tickTankDrive() {
        if (getVehicle() instanceof VehicleEntity uav && isVehicleAuthorized()
                && GroundVehicleProfile.canDrive(uav)
                && uav.getNthEntity(0) == this) {
            if (tankCtrl == null) tankCtrl = new TankController(uav);
            // The same target is resent every tick, so it is reapplied after a fresh controller is
            // built.
            if (driveTarget != null) tankCtrl.navigateTo(driveTarget);
            tankCtrl.tick();
            // On arrival the order and the return state end. While patrolling, a new random leg
            // starts right away.
            if (tankCtrl.hasArrived() && driveTarget != null) {
                driveTarget = null;
                returning = false;
                if (patrolling && patrolCenter != null) pickNextPatrolPoint();
            }
        } else {
            // 不再驾驶：仍在驾驶位时先停下控制器
            if (tankCtrl != null && getVehicle() instanceof VehicleEntity rel
                    && rel.getNthEntity(0) == this) {
                tankCtrl.stop();
            }
            driveTarget = null;
            tankCtrl = null;
        }
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("TankReturning",    returning);
        tag.putBoolean("AwaitingPosition", awaitingPosition);
        if (driveTarget != null) {
            tag.putInt("DriveTargetX", driveTarget.getX());
            tag.putInt("DriveTargetY", driveTarget.getY());
            tag.putInt("DriveTargetZ", driveTarget.getZ());
        }
        if (boardPos != null) {
            tag.putInt("BoardPosX", boardPos.getX());
            tag.putInt("BoardPosY", boardPos.getY());
            tag.putInt("BoardPosZ", boardPos.getZ());
        }
        tag.putBoolean("Patrolling", patrolling);
        if (patrolCenter != null) {
            tag.putInt("PatrolCenterY", patrolCenter.getY());
            tag.putInt("PatrolCenterX", patrolCenter.getX());
            tag.putInt("PatrolCenterZ", patrolCenter.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // If no drive target was saved, returning is forced back to false, keeping isReturning
        // consistent.
        this.returning = tag.getBoolean("TankReturning");
        this.awaitingPosition = tag.getBoolean("AwaitingPosition");
        if (tag.contains("DriveTargetX")) {
            driveTarget = new BlockPos(tag.getInt("DriveTargetX"),
                                       tag.getInt("DriveTargetY"),
                                       tag.getInt("DriveTargetZ"));
        } else {
            returning = false;
            driveTarget = null;
        }
        if (tag.contains("BoardPosX")) {
            // 读档后跳过下一次上载具时的自动记录
            boardPos = new BlockPos(tag.getInt("BoardPosX"),
                                    tag.getInt("BoardPosY"),
                                    tag.getInt("BoardPosZ"));
            boardPosProtected = true;
        } else {
            boardPos = null;
        }
        this.patrolling = tag.getBoolean("Patrolling");
        if (tag.contains("PatrolCenterX")) {
            this.patrolCenter = new BlockPos(tag.getInt("PatrolCenterX"),
                    tag.contains("PatrolCenterY") ? tag.getInt("PatrolCenterY") : (int) getY(),
                    tag.getInt("PatrolCenterZ"));
        } else {
            this.patrolCenter = null;
        }
    }

    @Override
    protected boolean isMainHandWeapon(ItemStack stack) {
        return stack.getItem() instanceof GunItem || super.isMainHandWeapon(stack);
    }

    @Override
    protected void tickSoldierAI() {
        super.tickSoldierAI();
        // The handheld weapon ticks only on foot, whatever the vehicle type.
        if (!isPassenger()) tickHandheldWeapon();
    }

    @Override
    public void performRangedAttack(@NotNull LivingEntity target, float distanceFactor) {
        // The distance factor is unused; firing goes through the handheld weapon.
        fireHandheldWeapon(target);
    }
}
