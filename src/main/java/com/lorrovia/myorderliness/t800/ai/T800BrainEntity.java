/*
 * A combat mob that keeps its animation and combat state in synched entity data so clients can
 * render it, while the behaviour itself runs in lazily created helper objects and in the static
 * CombatRobitController and CombatRobitCombat. Each tick, baseTick settles swim mode and then
 * advances the grapple, and tick hands control to the controller. Most state setters return early
 * on the client, so the server owns phase, tactic, grapple, flame and overdrive values. The hitbox
 * depends on phase, swimming and tactical mode, so changing any of them resizes the entity while
 * its feet stay put. Allies come from the owner, the linked vehicle, FOFI sides and the owner's
 * team.
 */
package com.lorrovia.myorderliness.t800.ai;

import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.t800.T800VehicleEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class T800BrainEntity extends PathfinderMob implements CombatRobitAccess, OwnableEntity {
    /**
     * Each accessor gets its default in defineSynchedData. Pairs chosen by a hand index use LEFT
     * only for 0; any other int selects RIGHT.
     */
    private static final EntityDataAccessor<Integer> t800$PHASE = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> t800$STARTED = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> t800$PUNCHED = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> t800$KICKED = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> t800$SWIMMING = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> t800$TACTIC = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> t800$LEFT_YAW = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> t800$RIGHT_YAW = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> t800$LEFT_PITCH = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> t800$RIGHT_PITCH = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> t800$LEFT_AIMING = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> t800$RIGHT_AIMING = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> t800$LEFT_SHOT = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> t800$RIGHT_SHOT = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> t800$GRAPPLE = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> t800$GRAPPLE_HAND = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> t800$GRAPPLE_FACE = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> t800$GRAPPLE_SUPPORT_FACE = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> t800$GRAPPLE_ANCHOR = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<BlockPos> t800$GRAPPLE_SUPPORT = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<BlockPos> t800$GRAPPLE_ORIGIN = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3f> t800$GRAPPLE_OFFSET = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> t800$GRAPPLE_STARTED = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> t800$OVERDRIVE = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> t800$FLAMING = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> t800$OVERDRIVE_STARTED = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> t800$FLAME_SPREAD = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> t800$FLAME_LEFT_START = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> t800$FLAME_RIGHT_START = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> t800$FLAME_LEFT_SPREAD = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> t800$FLAME_RIGHT_SPREAD = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> t800$ANCHOR_OFFSET = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> t800$SUPPORT_OFFSET = SynchedEntityData.defineId(T800BrainEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Helpers are created on first use by their accessor methods. Read the fields directly only
     * where they may still be null, as t800$setPhase does with a null check.
     */
    private CombatRobitGrapple t800$grapple;
    private CombatRobitLoadout t800$loadout;
    private CombatRobitTactics t800$brain;
    private CombatRobitDialogue t800$dialogue;
    private CombatRobitOwnerControl t800$ownerControl;
    private boolean t800$follow;
    private boolean t800$defeated;
    /**
     * Only one rejected target is remembered at a time; a new rejection replaces the old one.
     */
    private UUID t800$rejected;
    private long t800$rejectedUntil;
    /**
     * Counts distinct game ticks spent out of water while in swim mode. t800$lastDryTick stops a
     * second call in the same tick, such as from t800$setPhase, from counting twice.
     */
    private int t800$dryTicks;
    private long t800$lastDryTick = Long.MIN_VALUE;
    /**
     * The land controllers are saved while swimming and put back on leaving the water; the water
     * ones are built once and reused.
     */
    private PathNavigation t800$landNav, t800$waterNav;
    private MoveControl t800$landControl, t800$waterControl;
    private LookControl t800$landLook, t800$waterLook;
    private UUID owner;
    private boolean following = true;
    private boolean selfDestruct;

    public boolean selfDestruct() {
        return selfDestruct;
    }

    public void selfDestruct(boolean enabled) {
        this.selfDestruct = enabled;
    }

    private boolean speechEnabled = true;

    public boolean speechEnabled() {
        return speechEnabled;
    }

    public void speechEnabled(boolean enabled) {
        this.speechEnabled = enabled;
    }

    private final CombatRobitEnergyContainer energy = new CombatRobitEnergyContainer(this);
    /**
     * An entity with this UUID is always treated as an ally and never collided with if it is a
     * T800VehicleEntity.
     */
    public UUID vehicleId;

    /**
     * Replaces the default MoveControl before anything else reads it, so swim mode later saves
     * this ground control as the land control.
     */
    public T800BrainEntity(EntityType<? extends T800BrainEntity> type, Level level) {
        super(type, level);
        moveControl = new CombatRobitGroundControl(this);
        setPersistenceRequired();
        setHealth(getMaxHealth());
    }

    /**
     * A knockback resistance of 1.0 means full resistance to melee and explosion knockback.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0D)
                .add(Attributes.ATTACK_DAMAGE, 26.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 64.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 1.1D)
                ;
    }

    @Override
    protected void registerGoals() {
        CombatRobitCombat.installGoals(this, goalSelector, targetSelector);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(t800$FLAME_LEFT_START, -1L);
        builder.define(t800$FLAME_RIGHT_START, -1L);
        builder.define(t800$FLAME_LEFT_SPREAD, 12.0F);
        builder.define(t800$FLAME_RIGHT_SPREAD, 12.0F);
        builder.define(t800$ANCHOR_OFFSET, new Vector3f());
        builder.define(t800$SUPPORT_OFFSET, new Vector3f());
        builder.define(t800$OVERDRIVE, false);
        builder.define(t800$OVERDRIVE_STARTED, -1L);
        builder.define(t800$FLAMING, false);
        builder.define(t800$FLAME_SPREAD, 12.0F);
        builder.define(t800$PHASE, 0);
        builder.define(t800$STARTED, 0L);
        builder.define(t800$PUNCHED, -1L);
        builder.define(t800$KICKED, -1L);
        builder.define(t800$SWIMMING, false);
        builder.define(t800$TACTIC, 0);
        builder.define(t800$LEFT_AIMING, 0.0F);
        builder.define(t800$RIGHT_AIMING, 0.0F);
        builder.define(t800$LEFT_YAW, 0.0F);
        builder.define(t800$RIGHT_YAW, 0.0F);
        builder.define(t800$LEFT_PITCH, 0.0F);
        builder.define(t800$RIGHT_PITCH, 0.0F);
        builder.define(t800$GRAPPLE, 0);
        builder.define(t800$GRAPPLE_HAND, 0);
        builder.define(t800$GRAPPLE_FACE, -1);
        builder.define(t800$GRAPPLE_SUPPORT_FACE, -1);
        builder.define(t800$GRAPPLE_ANCHOR, BlockPos.ZERO);
        builder.define(t800$GRAPPLE_SUPPORT, BlockPos.ZERO);
        builder.define(t800$GRAPPLE_ORIGIN, BlockPos.ZERO);
        builder.define(t800$GRAPPLE_OFFSET, new Vector3f());
        builder.define(t800$GRAPPLE_STARTED, 0L);
        builder.define(t800$LEFT_SHOT, -1L);
        builder.define(t800$RIGHT_SHOT, -1L);
    }

    @Override
    public UUID getOwnerUUID() {
        return owner;
    }

    /**
     * Resolves only a player present in this level; an offline owner or one in another dimension
     * gives null.
     */
    public LivingEntity getOwner() {
        return this.owner == null ? null : this.level().getPlayerByUUID(this.owner);
    }

    public void setOwnerUUID(UUID id) {
        this.owner = id;
    }

    public boolean getFollowing() {
        return following;
    }

    public void setFollowing(boolean value) {
        this.following = value;
    }

    public CombatRobitEnergyContainer getEnergyContainer() {
        return this.energy;
    }

    @Override
    public boolean t800$hasArmor() {
        return true;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (other == null) {
            return false;
        } else if (other == this || other.getUUID().equals(this.owner) || other.getUUID().equals(vehicleId)) {
            return true;
        } else if (FOFISystem.isEnemyOf(owner, other)) {
            return false;
        } else {
            UUID side = FOFISystem.sideOf(other);
            Team team = TeamManager.getTeamOf(owner);
            // The owner null check comes after TeamManager.getTeamOf(owner), so that call also
            // sees a null owner.
            if (owner != null && side != null && (owner.equals(side) || team != null && team.isMember(side))) {
                return true;
            } else {
                // Falls back to the owner player's own alliances, then to the vanilla team check.
                return getOwner() != null && getOwner().isAlliedTo(other) || super.isAlliedTo(other);
            }
        }
    }

    @Override
    public boolean canCollideWith(Entity other) {
        if (other instanceof T800VehicleEntity) {
            return false;
        } else {
            return super.canCollideWith(other);
        }
    }

    /**
     * The entity is not written out with its chunk and never despawns by distance.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void baseTick() {
        // Swim mode is settled before the grapple ticks, so the grapple sees the current swim
        // state.
        super.baseTick();
        t800$updateSwimMode();
        t800$grapple().baseTick();
    }

    @Override
    public void tick() {
        super.tick();
        CombatRobitController.tick(this);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Owner is written only when set, while Following is always written.
        super.addAdditionalSaveData(tag);
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }
        tag.putBoolean("Following", this.following);
        CombatRobitController.save(this, tag, registryAccess(), false);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            this.owner = tag.getUUID("Owner");
        }
        // A missing Following key loads as true, matching the field default.
        this.following = !tag.contains("Following") || tag.getBoolean("Following");
        CombatRobitController.load(this, tag, registryAccess());
    }

    @Override
    public CombatRobitLoadout t800$loadout() {
        if (t800$loadout == null) {
            t800$loadout = new CombatRobitLoadout(this);
        }
        return t800$loadout;
    }

    @Override
    public CombatRobitTactics t800$brain() {
        if (t800$brain == null) {
            t800$brain = new CombatRobitTactics(this);
        }
        return t800$brain;
    }

    @Override
    public CombatRobitDialogue t800$dialogue() {
        if (t800$dialogue == null) {
            t800$dialogue = new CombatRobitDialogue(this);
        }
        return t800$dialogue;
    }

    @Override
    public CombatRobitOwnerControl t800$ownerControl() {
        if (t800$ownerControl == null) {
            t800$ownerControl = new CombatRobitOwnerControl(this);
        }
        return t800$ownerControl;
    }

    @Override
    public CombatRobitGrapple t800$grapple() {
        if (t800$grapple == null) {
            t800$grapple = new CombatRobitGrapple(this);
        }
        return t800$grapple;
    }

    @Override
    public CombatRobitGrapple.State t800$grappleState() {
        int phase = entityData.get(t800$GRAPPLE);
        if (phase == 0) {
            return CombatRobitGrapple.State.EMPTY;
        }
        int face = entityData.get(t800$GRAPPLE_FACE);
        int support = entityData.get(t800$GRAPPLE_SUPPORT_FACE);
        BlockPos origin = entityData.get(t800$GRAPPLE_ORIGIN);
        Vector3f offset = entityData.get(t800$GRAPPLE_OFFSET);
        return new CombatRobitGrapple.State(phase, entityData.get(t800$GRAPPLE_HAND),
                face < 0 ? null : t800$readAnchor(t800$GRAPPLE_ANCHOR, t800$ANCHOR_OFFSET, face),
                support < 0 ? null : t800$readAnchor(t800$GRAPPLE_SUPPORT, t800$SUPPORT_OFFSET, support),
                Vec3.atLowerCornerOf(origin).add(offset.x, offset.y, offset.z),
                entityData.get(t800$GRAPPLE_STARTED));
    }

    private CombatRobitGrapple.Anchor t800$readAnchor(EntityDataAccessor<BlockPos> block, EntityDataAccessor<Vector3f> local, int face) {
        Vector3f v = entityData.get(local);
        return new CombatRobitGrapple.Anchor(entityData.get(block), Direction.from3DDataValue(face), new Vec3(v.x, v.y, v.z));
    }

    @Override
    public void t800$grappleState(CombatRobitGrapple.State state) {
        if (level().isClientSide) {
            return;
        }
        entityData.set(t800$ANCHOR_OFFSET, state.anchor() == null ? new Vector3f() : state.anchor().offset().toVector3f());
        entityData.set(t800$SUPPORT_OFFSET, state.support() == null ? new Vector3f() : state.support().offset().toVector3f());
        entityData.set(t800$GRAPPLE_HAND, state.hand());
        entityData.set(t800$GRAPPLE_FACE, state.anchor() == null ? -1 : state.anchor().face().get3DDataValue());
        entityData.set(t800$GRAPPLE_SUPPORT_FACE, state.support() == null ? -1 : state.support().face().get3DDataValue());
        entityData.set(t800$GRAPPLE_ANCHOR, state.anchor() == null ? BlockPos.ZERO : state.anchor().block());
        entityData.set(t800$GRAPPLE_SUPPORT, state.support() == null ? BlockPos.ZERO : state.support().block());
        BlockPos base = BlockPos.containing(state.origin());
        entityData.set(t800$GRAPPLE_ORIGIN, base);
        entityData.set(t800$GRAPPLE_OFFSET, new Vector3f(
                (float) (state.origin().x - base.getX()),
                (float) (state.origin().y - base.getY()),
                (float) (state.origin().z - base.getZ())));
        entityData.set(t800$GRAPPLE_STARTED, state.started());
        entityData.set(t800$GRAPPLE, state.phase());
    }

    @Override
    public boolean t800$overdrive() {
        return entityData.get(t800$OVERDRIVE);
    }

    @Override
    public long t800$overdriveStarted() {
        return entityData.get(t800$OVERDRIVE_STARTED);
    }

    @Override
    public void t800$overdrive(boolean enabled, long started) {
        if (level().isClientSide) {
            return;
        }
        entityData.set(t800$OVERDRIVE, enabled);
        entityData.set(t800$OVERDRIVE_STARTED, started);
    }

    @Override
    public boolean t800$flaming() {
        return entityData.get(t800$FLAMING);
    }

    @Override
    public float t800$flameSpread() {
        return entityData.get(t800$FLAME_SPREAD);
    }

    @Override
    public long t800$flameStarted(int hand) {
        return entityData.get(hand == 0 ? t800$FLAME_LEFT_START : t800$FLAME_RIGHT_START);
    }

    @Override
    public float t800$flameSpread(int hand) {
        return entityData.get(hand == 0 ? t800$FLAME_LEFT_SPREAD : t800$FLAME_RIGHT_SPREAD);
    }

    @Override
    public void t800$flameHand(int hand, boolean firing, float spread) {
        if (level().isClientSide) {
            return;
        }
        EntityDataAccessor<Long> start = hand == 0 ? t800$FLAME_LEFT_START : t800$FLAME_RIGHT_START;
        if (!firing) {
            entityData.set(start, -1L);
        } else if (entityData.get(start) < 0L) {
            entityData.set(start, level().getGameTime());
        }
        entityData.set(hand == 0 ? t800$FLAME_LEFT_SPREAD : t800$FLAME_RIGHT_SPREAD, spread);
        entityData.set(t800$FLAMING, t800$flameStarted(0) >= 0L || t800$flameStarted(1) >= 0L);
        entityData.set(t800$FLAME_SPREAD, Math.max(t800$flameSpread(0), t800$flameSpread(1)));
    }

    @Override
    public void t800$flame(boolean firing, float spread) {
        // Sets both hands to the same firing state and spread. The left hand is written first, so
        // the combined values are final after the right one.
        t800$flameHand(0, firing, spread);
        t800$flameHand(1, firing, spread);
    }

    @Override
    public int t800$tacticalMode() {
        return entityData.get(t800$TACTIC);
    }

    @Override
    public void t800$tacticalMode(int mode) {
        if (level().isClientSide || mode == t800$tacticalMode()) {
            return;
        }
        // Leaving tuck mode on land needs enough headroom to stand up.
        if (t800$tacticalMode() == 3 && mode != 3 && t800$phase() == 2 && !t800$swimming()
                && !CombatRobitController.clearance(this)) {
            return;
        }
        Vec3 feet = position();
        entityData.set(t800$TACTIC, mode);
        refreshDimensions();
        setPos(feet);
    }

    @Override
    public float t800$aimYaw(int hand) {
        return entityData.get(hand == 0 ? t800$LEFT_YAW : t800$RIGHT_YAW);
    }

    @Override
    public float t800$aimPitch(int hand) {
        return entityData.get(hand == 0 ? t800$LEFT_PITCH : t800$RIGHT_PITCH);
    }

    @Override
    public float t800$aiming(int hand) {
        return entityData.get(hand == 0 ? t800$LEFT_AIMING : t800$RIGHT_AIMING);
    }

    @Override
    public void t800$aiming(int hand, float amount) {
        entityData.set(hand == 0 ? t800$LEFT_AIMING : t800$RIGHT_AIMING, amount);
    }

    @Override
    public long t800$shot(int hand) {
        return entityData.get(hand == 0 ? t800$LEFT_SHOT : t800$RIGHT_SHOT);
    }

    @Override
    public void t800$aim(int hand, float yaw, float pitch) {
        entityData.set(hand == 0 ? t800$LEFT_YAW : t800$RIGHT_YAW, yaw);
        entityData.set(hand == 0 ? t800$LEFT_PITCH : t800$RIGHT_PITCH, pitch);
    }

    @Override
    public void t800$shot(int hand, long tick) {
        entityData.set(hand == 0 ? t800$LEFT_SHOT : t800$RIGHT_SHOT, tick);
    }

    @Override
    public int t800$phase() {
        return entityData.get(t800$PHASE);
    }

    @Override
    public long t800$started() {
        return entityData.get(t800$STARTED);
    }

    @Override
    public long t800$punched() {
        return entityData.get(t800$PUNCHED);
    }

    @Override
    public long t800$kicked() {
        return entityData.get(t800$KICKED);
    }

    @Override
    public void t800$kick(long tick) {
        entityData.set(t800$KICKED, tick);
    }

    @Override
    public boolean t800$swimming() {
        return entityData.get(t800$SWIMMING);
    }

    @Override
    public boolean t800$mayTarget(LivingEntity target) {
        return !target.getUUID().equals(t800$rejected) || level().getGameTime() >= t800$rejectedUntil;
    }

    @Override
    public void t800$rejectTarget(LivingEntity target, long until) {
        this.t800$rejected = target.getUUID();
        this.t800$rejectedUntil = until;
    }

    @Override
    public void t800$updateSwimMode() {
        if (level().isClientSide) {
            return;
        }
        T800BrainEntity robit = this;
        if (!CombatRobitCombat.armored(robit)) {
            t800$dryTicks = 0;
            t800$swimMode(false);
            return;
        }
        if (robit.t800$grapple().active()) {
            t800$swimMode(false);
            return;
        }
        if (robit.isInWater()) {
            t800$dryTicks = 0;
            t800$swimMode(true);
            return;
        }
        // Out of water and already on land, there is nothing to count.
        if (!t800$swimming()) {
            return;
        }
        long tick = level().getGameTime();
        if (tick != t800$lastDryTick) {
            t800$lastDryTick = tick;
            t800$dryTicks++;
        }
        if (t800$dryTicks >= 6 && robit.onGround() && CombatRobitController.clearance(robit)) {
            t800$swimMode(false);
        }
    }

    @Override
    public void t800$swimMode(boolean swimming) {
        if (level().isClientSide || t800$swimming() == swimming) {
            return;
        }
        Vec3 feet = position();
        if (swimming) {
            t800$landNav = navigation;
            t800$landControl = moveControl;
            t800$landLook = lookControl;
            navigation.stop();
            if (t800$waterNav == null) {
                t800$waterNav = new CombatRobitWaterNavigation(this);
            }
            if (t800$waterControl == null) {
                t800$waterControl = new CombatRobitSwimControl(this);
            }
            if (t800$waterLook == null) {
                t800$waterLook = new SmoothSwimmingLookControl(this, 10) {
                    // Turns the head toward the body yaw by at most 10 degrees per tick, in place
                    // of the normal target-looking behaviour.
                    @Override
                    public void tick() {
                        mob.yHeadRot = Mth.approachDegrees(mob.yHeadRot, mob.yBodyRot, 10.0F);
                    }
                };
            }
            navigation = t800$waterNav;
            moveControl = t800$waterControl;
            lookControl = t800$waterLook;
        } else {
            navigation.stop();
            // The land controls are restored only if they were saved; otherwise the current ones
            // stay.
            if (t800$landNav != null) {
                navigation = t800$landNav;
            }
            if (t800$landControl != null) {
                moveControl = t800$landControl;
            }
            if (t800$landLook != null) {
                lookControl = t800$landLook;
            }
            // Clears pitch and the vertical and forward inputs left over from swimming so land
            // movement starts from rest.
            setXRot(0.0F);
            setYya(0.0F);
            setZza(0.0F);
        }
        // The flag is written before the resize so getDefaultDimensions already sees the new swim
        // state.
        entityData.set(t800$SWIMMING, swimming);
        refreshDimensions();
        setPos(feet);
    }

    @Override
    public void t800$setPhase(int phase, long started) {
        boolean changed = t800$phase() != phase;
        if (!level().isClientSide && phase != 2 && t800$grapple != null) {
            t800$grapple.reset();
        }
        entityData.set(t800$STARTED, started);
        entityData.set(t800$PHASE, phase);
        refreshDimensions();
        CombatRobitController.updateSpeed(this);
        CombatRobitCombat.update(this);
        if (t800$loadout != null) {
            t800$loadout.syncHands();
        }
        t800$updateSwimMode();
    }

    @Override
    public boolean t800$resumeFollowing() {
        return t800$follow;
    }

    @Override
    public void t800$resumeFollowing(boolean follow) {
        t800$follow = follow;
    }

    @Override
    public boolean t800$defeated() {
        return t800$defeated;
    }

    @Override
    public void t800$defeated(boolean defeated) {
        t800$defeated = defeated;
    }

    @Override
    public int getArmorValue() {
        return CombatRobitCombat.armored(this) ? t800$overdrive() ? 30 : 40 : super.getArmorValue();
    }

    @Override
    public boolean canAttackType(EntityType<?> type) {
        return type == EntityType.GHAST && CombatRobitCombat.armored(this) || super.canAttackType(type);
    }

    @Override
    public void knockback(double strength, double x, double z) {
        if (!CombatRobitCombat.armored(this)) {
            super.knockback(strength, x, z);
        }
    }

    @Override
    public void push(double x, double y, double z) {
        if (!CombatRobitCombat.armored(this)) {
            super.push(x, y, z);
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        T800BrainEntity r = this;
        if (!CombatRobitCombat.armored(r)) {
            return super.doHurtTarget(target);
        } else if (!t800$overdrive()
                && CombatRobitCombat.online(r)
                && !t800$ownerControl().returning()
                && target instanceof LivingEntity living
                && CombatRobitCombat.validLockedTarget(r, living)) {
            boolean hit = super.doHurtTarget(target);
            if (hit) {
                entityData.set(t800$PUNCHED, level().getGameTime());
                r.getEnergyContainer().extract(100L, Action.EXECUTE, AutomationType.INTERNAL);
            }
            return hit;
        } else {
            return false;
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        if (this.entityData != null && this.t800$phase() == 2 && (this.t800$swimming() || this.t800$tacticalMode() == 3)) {
            return EntityDimensions.fixed(0.9F, 0.85F).withEyeHeight(0.65F);
        } else if (this.entityData != null && this.t800$phase() != 0) {
            return EntityDimensions.fixed(0.75F, 3.0F).withEyeHeight(2.75F);
        } else {
            return super.getDefaultDimensions(pose);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (t800$SWIMMING.equals(key) || t800$TACTIC.equals(key)) {
            // Keep the feet in place while the hitbox is resized.
            Vec3 feet = position();
            refreshDimensions();
            setPos(feet);
        } else if (t800$PHASE.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public void travel(Vec3 input) {
        // An active grapple replaces all normal movement.
        if (t800$grapple().active() && isEffectiveAi()) {
            t800$grapple.travel();
        } else if (t800$swimming() && isInWater() && isEffectiveAi()) {
            // In water, swim mode applies the input, moves, damps velocity by 0.9 each tick and
            // refills air, so the entity neither sinks like a land mob nor drowns.
            moveRelative(getSpeed(), input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.9D));
            setAirSupply(getMaxAirSupply());
        } else {
            super.travel(input);
        }
    }

    @Override
    public boolean isPushedByFluid() {
        return !CombatRobitCombat.armored(this) && super.isPushedByFluid();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.DROWN)) {
            return false;
        } else if (source.getEntity() instanceof LivingEntity attacker
                && CombatRobitCombat.validLockedTarget(this, attacker)) {
            t800$brain().hear(attacker);
        }
        return super.hurt(source, amount);
    }

    @Override
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        return super.getDamageAfterArmorAbsorb(source, amount) / 30f;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Tactical mode 2 moves without step sounds.
        if (t800$tacticalMode() != 2) {
            super.playStepSound(pos, state);
        }
    }
}
