/*
 * Defines a gun-armed soldier that normally fights with handheld weapons against targets chosen by
 * the FOFI target goal, but can be switched into a "63" service mode in which Type63ServingGoal
 * takes over. Outside callers set the service flags and queue one-shot requests (a load position
 * and a fire flag), and the consume methods hand each request out once and then clear it. The
 * commander sets the firing target by right-clicking with a firing-parameters item, which also
 * asks the serving goal to aim. While the soldier is authorized to ride a ghast-type vehicle,
 * HappiestGhastControl drives it: the normal look tick is skipped and the entity keeps ticking.
 * Service flags and the firing target are saved to NBT, but pending requests are not.
 */
package com.lorrovia.myorderliness.common.api.entity;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.combat.SoldierLookControl;
import com.lorrovia.myorderliness.common.api.entity.goal.FormationGoal;
import com.lorrovia.myorderliness.common.api.entity.goal.GunAttackGoal;
import com.lorrovia.myorderliness.common.api.entity.goal.Type63ServingGoal;
import com.lorrovia.myorderliness.common.api.entity.helper.airship.HappiestGhastControl;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.atsuishio.superbwarfare.item.misc.FiringParametersItem;
import com.atsuishio.superbwarfare.item.misc.FiringParametersItemKt;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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

public class RocketEntity extends AbstractSoldier implements RangedAttackMob {

    /**
     * Passed to GunAttackGoal as its ranged range, in blocks.
     */
    private static final double RANGED_RANGE = 32.0;
    /**
     * Passed to GunAttackGoal as its abandon buffer, in blocks.
     */
    private static final double ABANDON_BUFFER = 8.0;

    /** 63 式操作授权态。 */
    private boolean type63Authorized = false;
    /** 是否在等待下达位置。 */
    private boolean awaitingPosition = false;
    /** 待执行给弹坐标。 */
    @Nullable
    private BlockPos pendingLoadPos;
    /** 待执行开炮标志（读取后清除）。 */
    private boolean pendingFire = false;
    /** 是否自动开炮。 */
    private boolean autoFire = false;
    /** 开炮目标位置（由火控器右键写入）。 */
    @Nullable
    private BlockPos firingTargetPos;
    /** 炮击半径（格）。 */
    private int firingRadius;
    /** 高低射模式。 */
    private boolean firingDepressed;

    /** 63 式服务目标。 */
    @Nullable
    private Type63ServingGoal type63ServingGoal;

    public RocketEntity(EntityType<? extends AbstractSoldier> type, Level level) {
        super(type, level);
        // Skips the normal look update while the soldier rides a ghast it is authorized for, so
        // the standard look logic does not turn its head during that control.
        this.lookControl = new SoldierLookControl(this) {
            @Override
            public void tick() {
                if (!isVehicleAuthorized() || !HappiestGhastControl.isGhast(getVehicle())) {
                    super.tick();
                }
            }
        };
    }

    @Override
    public boolean isAlwaysTicking() {
        // Adds a case to the parent's rule: the soldier also reports always-ticking while it rides
        // a ghast it is authorized for.
        return super.isAlwaysTicking()
                || isVehicleAuthorized() && HappiestGhastControl.isGhast(getVehicle());
    }

    @Override
    public SoldierType getSoldierType() {
        return SoldierType.ROCKET;
    }

    @Override
    protected boolean isMainHandWeapon(ItemStack stack) {
        return stack.getItem() instanceof GunItem || super.isMainHandWeapon(stack);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers mean higher priority, so formation comes first, then 63 service, then gun
        // combat, strolling and looking at players.
        this.goalSelector.addGoal(0, new FormationGoal(this, 1.0D));
        // The reference is kept so mobInteract, aimVehicle and the standby and loading queries can
        // reach the goal; it stays null until this method runs.
        this.type63ServingGoal = new Type63ServingGoal(this);
        this.goalSelector.addGoal(1, this.type63ServingGoal);
        this.goalSelector.addGoal(2, new GunAttackGoal(this, new GunAttackGoal.Config()
                .rangedRange(RANGED_RANGE)
                .abandonBuffer(ABANDON_BUFFER)
                .strafeDistance(30.0D)
                .speed(2.5D)
                .canMelee(false)
                .aimTime(3, 3)));
        // Random strolling is blocked while the GUI is open, at start and while running, so the
        // soldier does not wander off during that time.
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 1.0D) {
            @Override
            public boolean canUse() {
                return !isGuiOpen() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !isGuiOpen() && super.canContinueToUse();
            }
        });
        // The soldier looks at players only when it has no target, so it does not glance away from
        // an enemy.
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 32.0F) {
            @Override
            public boolean canUse() {
                return RocketEntity.this.getTarget() == null && super.canUse();
            }
        });
        this.targetSelector.addGoal(0, FOFISystem.targetGoal(this));
    }

    @Override
    protected void tickSoldierAI() {
        super.tickSoldierAI();

        // When the ghast controller reports that it handled this tick, the 63 and handheld weapon
        // steps are skipped.
        if (HappiestGhastControl.tick(this)) {
            return;
        }

        // Under 63 authorization the target is cleared on every tick, which keeps the gun attack
        // goal from engaging.
        if (isType63Authorized()) {
            setTarget(null);
            return;
        }

        // The handheld weapon only ticks on foot, never while riding.
        if (!isPassenger()) {
            tickHandheldWeapon();
        }
    }

    @Override
    public void performRangedAttack(@NotNull LivingEntity target, float distanceFactor) {
        fireHandheldWeapon(target);
    }

    // ── 63 式服务授权 ─────────────────────────────────────

    /**
     * 火控器右键：仅指挥官可设定炮击目标；其他物品交给父类处理。
     */
    @Override
    @NotNull
    public InteractionResult mobInteract(@NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The firing-parameters item is handled here in full. The method returns SUCCESS on every
        // branch, so the parent's interaction never runs for it, even when the item holds no
        // parameters.
        if (stack.getItem() instanceof FiringParametersItem) {
            // Players other than the commander get a notice only; the target stays unchanged.
            if (!player.getUUID().equals(getCommanderUuid())) {
                if (!player.level().isClientSide()) {
                    player.displayClientMessage(Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
                }
                return InteractionResult.SUCCESS;
            }

            FiringParametersItem.Parameters params = FiringParametersItemKt.getFiringParameters(stack);
            if (params != null) {
                setFiringTarget(params.pos(), params.radius(), params.isDepressed());
                // The goal may still be null, so aiming is only requested once registerGoals has
                // run.
                if (this.type63ServingGoal != null) {
                    this.type63ServingGoal.aimVehicle();
                }
                // Messages are sent from the server side only, so the player sees each one once.
                if (!player.level().isClientSide()) {
                    player.displayClientMessage(Component.translatable(
                                    "message.myorderliness.machete.target_set",
                                    params.pos().getX(),
                                    params.pos().getY(),
                                    params.pos().getZ()),
                            true);
                }
            }
            return InteractionResult.SUCCESS;
        }

        return super.mobInteract(player, hand);
    }

    public boolean isType63Authorized() {
        return type63Authorized;
    }

    public void setType63Authorized(boolean v) {
        this.type63Authorized = v;
        // Authorizing clears the target and leaves formation. Revoking only changes the flag.
        if (v) {
            setTarget(null);
            leaveFormation();
        }
    }

    public boolean isAwaitingPosition() {
        return awaitingPosition;
    }

    /** 进入等待时清除目标并停止导航。 */
    public void setAwaitingPosition(boolean v) {
        // Leaving the waiting state only clears the flag; nothing is restarted.
        this.awaitingPosition = v;
        if (v) {
            setTarget(null);
            getNavigation().stop();
        }
    }

    // ── 给弹请求 ───────────────────────────────────

    public void requestLoad(BlockPos target) {
        // Storing a load position also ends any wait that setAwaitingPosition(true) began. A
        // second call before it is consumed replaces the first position.
        this.pendingLoadPos = target;
        this.awaitingPosition = false;
    }

    /** 读取并清除待执行给弹坐标。 */
    @Nullable
    public BlockPos consumeLoadRequest() {
        BlockPos pos = this.pendingLoadPos;
        this.pendingLoadPos = null;
        return pos;
    }

    // ── 开炮请求 ─────────────────────────────────────────────

    public void requestFire() {
        this.pendingFire = true;
    }

    /** 读取并清除待执行开炮标志。 */
    public boolean consumeFireRequest() {
        // The flag is a single boolean, so several requestFire calls made before one consume count
        // as a single shot.
        if (pendingFire) {
            pendingFire = false;
            return true;
        }
        return false;
    }

    // ── 自动开炮 ─────────────────────────────────────────────

    public boolean isType63Standby() {
        // Returns false before registerGoals has created the goal; the same holds for
        // isType63Loading.
        return this.type63ServingGoal != null && this.type63ServingGoal.isStandby();
    }

    public boolean isType63Loading() {
        return this.type63ServingGoal != null && this.type63ServingGoal.isLoading();
    }

    public boolean isType63AutoFire() { return autoFire; }

    public void setType63AutoFire(boolean v) { this.autoFire = v; }

    // ── 开炮目标数据读写 ────

    public void setFiringTarget(@Nullable BlockPos pos, int radius, boolean depressed) {
        // A null pos clears the target. Radius and mode are stored as given, with no range check.
        this.firingTargetPos = pos;
        this.firingRadius = radius;
        this.firingDepressed = depressed;
    }

    public void aimVehicle() {
        if (this.type63ServingGoal != null) {
            this.type63ServingGoal.aimVehicle();
        }
    }

    @Nullable
    public BlockPos getFiringTargetPos() { return firingTargetPos; }

    public int getFiringRadius() { return firingRadius; }

    public boolean isFiringDepressed() { return firingDepressed; }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The pending load position and fire flag are not saved, so queued requests are lost on
        // reload.
        tag.putBoolean("Type63Authorized", type63Authorized);
        tag.putBoolean("Type63AutoFire", autoFire);
        tag.putBoolean("AwaitingPosition", awaitingPosition);
        // The target is written as three ints, and only when it is set, so the X key marks whether
        // a target exists.
        if (firingTargetPos != null) {
            tag.putInt("FiringTargetX", firingTargetPos.getX());
            tag.putInt("FiringTargetY", firingTargetPos.getY());
            tag.putInt("FiringTargetZ", firingTargetPos.getZ());
        }
        tag.putInt("FiringRadius", firingRadius);
        tag.putBoolean("FiringDepressed", firingDepressed);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.type63Authorized = tag.getBoolean("Type63Authorized");
        this.autoFire = tag.getBoolean("Type63AutoFire");
        this.awaitingPosition = tag.getBoolean("AwaitingPosition");
        // A missing X key means no target. Missing radius and mode keys read back as 0 and false.
        if (tag.contains("FiringTargetX")) {
            this.firingTargetPos = new BlockPos(
                    tag.getInt("FiringTargetX"),
                    tag.getInt("FiringTargetY"),
                    tag.getInt("FiringTargetZ"));
        } else {
            this.firingTargetPos = null;
        }
        this.firingRadius = tag.getInt("FiringRadius");
        this.firingDepressed = tag.getBoolean("FiringDepressed");
    }
}
