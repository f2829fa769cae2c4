/*
 * A soldier mob that owns a backpack, equipment views for its menu, rank progression, chat
 * announcements, and formation and march state. Each tick aiStep eases the wall-climb blend and
 * runs the vanilla step, then on the server tickSoldierAI drives the combat brain, pose, speech
 * and auto-equip. Gun upkeep and firing go through tickHandheldWeapon and fireHandheldWeapon,
 * while hurt and awardKillScore feed retaliation, ally alerts and promotion. Cached formation
 * slots must be dropped through clearSlotCache whenever the values they derive from change, and
 * saves store enum ordinals, so constant order in the nested enums is part of the stored format.
 */
package com.lorrovia.myorderliness.common.api;

import com.lorrovia.myorderliness.common.client.menu.SoldierMenu;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public abstract class AbstractSoldier extends PathfinderMob {

    /**
     * True only when riding something and being its first passenger, so in a multi-seat vehicle
     * only the soldier in the first seat counts.
     */
    public boolean isPilot() {
        Entity vehicle = this.getVehicle();
        if (vehicle == null) return false;
        return vehicle.getFirstPassenger() == this;
    }

    /**
     * Team and rank are saved by ordinal in addAdditionalSaveData; rank also drives the display
     * name and attribute modifiers, so changes to it go through setSoldierRank rather than the
     * field.
     */
    protected SoldierTeam soldierTeam = SoldierTeam.NEUTRAL;
    protected SoldierRank soldierRank = SoldierRank.PRIVATE;

    /**
     * Texture picked from MODEL_POOL on the first successful lookup and reused afterwards; it
     * stays null while the pool for this type is empty.
     */
    private SoldierModel resolvedModel = null;
    /**
     * Holds whatever is put in an ANIMAL_ARMOR-type slot; getItemBySlot and setItemSlot route that
     * slot here, and remove drops it on a kill.
     */
    private net.minecraft.world.item.ItemStack bodyArmorItem = net.minecraft.world.item.ItemStack.EMPTY;
    /**
     * Index into the soldier.name.<n> translation keys; -1 means not chosen yet, and
     * refreshDisplayName replaces any value outside 0..NAME_COUNT-1 with a random one.
     */
    private int nameIndex = -1;
    /**
     * Backpack storage, sized in the constructor and saved as the SoldierInventory list; the three
     * Container fields below are live views of equipment slots with no storage of their own.
     */
    protected final net.minecraft.world.SimpleContainer inventory;
    protected final net.neoforged.neoforge.items.IItemHandler inventoryHandler;

    private final net.minecraft.world.Container offhandContainer;
    private final net.minecraft.world.Container mainhandContainer;
    private final net.minecraft.world.Container equipmentContainer;

    /**
     * 100 ticks, about five seconds at the standard 20 ticks per second, between two discover
     * speeches and between two kill speeches.
     */
    private static final int SPEECH_COOLDOWN_TICKS = 100;
    /**
     * Speech trackers: lastDayPhase and wasRaining hold the previous tick's values so only changes
     * trigger speech, and speechInit marks that they were seeded from the world.
     */
    private int lastDayPhase = -1;
    private boolean wasRaining = false;
    private boolean speechInit = false;
    private net.minecraft.world.entity.LivingEntity lastTrackedTarget = null;
    private long lastDiscoverSpeechTick = 0;
    private long lastKillSpeechTick = 0;

    /**
     * Formation placement; slot positions derived from these are cached in cachedSlot and
     * cachedNavSlot, so every change must be followed by clearSlotCache.
     */
    private boolean inFormation = false;
    private net.minecraft.core.BlockPos formationAnchor = null;
    private int formationIndex = -1;
    private net.minecraft.core.Direction formationDirection = net.minecraft.core.Direction.NORTH;
    /**
     * Monster kills since the last promotion; tryRankUp compares it with the threshold and resets
     * it to zero on promotion.
     */
    private int killCount = 0;

    private final com.lorrovia.myorderliness.common.api.combat.SoldierCombatBrain combatBrain;

    private final com.lorrovia.myorderliness.common.api.combat.SoldierClimbGoal wallClimb;

    /**
     * Climb blend in 0..1 for this tick and the previous one, advanced in aiStep and interpolated
     * by wallClimbAmount(partial) for smooth rendering.
     */
    private float wallClimbAmount;
    private float wallClimbAmountO;

    private final com.lorrovia.myorderliness.rts.RtsMoveGoal rtsMove;
    private final com.lorrovia.myorderliness.rts.RtsBoardingGoal rtsBoarding;
    /**
     * Only the UUID is saved for ownership checks; the commander's display name travels separately
     * in DATA_COMMANDER_NAME.
     */
    @Nullable private java.util.UUID commanderUuid;

    public com.lorrovia.myorderliness.common.api.combat.SoldierClimbGoal wallClimb() {
        return this.wallClimb;
    }

    /**
     * Read from synced entity data, so clients see the flag the server sets.
     */
    public boolean isWallClimbing() {
        return this.entityData.get(DATA_WALL_CLIMB);
    }

    /**
     * Linear blend between the previous and current tick amounts; with amountO 0.32, amount 0.48
     * and partial 0.5 the result is 0.40. Partial values outside 0..1 are clamped first.
     */
    public float wallClimbAmount(float partial) {
        return Mth.lerp(Mth.clamp(partial, 0.0F, 1.0F),
                this.wallClimbAmountO, this.wallClimbAmount);
    }

    /**
     * Entering a climb cancels prone and stands the soldier up, since prone uses the low swimming
     * pose that applyPose refuses while climbing.
     */
    public void setWallClimbing(boolean v) {
        this.entityData.set(DATA_WALL_CLIMB, v);
        if (v) {
            this.entityData.set(DATA_PRONE, false);
            this.setPose(net.minecraft.world.entity.Pose.STANDING);
        }
    }

    public com.lorrovia.myorderliness.rts.RtsMoveGoal rtsMove() { return rtsMove; }

    public com.lorrovia.myorderliness.rts.RtsBoardingGoal rtsBoarding() { return rtsBoarding; }

    /**
     * GUI armor slots map top to bottom: 0 head, 1 chest, 2 legs, 3 feet. The equipment container
     * indexes this array directly, so its slot argument must stay within 0..3.
     */
    private static final EquipmentSlot[] ARMOR_BY_GUI_SLOT = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Reverses the GUI order, turning slot 0 into 3 and slot 3 into 0.
     */
    private static int armorIndex(int guiSlot) {
        return 3 - guiSlot;
    }

    /**
     * Fixed modifier ids let setSoldierRank remove exactly the rank bonuses and let
     * applyRankBonuses detect that they are already applied.
     */
    private static final ResourceLocation RANK_HEALTH_MOD =
            ResourceLocation.fromNamespaceAndPath("myorderliness", "rank_health_bonus");
    private static final ResourceLocation RANK_SPEED_MOD =
            ResourceLocation.fromNamespaceAndPath("myorderliness", "rank_speed_bonus");
    private static final ResourceLocation RANK_DAMAGE_MOD =
            ResourceLocation.fromNamespaceAndPath("myorderliness", "rank_damage_bonus");

    /**
     * Per-type list of discovered textures, pre-filled with an empty list for every SoldierType in
     * the static block so lookups for a known type never return null.
     */
    private static final Map<SoldierType, List<SoldierModel>> MODEL_POOL = new HashMap<>();
    private static final int NAME_COUNT = 150;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set on the first discoverModels call; later calls return immediately, so a later resource
     * reload does not rescan.
     */
    private static boolean modelsDiscovered = false;

    static {
        for (SoldierType type : SoldierType.values()) {
            MODEL_POOL.put(type, new ArrayList<>());
        }
    }

    /**
     * Scans textures/entity/<type> in the myorderliness namespace for files named soldier followed
     * by digits and .png, such as soldier3.png. A type whose folder yields nothing keeps its
     * previous list rather than being emptied.
     */
    public static void discoverModels(ResourceManager resourceManager) {
        if (modelsDiscovered) return;
        modelsDiscovered = true;

        int total = 0;
        for (SoldierType type : SoldierType.values()) {
            String subPath = "textures/entity/" + type.name().toLowerCase();
            List<SoldierModel> discovered = new ArrayList<>();

            // The filter receives full resource paths, so the file name is cut out after the last
            // slash before the pattern test.
            Map<ResourceLocation, Resource> resources = resourceManager.listResources(subPath, path -> {
                String filename = path.getPath().substring(path.getPath().lastIndexOf('/') + 1);
                return filename.matches("soldier\\d+\\.png") && path.getNamespace().equals("myorderliness");
            });

            for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
                discovered.add(new SoldierModel(entry.getKey()));
            }

            if (!discovered.isEmpty()) {
                MODEL_POOL.get(type).clear();
                MODEL_POOL.get(type).addAll(discovered);
                total += discovered.size();
            }
        }

        if (total == 0) {
            LOGGER.info("No soldier textures found in type folders");
        } else {
            // The type count in this message is the number of SoldierType constants, including
            // types that yielded no textures.
            LOGGER.info("Discovered {} soldier textures across {} types", total, SoldierType.values().length);
        }
    }

    /**
     * Prone flag set by applyPose and cleared by setWallClimbing, synced so clients can show the
     * prone state.
     */
    private static final EntityDataAccessor<Boolean> DATA_PRONE =
            SynchedEntityData.defineId(AbstractSoldier.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_WALL_CLIMB =
            SynchedEntityData.defineId(AbstractSoldier.class, EntityDataSerializers.BOOLEAN);

    /** Synced so the soldier screen can show it; empty when there is no commander. */
    private static final EntityDataAccessor<String> DATA_COMMANDER_NAME =
            SynchedEntityData.defineId(AbstractSoldier.class, EntityDataSerializers.STRING);

    /**
     * Target chosen for a vehicle weapon; kept apart from the mob's own target and used only while
     * FOFISystem still reports it as an enemy.
     */
    @Nullable private Entity vehicleAttackTarget;

    protected AbstractSoldier(EntityType<? extends AbstractSoldier> entityType, Level level) {
        super(entityType, level);

        // Size is the larger of the enum default and the configured size; an enum size of 13 with
        // a configured 9 still yields 13 slots.
        this.inventory = new SimpleContainer(Math.max(getSoldierType().getInventorySize(),
                com.lorrovia.myorderliness.common.config.SoldierConfigManager.get(getSoldierType()).inventorySize));
        this.inventoryHandler = new SimpleInventoryHandler();

        // One-slot view over the offhand for the soldier menu; reads and writes go straight to
        // getItemBySlot and setItemSlot, so the slot index is ignored and removal always takes the
        // whole stack whatever amount is asked for.
        this.offhandContainer = new net.minecraft.world.Container() {
            @Override public int getContainerSize() { return 1; }
            @Override public boolean isEmpty() { return getItemBySlot(EquipmentSlot.OFFHAND).isEmpty(); }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack getItem(int slot) { return getItemBySlot(EquipmentSlot.OFFHAND); }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack removeItem(int slot, int amount) {
                net.minecraft.world.item.ItemStack stack = getItemBySlot(EquipmentSlot.OFFHAND);
                if (!stack.isEmpty()) setItemSlot(EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY);
                return stack;
            }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
                net.minecraft.world.item.ItemStack stack = getItemBySlot(EquipmentSlot.OFFHAND);
                setItemSlot(EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY);
                return stack;
            }
            @Override public void setItem(int slot, @org.jetbrains.annotations.NotNull net.minecraft.world.item.ItemStack stack) {
                setItemSlot(EquipmentSlot.OFFHAND, stack);
            }
            @Override public int getMaxStackSize() { return 64; }
            @Override public void setChanged() {}
            @Override public boolean stillValid(@org.jetbrains.annotations.NotNull net.minecraft.world.entity.player.Player player) { return true; }
            @Override public void clearContent() { setItemSlot(EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY); }
        };

        // Same single-slot view as the offhand one, bound to the main hand.
        this.mainhandContainer = new net.minecraft.world.Container() {
            @Override public int getContainerSize() { return 1; }
            @Override public boolean isEmpty() { return getItemBySlot(EquipmentSlot.MAINHAND).isEmpty(); }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack getItem(int slot) { return getItemBySlot(EquipmentSlot.MAINHAND); }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack removeItem(int slot, int amount) {
                net.minecraft.world.item.ItemStack stack = getItemBySlot(EquipmentSlot.MAINHAND);
                if (!stack.isEmpty()) setItemSlot(EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
                return stack;
            }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
                net.minecraft.world.item.ItemStack stack = getItemBySlot(EquipmentSlot.MAINHAND);
                setItemSlot(EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
                return stack;
            }
            @Override public void setItem(int slot, @org.jetbrains.annotations.NotNull net.minecraft.world.item.ItemStack stack) {
                setItemSlot(EquipmentSlot.MAINHAND, stack);
            }
            @Override public int getMaxStackSize() { return 64; }
            @Override public void setChanged() {}
            @Override public boolean stillValid(@org.jetbrains.annotations.NotNull net.minecraft.world.entity.player.Player player) { return true; }
            @Override public void clearContent() { setItemSlot(EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY); }
        };

        // Four-slot view over the armor slots in GUI order holding one item per slot; clearContent
        // goes through setItem so each removal still passes through setItemSlot and its equip
        // callback.
        this.equipmentContainer = new net.minecraft.world.Container() {
            @Override public int getContainerSize() { return 4; }
            @Override public boolean isEmpty() {
                return getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                        && getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                        && getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                        && getItemBySlot(EquipmentSlot.FEET).isEmpty();
            }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack getItem(int slot) {
                return getItemBySlot(ARMOR_BY_GUI_SLOT[slot]);
            }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack removeItem(int slot, int amount) {
                net.minecraft.world.item.ItemStack stack = getItemBySlot(ARMOR_BY_GUI_SLOT[slot]);
                if (!stack.isEmpty()) setItemSlot(ARMOR_BY_GUI_SLOT[slot], net.minecraft.world.item.ItemStack.EMPTY);
                return stack;
            }
            @Override @org.jetbrains.annotations.NotNull
            public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
                net.minecraft.world.item.ItemStack stack = getItemBySlot(ARMOR_BY_GUI_SLOT[slot]);
                setItemSlot(ARMOR_BY_GUI_SLOT[slot], net.minecraft.world.item.ItemStack.EMPTY);
                return stack;
            }
            @Override public void setItem(int slot, @org.jetbrains.annotations.NotNull net.minecraft.world.item.ItemStack stack) {
                setItemSlot(ARMOR_BY_GUI_SLOT[slot], stack);
            }
            @Override public int getMaxStackSize() { return 1; }
            @Override public void setChanged() {}
            @Override public boolean stillValid(@org.jetbrains.annotations.NotNull net.minecraft.world.entity.player.Player player) { return true; }
            @Override public void clearContent() {
                for (int i = 0; i < 4; i++) setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
        };

        // The name is always shown above the head; refreshDisplayName builds it from rank, type
        // and a random name index, and loot pickup is enabled so wantsToPickUp can filter ground
        // items.
        this.setCustomNameVisible(true);
        this.setCanPickUpLoot(true);
        refreshDisplayName();
        // In the goal selector lower numbers win, so wall climbing (-3) outranks boarding (-2),
        // commanded moves (-1) and floating (0).
        this.combatBrain = new com.lorrovia.myorderliness.common.api.combat.SoldierCombatBrain(this);
        this.wallClimb = new com.lorrovia.myorderliness.common.api.combat.SoldierClimbGoal(this);
        this.goalSelector.addGoal(-3, this.wallClimb);
        this.rtsMove = new com.lorrovia.myorderliness.rts.RtsMoveGoal(this);
        this.rtsBoarding = new com.lorrovia.myorderliness.rts.RtsBoardingGoal(this);
        this.goalSelector.addGoal(-2, this.rtsBoarding);
        this.goalSelector.addGoal(-1, this.rtsMove);
        // Custom move and look controls replace the vanilla ones; aiStep relies on the look
        // control being a SoldierLookControl to face the direction of travel.
        this.moveControl =
                new com.lorrovia.myorderliness.common.api.combat.SoldierMoveControl(this);
        this.lookControl =
                new com.lorrovia.myorderliness.common.api.combat.SoldierLookControl(this);
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(net.minecraft.world.level.Level level) {
        return new com.lorrovia.myorderliness.common.api.combat.SoldierGroundNavigation(this, level);
    }

    /**
     * Builds registration-time attributes from the config defaults for the type, not from the
     * runtime config manager; rank bonuses are layered on later as modifiers.
     */
    public static AttributeSupplier.Builder createSoldierAttributes(SoldierType type) {
        com.lorrovia.myorderliness.common.config.SoldierConfig cfg =
                com.lorrovia.myorderliness.common.config.SoldierConfig.defaults(type);
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, cfg.maxHealth)
                .add(Attributes.MOVEMENT_SPEED, cfg.movementSpeed)
                .add(Attributes.ARMOR, cfg.armor)
                .add(Attributes.ARMOR_TOUGHNESS, cfg.armorToughness)
                .add(Attributes.ATTACK_DAMAGE, cfg.attackDamage)
                .add(Attributes.ATTACK_SPEED, cfg.attackSpeed)
                .add(Attributes.FOLLOW_RANGE, cfg.followRange)
                .add(Attributes.KNOCKBACK_RESISTANCE, cfg.knockbackResistance);
    }

    @Override
    public void aiStep() {
        // Ends a climb on the server when the soldier is riding, has AI disabled, is in water or
        // bubbles, or has died, before the blend below is updated.
        if (!this.level().isClientSide && this.isWallClimbing()
                && (this.isPassenger() || this.isNoAi() || this.isInWaterOrBubble() || !this.isAlive())) {
            this.wallClimb.stop();
        }
        this.wallClimbAmountO = this.wallClimbAmount;
        // Moves by at most 0.16 per tick towards 1 while climbing and 0 otherwise, so a full
        // transition takes seven ticks: six steps reach 0.96 and the seventh reaches 1.
        this.wallClimbAmount = Mth.approach(this.wallClimbAmount,
                this.isWallClimbing() ? 1.0F : 0.0F, 0.16F);

        this.updateSwingTime();

        // Position before the vanilla step, so the difference afterwards is this tick's horizontal
        // displacement handed to faceTravel.
        double travelX = this.getX();
        double travelZ = this.getZ();

        super.aiStep();

        if (!this.level().isClientSide && this.isAlive()) {
            tickSoldierAI();
            if (this.lookControl instanceof com.lorrovia.myorderliness.common.api.combat.SoldierLookControl control) {
                control.faceTravel(this.getX() - travelX, this.getZ() - travelZ);
            }
        }
    }

    @Override
    public void updateSwimming() {
        // Counts as actively swimming when in water, not riding, and either following a path or
        // moving horizontally faster than 0.01 blocks per tick (squared speed above 1.0e-4).
        boolean propelling = !this.isPassenger()
                && this.isInWater()
                && (this.getNavigation().isInProgress()
                    || this.getDeltaMovement().horizontalDistanceSqr() > 1.0e-4);

        if (!this.level().isClientSide) {
            // Sprint is set before the vanilla update because vanilla swimming state depends on
            // the sprint flag; it is dropped again once propulsion stops.
            if (propelling) {
                this.setSprinting(true);
            } else if (this.isSprinting()) {
                this.setSprinting(false);
            }
        }

        super.updateSwimming();

        // Forced afterwards so a propelling soldier keeps the swimming state even where the
        // vanilla check would not grant it.
        if (!this.level().isClientSide && propelling) {
            this.setSwimming(true);
        }
    }

    @Override
    public void travel(@NotNull net.minecraft.world.phys.Vec3 travelVector) {
        // While an active climb is running the climb goal moves the soldier and normal travel is
        // skipped entirely.
        if (!this.level().isClientSide && this.isWallClimbing() && this.wallClimb.active()) {
            this.wallClimb.travel();
            return;
        }
        if (!this.level().isClientSide && this.isSwimming() && !this.isPassenger()) {
            // Steers vertical speed towards the look direction: the factor is 0.085 when looking
            // down more steeply than -0.2, otherwise 0.06, and looking up only applies while
            // jumping or with fluid still at head height. For a look y of -0.5 and vertical speed
            // 0 this adds -0.0425.
            double d0 = this.getLookAngle().y;
            double d1 = d0 < -0.2 ? 0.085 : 0.06;
            if (d0 <= 0.0
                    || this.jumping
                    || !this.level().getBlockState(
                            net.minecraft.core.BlockPos.containing(
                                    this.getX(), this.getY() + 1.0 - 0.1, this.getZ()))
                            .getFluidState().isEmpty()) {
                net.minecraft.world.phys.Vec3 vec3 = this.getDeltaMovement();
                this.setDeltaMovement(vec3.add(0.0, (d0 - vec3.y) * d1, 0.0));
            }
        }
        super.travel(travelVector);
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // The vanilla head turn runs first; the code below only replaces the head yaw and still
        // returns the vanilla value.
        float result = super.tickHeadTurn(yRot, animStep);
        // Idle soldiers standing in formation turn their heads towards the nearest player
        if (this.inFormation && !this.isWallClimbing()
                && this.getNavigation().isDone()
                && this.getTarget() == null) {
            // Looks at the nearest player within 32 blocks; with none in range the vanilla head
            // rotation stays.
            Player nearest = this.level().getNearestPlayer(this, 32.0);
            if (nearest != null) {
                double dx = nearest.getX() - this.getX();
                double dz = nearest.getZ() - this.getZ();
                // Converts the horizontal offset into Minecraft yaw; a player straight along +Z
                // gives atan2(1, 0) = 90 degrees, minus 90 = yaw 0, which faces +Z.
                float targetYHeadRot = (float)(Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
                this.yHeadRot = targetYHeadRot;
            }
        }
        return result;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: not prone, not climbing, and an empty commander name, which getCommanderName
        // reports as null.
        builder.define(DATA_PRONE, false);
        builder.define(DATA_WALL_CLIMB, false);
        builder.define(DATA_COMMANDER_NAME, "");
    }

    public boolean isCombatProne() {
        return this.entityData.get(DATA_PRONE);
    }

    @Override
    protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(Pose pose) {
        // The swimming pose doubles as the prone pose (see applyPose), so both shrink the hitbox
        // to 0.6 by 0.6 with eyes at 0.42.
        if (pose == net.minecraft.world.entity.Pose.SWIMMING) {
            return net.minecraft.world.entity.EntityDimensions.scalable(0.6F, 0.6F)
                    .withEyeHeight(0.42F);
        }
        return super.getDefaultDimensions(pose);
    }

    public void setVehicleAttackTarget(@Nullable Entity target) {
        this.vehicleAttackTarget = target;
    }

    @Nullable
    public Entity getEngagementTarget() {
        // The vehicle target wins only while it is set and still an enemy; otherwise the ordinary
        // mob target is returned, which may be null.
        if (this.vehicleAttackTarget != null
                && com.lorrovia.myorderliness.common.api.fofi.FOFISystem.isEnemy(this, this.vehicleAttackTarget)) {
            return this.vehicleAttackTarget;
        }
        return this.getTarget();
    }

    public boolean canSeeForCombat(Entity target) {
        // Living targets use the mob line-of-sight check; other entities get a block ray from the
        // eyes to their box centre that ignores fluids, and only a ray that hits no block counts
        // as visible.
        if (target instanceof LivingEntity living) return this.hasLineOfSight(living);
        return this.level().clip(new net.minecraft.world.level.ClipContext(this.getEyePosition(),
                target.getBoundingBox().getCenter(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Per-tick upkeep for a held gun; does nothing when the main hand item is not a GunItem.
     */
    protected void tickHandheldWeapon() {
        net.minecraft.world.item.ItemStack stack = this.getMainHandItem();
        if (!(stack.getItem() instanceof com.atsuishio.superbwarfare.item.gun.GunItem)) return;
        com.atsuishio.superbwarfare.data.gun.GunData data =
                com.atsuishio.superbwarfare.data.gun.GunData.from(stack);
        // Restarts the bolt timer when a bolt cycle is pending and the timer has run out, so
        // bolt-action guns keep cycling between shots.
        if (data.bolt.needed.get() && data.bolt.actionTimer.get() <= 0) {
            int time = data.get(com.atsuishio.superbwarfare.data.gun.GunProp.BOLT_ACTION_TIME);
            if (time > 0) data.bolt.actionTimer.set(time);
        }
        data.tick(this, true);
        // Reloads only when not already reloading, unable to fire a shot, holding backup ammo, and
        // with the bolt timer finished.
        if (!data.reloading() && !data.hasEnoughAmmoToShoot(this)
                && data.hasBackupAmmo(this) && data.bolt.actionTimer.get() <= 0)
            data.startReload();
    }

    public void fireHandheldWeapon(Entity target) {
        // Firing is refused while climbing, when the combat brain reports the shot blocked by a
        // friendly, and when the main hand item is not a gun.
        if (this.wallClimb.active()) return;
        if (this.combatBrain.friendlyBlocksShot(target)) return;
        net.minecraft.world.item.ItemStack stack = this.getMainHandItem();
        if (!(stack.getItem() instanceof com.atsuishio.superbwarfare.item.gun.GunItem gun)) return;
        // Rocket launchers do not fire at targets closer than 24 blocks, since 576 is 24 squared.
        if (gun instanceof com.atsuishio.superbwarfare.item.gun.launcher.RpgItem
                && this.distanceToSqr(target) < 576.0) return;

        com.atsuishio.superbwarfare.data.gun.GunData data =
                com.atsuishio.superbwarfare.data.gun.GunData.from(stack);
        // After a successful shot the shot is recorded against the target and the bolt timer
        // starts, which tickHandheldWeapon then counts down.
        if (gun.canShoot(data, this)) {
            gun.shoot(data, this, 0.0, false, null);
            this.combatBrain.recordShot(target);
            int time = data.get(com.atsuishio.superbwarfare.data.gun.GunProp.BOLT_ACTION_TIME);
            if (time > 0) data.bolt.actionTimer.set(time);
        }
    }

    /**
     * Other poses such as sleeping or dying are left alone; only standing, crouching and swimming
     * are managed here.
     */
    private void applyPose() {
        net.minecraft.world.entity.Pose cur = this.getPose();
        if (cur != net.minecraft.world.entity.Pose.STANDING
                && cur != net.minecraft.world.entity.Pose.CROUCHING
                && cur != net.minecraft.world.entity.Pose.SWIMMING) return;

        // Prone needs no climb and a blend below 0.05, not riding, dry and on the ground, plus the
        // combat brain asking for it; the result is synced before the pose is picked.
        boolean prone = !this.isWallClimbing()
                && this.wallClimbAmount < 0.05F
                && !this.isPassenger()
                && !this.isInWater()
                && this.onGround()
                && this.combatBrain.proneWanted();
        this.entityData.set(DATA_PRONE, prone);

        // Swimming and prone both map to the SWIMMING pose; otherwise crouch if the brain wants
        // it, else stand, and setPose runs only on a change.
        net.minecraft.world.entity.Pose want = this.isSwimming() || prone
                ? net.minecraft.world.entity.Pose.SWIMMING
                : (this.combatBrain.crouchWanted() ? net.minecraft.world.entity.Pose.CROUCHING
                                                   : net.minecraft.world.entity.Pose.STANDING);
        if (cur != want) this.setPose(want);
    }

    /**
     * Server-only step called from aiStep after the vanilla AI; the combat brain runs before
     * applyPose so the pose reflects this tick's decisions.
     */
    protected void tickSoldierAI() {
        this.combatBrain.tick();
        applyPose();
        // Seeds the phase and rain trackers on the first tick so a freshly loaded soldier does not
        // announce the current time or weather.
        if (!speechInit) {
            lastDayPhase = getCurrentDayPhase();
            wasRaining = this.level().isRaining();
            speechInit = true;
        }
        net.minecraft.world.entity.LivingEntity target = this.getTarget();
        // Speaks only on switching to a different non-null target, at most once per cooldown;
        // losing the target just resets the tracker.
        if (target != null && target != lastTrackedTarget) {
            if (this.level().getGameTime() >= lastDiscoverSpeechTick + SPEECH_COOLDOWN_TICKS) {
                speak("discover");
                lastDiscoverSpeechTick = this.level().getGameTime();
            }
        }
        lastTrackedTarget = target;
        int phase = getCurrentDayPhase();
        // A change into a -1 phase is recorded silently, so each announcement happens once per
        // entry into morning, noon or night.
        if (phase != lastDayPhase) {
            if (phase == 0) speak("morning");
            else if (phase == 1) speak("noon");
            else if (phase == 2) speak("night");
            lastDayPhase = phase;
        }
        boolean raining = this.level().isRaining();
        // Announces only the change from dry to rain.
        if (raining && !wasRaining) speak("rain");
        wasRaining = raining;

        // Every 10 ticks the backpack is scanned for gear to equip.
        if (this.tickCount % 10 == 0) autoEquipFromInventory();
    }

    // 0 = morning, 1 = noon, 2 = night, -1 = a phase without speech
    private int getCurrentDayPhase() {
        // Time of day is taken modulo a 24000-tick day, so 25000 becomes 1000 and falls in phase
        // 0; the 9000..11999 and 18000..23999 ranges return -1.
        long dayTime = this.level().getDayTime() % 24000L;
        if (dayTime < 3000) return 0;
        if (dayTime < 9000) return 1;
        if (dayTime < 12000) return -1;
        if (dayTime < 18000) return 2;
        return -1;
    }

    /**
     * Builds a chat line [rank][type] name: text, or [type] name: text for recruits, and sends it
     * to nearby players. Each category picks one of four lines, five for death, through keys such
     * as soldier.speech.kill.0 to soldier.speech.kill.3.
     */
    private void speak(String category) {
        int count = switch (category) {
            case "kill" -> 4;
            case "discover" -> 4;
            case "death" -> 5;
            default -> 4;
        };
        int idx = this.random.nextInt(count);
        String key = "soldier.speech." + category + "." + idx;
        MutableComponent msg;
        if (getSoldierType() == SoldierType.RECRUIT) {
            msg = Component.literal("[")
                    .append(Component.translatable(
                            "soldier.type." + getSoldierType().name().toLowerCase())
                            .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())))
                    .append(Component.literal("] ")
                            .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())))
                    .append(Component.translatable("soldier.name." + nameIndex)
                            .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())))
                    .append(Component.literal(": "))
                    .append(Component.translatable(key));
        } else {
            msg = Component.literal("[")
                    .append(Component.translatable(
                            "soldier.rank." + soldierRank.name().toLowerCase())
                            .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                    .append(Component.literal("][")
                            .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                    .append(Component.translatable(
                            "soldier.type." + getSoldierType().name().toLowerCase())
                            .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())))
                    .append(Component.literal("] ")
                            .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                    .append(Component.translatable("soldier.name." + nameIndex)
                            .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                    .append(Component.literal(": "))
                    .append(Component.translatable(key));
        }
        // Death lines also carry the block position as translation arguments.
        if (category.equals("death")) {
            net.minecraft.core.BlockPos pos = this.blockPosition();
            msg.append(Component.literal(" "))
                    .append(Component.translatable("soldier.speech.death.pos",
                            pos.getX(), pos.getY(), pos.getZ()));
        }
        // Recipients are players inside the bounding box grown by 64 blocks on each axis, a box
        // rather than a sphere.
        var range = this.getBoundingBox().inflate(64.0);
        for (var player : this.level().getEntitiesOfClass(
                net.minecraft.world.entity.player.Player.class, range)) {
            player.sendSystemMessage(msg);
        }
    }

    /**
     * Shields go to an empty offhand; armor and main-hand weapons go to their slot only while it
     * is empty. Equipped items are never replaced, and other items stay in the backpack.
     */
    private void autoEquipFromInventory() {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof net.minecraft.world.item.ShieldItem) {
                net.minecraft.world.item.ItemStack offhand =
                        this.getItemBySlot(EquipmentSlot.OFFHAND);
                if (offhand.isEmpty()) {
                    inventory.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                    this.setItemSlot(EquipmentSlot.OFFHAND, stack);
                }
                continue;
            }
            EquipmentSlot slot = this.getEquipmentSlotForItem(stack);
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                trySwapEquip(i, stack, slot);
            } else if (slot == EquipmentSlot.MAINHAND && isMainHandWeapon(stack)) {
                trySwapEquip(i, stack, EquipmentSlot.MAINHAND);
            }
        }
    }

    /**
     * Moves the stack out of the backpack only if the target slot is empty; otherwise nothing
     * changes.
     */
    private void trySwapEquip(int invSlot, net.minecraft.world.item.ItemStack newStack, EquipmentSlot slot) {
        net.minecraft.world.item.ItemStack current = this.getItemBySlot(slot);
        if (current.isEmpty()) {
            inventory.setItem(invSlot, net.minecraft.world.item.ItemStack.EMPTY);
            this.setItemSlot(slot, newStack);
        }
    }

    protected boolean isMainHandWeapon(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.Item item = stack.getItem();
        return item instanceof net.minecraft.world.item.SwordItem
                || item instanceof net.minecraft.world.item.BowItem
                || item instanceof net.minecraft.world.item.CrossbowItem
                || item instanceof net.minecraft.world.item.TridentItem
                || item instanceof net.minecraft.world.item.DiggerItem;
    }

    /**
     * Ground items are considered only for guns, armor, the listed weapon and tool types and
     * shields, and the vanilla check must also agree.
     */
    @Override
    public boolean wantsToPickUp(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.Item item = stack.getItem();
        boolean interesting = item instanceof com.atsuishio.superbwarfare.item.gun.GunItem
                || item instanceof net.minecraft.world.item.ArmorItem
                || item instanceof net.minecraft.world.item.SwordItem
                || item instanceof net.minecraft.world.item.BowItem
                || item instanceof net.minecraft.world.item.CrossbowItem
                || item instanceof net.minecraft.world.item.TridentItem
                || item instanceof net.minecraft.world.item.DiggerItem
                || item instanceof net.minecraft.world.item.ShieldItem;
        return interesting && super.wantsToPickUp(stack);
    }

    /**
     * Picked-up gear only fills empty slots; an equipped item is never swapped for another.
     */
    @Override
    protected boolean canReplaceCurrentItem(net.minecraft.world.item.ItemStack candidate,
                                            net.minecraft.world.item.ItemStack existing) {
        return existing.isEmpty();
    }

    /**
     * Recruits and privates get no bonus. The health-modifier check makes the method idempotent,
     * so a repeated call adds nothing.
     */
    private void applyRankBonuses() {
        if (getSoldierType() == SoldierType.RECRUIT) return;
        if (soldierRank == SoldierRank.PRIVATE) {
            return;
        }
        if (Objects.requireNonNull(this.getAttribute(Attributes.MAX_HEALTH)).getModifier(RANK_HEALTH_MOD) != null) {
            return;
        }

        com.lorrovia.myorderliness.common.config.SoldierRankConfig cfg =
                com.lorrovia.myorderliness.common.config.SoldierRankConfigManager.get(soldierRank);
        // Each multiplier is applied as its excess over 1 times the base value; a healthMultiplier
        // of 1.5 on a base of 20 adds 10, giving 30.
        Objects.requireNonNull(this.getAttribute(Attributes.MAX_HEALTH)).addPermanentModifier(
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        RANK_HEALTH_MOD,
                        cfg.healthMultiplier - 1.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        Objects.requireNonNull(this.getAttribute(Attributes.MOVEMENT_SPEED)).addPermanentModifier(
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        RANK_SPEED_MOD,
                        cfg.speedMultiplier - 1.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        Objects.requireNonNull(this.getAttribute(Attributes.ATTACK_DAMAGE)).addPermanentModifier(
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        RANK_DAMAGE_MOD,
                        cfg.damageMultiplier - 1.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));

        // Healing to the new maximum means applying bonuses also restores full health.
        this.setHealth(this.getMaxHealth());
    }

    public abstract SoldierType getSoldierType();

    public SoldierRank getSoldierRank() {
        return soldierRank;
    }

    /**
     * Old modifiers are removed before the rank changes, otherwise applyRankBonuses would find
     * RANK_HEALTH_MOD and skip the new values; setting PRIVATE therefore just strips all bonuses.
     */
    public void setSoldierRank(SoldierRank rank) {
        AttributeInstance healthAttr = this.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null) healthAttr.removeModifier(RANK_HEALTH_MOD);
        AttributeInstance speedAttr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.removeModifier(RANK_SPEED_MOD);
        AttributeInstance dmgAttr = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmgAttr != null) dmgAttr.removeModifier(RANK_DAMAGE_MOD);

        soldierRank = rank;
        refreshDisplayName();
        applyRankBonuses();
    }

    public SoldierTeam getSoldierTeam() {
        return soldierTeam;
    }

    public void setSoldierTeam(SoldierTeam team) {
        this.soldierTeam = team;
    }

    public boolean isInFormation() {
        return inFormation;
    }

    public net.minecraft.core.BlockPos getFormationAnchor() {
        return formationAnchor;
    }

    public int getFormationIndex() {
        return formationIndex;
    }

    public net.minecraft.core.Direction getFormationDirection() {
        return formationDirection;
    }

    private net.minecraft.core.BlockPos cachedSlot = null;
    private net.minecraft.core.BlockPos cachedNavSlot = null;

    /**
     * Column-march state: marchLeader equal to this marks the leader, marchPrev is the soldier set
     * as predecessor, and marchSquad the members; leaveFormation resets all of it.
     */
    private AbstractSoldier marchLeader = null;
    private boolean marchLeaderArrived = false;
    private AbstractSoldier marchPrev = null;
    private List<AbstractSoldier> marchSquad = null;
    private net.minecraft.core.BlockPos marchAssembleAnchor = null;
    private boolean marchStarted = false;
    private int marchWaitStartTick = 0;
    private boolean marchArrivedSquare = false;
    private net.minecraft.core.BlockPos gatherAnchor = null;

    public AbstractSoldier getMarchLeader() { return marchLeader; }
    public boolean isMarchLeader() { return marchLeader == this; }
    public boolean isMarchLeaderArrived() { return marchLeaderArrived; }
    public boolean isMarchArrivedSquare() { return marchArrivedSquare; }
    /**
     * Only a real change clears the slot cache, since this flag switches slot computation between
     * the gather square and the formation layout.
     */
    public void setMarchArrivedSquare(boolean v) {
        if (marchArrivedSquare != v) { marchArrivedSquare = v; clearSlotCache(); }
    }
    public AbstractSoldier getMarchPrev() { return marchPrev; }
    public void setMarchPrev(AbstractSoldier prev) { marchPrev = prev; }
    public List<AbstractSoldier> getMarchSquad() { return marchSquad; }
    public net.minecraft.core.BlockPos getMarchAssembleAnchor() { return marchAssembleAnchor; }
    public boolean isMarchStarted() { return marchStarted; }
    public void setMarchStarted(boolean started) { this.marchStarted = started; }
    public int getMarchWaitStartTick() { return marchWaitStartTick; }
    public void setMarchLeader(AbstractSoldier leader) { this.marchLeader = leader; }

    /**
     * Records the squad, marks the march as not started, and stores the current block and tick as
     * the assembly point and start of waiting.
     */
    public void beginMarchSquad(List<AbstractSoldier> squad) {
        this.marchSquad = squad;
        this.marchStarted = false;
        this.marchAssembleAnchor = this.blockPosition().immutable();
        this.marchWaitStartTick = this.tickCount;
    }

    /**
     * True when every other living member is within 5 horizontal blocks of this soldier (25 is 5
     * squared); a member 3 and 4 blocks off is exactly 5 away and still counts. Null, self and
     * dead entries are skipped, and a null or empty squad counts as assembled.
     */
    public boolean marchAllAssembled() {
        if (marchSquad == null || marchSquad.isEmpty()) return true;
        double cx = this.getX(), cz = this.getZ();
        for (AbstractSoldier m : marchSquad) {
            if (m == null || m == this || !m.isAlive()) continue;
            double dx = m.getX() - cx, dz = m.getZ() - cz;
            if (dx * dx + dz * dz > 25.0) return false;
        }
        return true;
    }

    /**
     * Ends the march for this soldier: clears the leader, sets the gather anchor to the current
     * block and switches slot computation to the gather square.
     */
    public void markMarchLeaderArrived() {
        this.marchLeaderArrived = true;
        this.marchLeader = null;
        this.marchStarted = false;
        setGatherAnchor(this.blockPosition());
        setMarchArrivedSquare(true);
    }

    public net.minecraft.core.BlockPos getGatherAnchor() { return gatherAnchor; }
    /**
     * Stores an immutable copy so a mutable position passed in cannot move the anchor later;
     * either way cached slots are dropped.
     */
    public void setGatherAnchor(@Nullable net.minecraft.core.BlockPos anchor) {
        this.gatherAnchor = anchor == null ? null : anchor.immutable();
        clearSlotCache();
    }
    public void clearGather() { if (gatherAnchor != null) setGatherAnchor(null); }

    /**
     * Joining resets arrival and gather state so slots come from computePosition along the given
     * anchor and direction.
     */
    public void joinFormation(net.minecraft.core.BlockPos anchor, int index,
                              net.minecraft.core.Direction direction) {
        this.inFormation = true;
        this.formationAnchor = anchor;
        this.formationIndex = index;
        this.formationDirection = direction;
        this.marchLeaderArrived = false;
        this.marchArrivedSquare = false;
        this.gatherAnchor = null;
        clearSlotCache();
    }

    /**
     * Clears every formation and march field and stops any FormationGoal so it does not keep
     * steering towards the old slot.
     */
    public void leaveFormation() {
        this.inFormation = false;
        this.formationAnchor = null;
        this.formationIndex = -1;
        this.formationDirection = Direction.NORTH;
        this.marchLeader = null;
        this.marchLeaderArrived = false;
        this.marchPrev = null;
        this.marchSquad = null;
        this.marchAssembleAnchor = null;
        this.marchStarted = false;
        this.marchArrivedSquare = false;
        clearSlotCache();
        this.goalSelector.getAvailableGoals().stream()
                .filter(w -> w.getGoal() instanceof com.lorrovia.myorderliness.common.api.entity.goal.FormationGoal)
                .forEach(w -> w.getGoal().stop());
    }

    /**
     * Null unless in formation with an anchor. In the arrived-square state the slot comes from
     * gatherSlot around the gather anchor, or the formation anchor if none, with a non-negative
     * index; otherwise from computePosition. The value stays cached until clearSlotCache.
     */
    public net.minecraft.core.BlockPos getFormationSlotPosition() {
        if (!(this.inFormation && this.formationAnchor != null)) return null;
        if (this.cachedSlot == null) {
            if (marchArrivedSquare) {
                net.minecraft.core.BlockPos center =
                        this.gatherAnchor != null ? this.gatherAnchor : this.formationAnchor;
                int idx = Math.max(0, this.formationIndex);
                this.cachedSlot = com.lorrovia.myorderliness.utils.FormationUtils.gatherSlot(center, idx);
            } else {
                this.cachedSlot = com.lorrovia.myorderliness.utils.FormationUtils.computePosition(
                        this.formationAnchor, this.formationIndex, this.formationDirection);
            }
        }
        return this.cachedSlot;
    }

    public net.minecraft.core.BlockPos getFormationTargetPosition() {
        if (this.inFormation && this.formationAnchor != null) {
            return getFormationSlotPosition();
        }
        return null;
    }

    /**
     * The raw slot adjusted by resolveStandable for pathing, cached separately; the debug log
     * fires only when the adjustment moved the slot.
     */
    public net.minecraft.core.BlockPos getFormationNavSlot() {
        if (this.cachedNavSlot == null) {
            net.minecraft.core.BlockPos raw = getFormationSlotPosition();
            this.cachedNavSlot =
                    raw == null ? null : com.lorrovia.myorderliness.utils.FormationUtils.resolveStandable(
                            this.level(), raw);
            if (com.lorrovia.myorderliness.utils.Modutils.PATH_DEBUG
                    && cachedNavSlot != null && !cachedNavSlot.equals(raw)) {
                com.lorrovia.myorderliness.utils.Modutils.LOGGER.info(
                        "[path] slot-fix {} raw=({} {} {}) -> nav=({} {} {})",
                        this.getName().getString(),
                        raw.getX(), raw.getY(), raw.getZ(),
                        cachedNavSlot.getX(), cachedNavSlot.getY(), cachedNavSlot.getZ());
            }
        }
        return this.cachedNavSlot;
    }

    /**
     * Both caches are cleared together because the nav slot is derived from the raw slot.
     */
    private void clearSlotCache() {
        this.cachedSlot = null;
        this.cachedNavSlot = null;
    }

    /**
     * Errand target; a non-null value alone marks the soldier as on an errand.
     */
    @Nullable private net.minecraft.core.BlockPos errandPos;

    public void startErrand(net.minecraft.core.BlockPos pos) { this.errandPos = pos; }
    @Nullable public net.minecraft.core.BlockPos getErrandPos() { return errandPos; }
    public boolean isOnErrand() { return errandPos != null; }
    public void clearErrand() { this.errandPos = null; }

    @Nullable public java.util.UUID getCommanderUuid() { return commanderUuid; }
    /**
     * Reads the synced name; an empty string is reported as null.
     */
    @Nullable public String getCommanderName() {
        String name = this.entityData.get(DATA_COMMANDER_NAME);
        return name.isEmpty() ? null : name;
    }
    public boolean hasCommander() { return commanderUuid != null; }
    /**
     * Stores the UUID for ownership checks and the player's current name in synced data for
     * display.
     */
    public void setCommander(net.minecraft.world.entity.player.Player player) {
        this.commanderUuid = player.getUUID();
        this.entityData.set(DATA_COMMANDER_NAME, player.getName().getString());
    }
    /**
     * Resolves only when that player is present in the given level; otherwise null.
     */
    @Nullable public net.minecraft.world.entity.player.Player getCommander(net.minecraft.world.level.Level level) {
        if (commanderUuid == null) return null;
        return level.getPlayerByUUID(commanderUuid);
    }

    protected boolean vehicleAuthorized = false;

    public boolean isVehicleAuthorized() {
        return vehicleAuthorized;
    }

    /**
     * Granting authorization clears the target and leaves any formation. Revoking removes the
     * SoldierOwner tag from the bound vehicle when it can be found on the server, then forgets the
     * binding in every case.
     */
    public void setVehicleAuthorized(boolean authorized) {
        this.vehicleAuthorized = authorized;
        if (authorized) {
            this.setTarget(null);
            this.leaveFormation();
        }
        if (!authorized) {
            if (boundVehicleUuid != null && this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                Entity vehicle = serverLevel.getEntity(boundVehicleUuid);
                if (vehicle != null) vehicle.getPersistentData().remove("SoldierOwner");
            }
            boundVehicleUuid = null;
        }
    }

    @Nullable
    private UUID boundVehicleUuid = null;

    @Nullable
    public UUID getBoundVehicleUuid() {
        return boundVehicleUuid;
    }

    public void setBoundVehicleUuid(@Nullable UUID uuid) {
        this.boundVehicleUuid = uuid;
    }

    /**
     * The base value -1 means no dynamic range, so getHandheldAttackRange falls back to the
     * per-type table; a positive override takes precedence.
     */
    public double getDynamicRangedRange() {
        return -1.0;
    }

    /**
     * An ARMY soldier without a dynamic range gets 40 blocks, ROCKET 32, AIR_FORCE 24, and RECRUIT
     * 0.
     */
    public double getHandheldAttackRange() {
        double dynamic = getDynamicRangedRange();
        if (dynamic > 0) return dynamic;
        return switch (getSoldierType()) {
            case ROCKET -> 32.0;
            case AIR_FORCE -> 24.0;
            case ARMY -> 40.0;
            default -> 0.0;
        };
    }

    public com.lorrovia.myorderliness.common.api.combat.SoldierCombatBrain getCombatBrain() {
        return this.combatBrain;
    }

    /**
     * Draws a random name index only when the stored one is invalid, so a loaded index survives.
     * Builds [rank][type]name, or [type] name for recruits, coloured with the rank and type
     * colours.
     */
    private void refreshDisplayName() {
        if (nameIndex < 0 || nameIndex >= NAME_COUNT) {
            nameIndex = this.random.nextInt(NAME_COUNT);
        }
        var name = Component.literal("[")
                .append(Component.translatable(
                        "soldier.rank." + soldierRank.name().toLowerCase())
                        .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                .append(Component.literal("][")
                        .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                .append(Component.translatable(
                        "soldier.type." + getSoldierType().name().toLowerCase())
                        .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())))
                .append(Component.literal("]")
                        .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                .append(Component.translatable("soldier.name." + nameIndex)
                        .withStyle(Style.EMPTY.withColor(soldierRank.getColor())));
        if (getSoldierType() == SoldierType.RECRUIT) {
            name = Component.literal("[")
                    .append(Component.translatable(
                            "soldier.type." + getSoldierType().name().toLowerCase())
                            .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())))
                    .append(Component.literal("] ")
                            .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())))
                    .append(Component.translatable("soldier.name." + nameIndex)
                            .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())));
        }
        this.setCustomName(name);
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // With friendly-fire avoidance on, projectile damage from a friendly soldier who is not
        // riding is refused before vanilla handling, so no damage or knockback applies.
        if (com.lorrovia.myorderliness.common.config.CombatAiConfig.avoidFriendlyFire
                && source.getEntity() instanceof AbstractSoldier shooter
                && !shooter.isPassenger()
                && com.lorrovia.myorderliness.common.api.fofi.FOFISystem.isFriendly(shooter, this)
                && (source.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)
                    || source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile))
            return false;
        boolean result = super.hurt(source, amount);
        // Retaliation and alerts follow only damage that was actually applied, and only on the
        // server.
        if (!result || this.level().isClientSide) return result;
        Entity attacker = source.getEntity();
        if (attacker instanceof net.minecraft.world.entity.LivingEntity living
                && com.lorrovia.myorderliness.common.api.fofi.FOFISystem.isEnemy(this, living)) {
            // Retaliation only replaces a missing or dead target, so an ongoing fight is not
            // interrupted; allies are alerted regardless of the retaliate setting.
            if (com.lorrovia.myorderliness.common.config.CombatAiConfig.retaliate
                    && (this.getTarget() == null || !this.getTarget().isAlive()))
                this.setTarget(living);
            alertAllies(living);
        }
        return result;
    }

    /**
     * A radius of 0 or less disables alerts. Only friendly soldiers in the grown box that also
     * treat the attacker as an enemy and have no live target take it on.
     */
    private void alertAllies(net.minecraft.world.entity.LivingEntity attacker) {
        double r = com.lorrovia.myorderliness.common.config.CombatAiConfig.alertRadius;
        if (r <= 0.0) return;
        for (var ally : this.level().getEntitiesOfClass(AbstractSoldier.class,
                this.getBoundingBox().inflate(r),
                a -> a != this && com.lorrovia.myorderliness.common.api.fofi.FOFISystem.isFriendly(this, a))) {
            if (com.lorrovia.myorderliness.common.api.fofi.FOFISystem.isEnemy(ally, attacker)
                    && (ally.getTarget() == null || !ally.getTarget().isAlive()))
                ally.setTarget(attacker);
        }
    }

    @Override
    public boolean doHurtTarget(@NotNull Entity target) {
        // Swings the main hand so the attack animation plays even when the vanilla attack fails.
        this.swing(InteractionHand.MAIN_HAND);
        return super.doHurtTarget(target);
    }

    @Override
    public void awardKillScore(@NotNull Entity killed, int score, @NotNull DamageSource source) {
        // Only monster kills by non-recruits count towards promotion; the kill speech follows any
        // kill, limited by its cooldown.
        super.awardKillScore(killed, score, source);
        if (!this.level().isClientSide) {
            if (killed instanceof Monster && getSoldierType() != SoldierType.RECRUIT) {
                killCount++;
                tryRankUp();
            }
            if (this.level().getGameTime() >= lastKillSpeechTick + SPEECH_COOLDOWN_TICKS) {
                speak("kill");
                lastKillSpeechTick = this.level().getGameTime();
            }
        }
    }

    /**
     * The threshold is the rank's killsRequired when positive, otherwise kills-per-rank times
     * ordinal plus one; with 10 per rank a SERGEANT (ordinal 2) needs 30, while a GRAND_GENERAL
     * needs 100. COMMANDER_IN_CHIEF is the last rank and never advances.
     */
    private void tryRankUp() {
        if (getSoldierType() == SoldierType.RECRUIT) return;
        if (soldierRank == SoldierRank.COMMANDER_IN_CHIEF) return;
        int needed = soldierRank.killsRequired > 0
                ? soldierRank.killsRequired
                : com.lorrovia.myorderliness.common.config.SoldierRankConfigManager.getKillsPerRank()
                        * (soldierRank.ordinal() + 1);
        if (killCount >= needed) {
            // At most one rank per call, since the counter resets to zero after promotion.
            SoldierRank nextRank = SoldierRank.values()[soldierRank.ordinal() + 1];
            setSoldierRank(nextRank);
            killCount = 0;
            // soldierRank already holds the new rank here, so the config and message describe the
            // promoted rank; each bonus is shown as a truncated percentage, such as a 1.5
            // multiplier as 50.
            com.lorrovia.myorderliness.common.config.SoldierRankConfig rankCfg =
                    com.lorrovia.myorderliness.common.config.SoldierRankConfigManager.get(soldierRank);
            var bonusText = Component.literal(
                    String.format(" (生命+%d%% 速度+%d%% 伤害+%d%%)",
                            (int) ((rankCfg.healthMultiplier - 1.0) * 100),
                            (int) ((rankCfg.speedMultiplier - 1.0) * 100),
                            (int) ((rankCfg.damageMultiplier - 1.0) * 100)))
                    .withStyle(ChatFormatting.GRAY);
            var msg = Component.literal("[")
                    .append(Component.translatable(
                            "soldier.rank." + soldierRank.name().toLowerCase())
                            .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                    .append(Component.literal("][")
                            .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                    .append(Component.translatable(
                            "soldier.type." + getSoldierType().name().toLowerCase())
                            .withStyle(Style.EMPTY.withColor(getSoldierType().getColor())))
                    .append(Component.literal("] ")
                            .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                    .append(Component.translatable("soldier.name." + nameIndex)
                            .withStyle(Style.EMPTY.withColor(soldierRank.getColor())))
                    .append(Component.literal(": "))
                    .append(Component.translatable("soldier.speech.rankup",
                            Component.translatable(
                                    "soldier.rank." + nextRank.name().toLowerCase())))
                    .append(bonusText);
            var range = this.getBoundingBox().inflate(64.0);
            for (var player : this.level().getEntitiesOfClass(
                    net.minecraft.world.entity.player.Player.class, range)) {
                player.sendSystemMessage(msg);
            }
        }
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // The death speech goes out before vanilla death handling.
        if (!this.level().isClientSide) speak("death");
        super.die(source);
    }

    @Override
    @NotNull
    public InteractionResult mobInteract(@NotNull Player player, @NotNull InteractionHand hand) {
        // Once a commander is set, other players only get a notice; SUCCESS consumes the click so
        // nothing else happens.
        if (this.commanderUuid != null && !player.getUUID().equals(this.commanderUuid)) {
            if (!this.level().isClientSide) {
                player.displayClientMessage(
                        Component.translatable("message.myorderliness.permit.not_your_soldier"), true);
            }
            return InteractionResult.SUCCESS;
        }
        // Only an empty hand opens the menu, so using a held item on the soldier still goes
        // through.
        if (!player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        if (!this.level().isClientSide && this.isAlive()) {
            // Opens the menu on the server and writes the entity id into the open packet so the
            // client side can locate this soldier.
            player.openMenu(new MenuProvider() {
                @Override
                @NotNull
                public Component getDisplayName() {
                    return AbstractSoldier.this.getDisplayName();
                }

                @Override
                public AbstractContainerMenu createMenu(int id, @NotNull Inventory inv,
                                                        @NotNull Player p) {
                    return new SoldierMenu(id, inv, AbstractSoldier.this);
                }
            }, buf -> buf.writeInt(this.getId()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        // Drops everything only for a kill on the server: combat-brain backup items, backpack,
        // both hands, the four armor slots and the body-armor slot. Other removal reasons drop
        // nothing.
        if (!this.level().isClientSide && reason == RemovalReason.KILLED) {
            this.combatBrain.dropHeldBackup();
            Containers.dropContents(this.level(), this, inventory);
            Containers.dropItemStack(this.level(), this.getX(), this.getY(), this.getZ(),
                    this.getItemBySlot(EquipmentSlot.MAINHAND));
            Containers.dropItemStack(this.level(), this.getX(), this.getY(), this.getZ(),
                    this.getItemBySlot(EquipmentSlot.OFFHAND));
            for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                Containers.dropItemStack(this.level(), this.getX(), this.getY(), this.getZ(),
                        this.getItemBySlot(s));
            }
            if (!bodyArmorItem.isEmpty()) {
                Containers.dropItemStack(this.level(), this.getX(), this.getY(), this.getZ(),
                        bodyArmorItem);
            }
        }
        super.remove(reason);
    }

    public Container getInventory() {
        return inventory;
    }

    public net.neoforged.neoforge.items.IItemHandler getInventoryHandler() {
        return inventoryHandler;
    }

    public net.minecraft.world.Container getOffhandContainer() {
        return offhandContainer;
    }

    public net.minecraft.world.Container getMainhandContainer() {
        return mainhandContainer;
    }

    public net.minecraft.world.Container getEquipmentContainer() {
        return equipmentContainer;
    }

    /**
     * Always right-handed, so main-hand items sit on the right arm.
     */
    @org.jetbrains.annotations.NotNull
    @Override
    public net.minecraft.world.entity.HumanoidArm getMainArm() {
        return net.minecraft.world.entity.HumanoidArm.RIGHT;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        // Body-armor slots are served from bodyArmorItem instead of the vanilla storage.
        if (slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR) {
            return bodyArmorItem;
        }
        return super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, @org.jetbrains.annotations.NotNull net.minecraft.world.item.ItemStack stack) {
        // The old stack is captured before the vanilla write so onEquipItem receives the previous
        // item; the body-armor case also mirrors the new stack into bodyArmorItem.
        this.verifyEquippedItem(stack);
        net.minecraft.world.item.ItemStack old = slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR
                ? bodyArmorItem : super.getItemBySlot(slot);
        super.setItemSlot(slot, stack);
        if (slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR) {
            bodyArmorItem = stack;
        }
        this.onEquipItem(slot, old, stack);
    }

    /**
     * Falls back to soldier1.png in the myorderliness namespace when no texture was discovered for
     * the type.
     */
    public net.minecraft.resources.ResourceLocation getEffectiveTextureLocation() {
        SoldierModel model = resolveDefaultModel();
        return model != null ? model.textureLocation()
                : net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("myorderliness", "textures/entity/soldier1.png");
    }

    private SoldierModel resolveDefaultModel() {
        if (resolvedModel != null) return resolvedModel;
        List<SoldierModel> pool = MODEL_POOL.get(getSoldierType());
        if (pool == null || pool.isEmpty()) return resolvedModel;
        // floorMod keeps the index non-negative for negative hashes; a hash of -7 with 3 textures
        // gives 2. The same UUID therefore always gets the same texture while the pool is
        // unchanged.
        int idx = Math.floorMod(this.getUUID().hashCode(), pool.size());
        resolvedModel = pool.get(idx);
        return resolvedModel;
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        this.rtsMove.save(compound);
        this.rtsBoarding.save(compound);
        // Team, rank and formation direction are stored as numbers, so the enums' constant order
        // is part of the save format.
        compound.putInt("SoldierTeam", soldierTeam.ordinal());
        compound.putInt("SoldierRank", soldierRank.ordinal());
        compound.putInt("SoldierNameIndex", nameIndex);
        compound.putLong("LastDiscoverSpeech", lastDiscoverSpeechTick);
        compound.putLong("LastKillSpeech", lastKillSpeechTick);
        // Only non-empty backpack slots are written, each tagged with its Slot index.
        if (this.level() != null) {
            ListTag items = new ListTag();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                net.minecraft.world.item.ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty()) {
                    CompoundTag entry = (CompoundTag) stack.save(this.level().registryAccess());
                    entry.putInt("Slot", slot);
                    items.add(entry);
                }
            }
            compound.put("SoldierInventory", items);
        }
        compound.putBoolean("InFormation", inFormation);
        if (formationAnchor != null) {
            compound.putIntArray("FormationAnchor",
                    new int[]{formationAnchor.getX(), formationAnchor.getY(), formationAnchor.getZ()});
        }
        compound.putInt("FormationIndex", formationIndex);
        compound.putInt("FormationDirection", formationDirection.get2DDataValue());
        compound.putInt("KillCount", killCount);
        compound.putBoolean("VehicleAuthorized", vehicleAuthorized);
        if (boundVehicleUuid != null) compound.putUUID("BoundVehicleUuid", boundVehicleUuid);
        if (commanderUuid != null) {
            compound.putUUID("CommanderUuid", commanderUuid);
            compound.putString("CommanderName", this.entityData.get(DATA_COMMANDER_NAME));
        }
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag compound) {
        // Rank is read before refreshDisplayName at the end, and applyRankBonuses runs right after
        // it so attributes match; its modifier guard skips adding when the modifiers are already
        // present.
        super.readAdditionalSaveData(compound);
        this.rtsMove.load(compound);
        if (compound.contains("SoldierTeam")) {
            soldierTeam = SoldierTeam.values()[compound.getInt("SoldierTeam")];
        }
        if (compound.contains("SoldierRank")) {
            soldierRank = SoldierRank.values()[compound.getInt("SoldierRank")];
            applyRankBonuses();
        }
        if (compound.contains("SoldierNameIndex")) {
            nameIndex = compound.getInt("SoldierNameIndex");
        }
        lastDiscoverSpeechTick = compound.getLong("LastDiscoverSpeech");
        lastKillSpeechTick = compound.getLong("LastKillSpeech");
        // Clears the backpack before restoring; entries with a valid Slot go to that slot, others
        // are added to free space and any overflow is dropped at the soldier's position.
        if (compound.contains("SoldierInventory") && this.level() != null) {
            inventory.clearContent();
            // Type 10 selects compound entries in the list.
            ListTag items = compound.getList("SoldierInventory", 10);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag entry = items.getCompound(i);
                net.minecraft.world.item.ItemStack stack =
                        net.minecraft.world.item.ItemStack.parseOptional(
                                this.level().registryAccess(), entry);
                if (entry.contains("Slot") && entry.getInt("Slot") >= 0
                        && entry.getInt("Slot") < inventory.getContainerSize()) {
                    inventory.setItem(entry.getInt("Slot"), stack);
                } else {
                    net.minecraft.world.item.ItemStack remaining = inventory.addItem(stack);
                    if (!remaining.isEmpty()) Containers.dropItemStack(
                            this.level(), this.getX(), this.getY(), this.getZ(), remaining);
                }
            }
        }
        // Missing keys read as false or 0, so a save without formation data loads as not in
        // formation with index 0.
        inFormation = compound.getBoolean("InFormation");
        if (compound.contains("FormationAnchor")) {
            int[] anchor = compound.getIntArray("FormationAnchor");
            formationAnchor = new net.minecraft.core.BlockPos(anchor[0], anchor[1], anchor[2]);
        } else {
            formationAnchor = null;
        }
        formationIndex = compound.getInt("FormationIndex");
        if (compound.contains("FormationDirection")) {
            formationDirection =
                    net.minecraft.core.Direction.from2DDataValue(compound.getInt("FormationDirection"));
        }
        // Formation fields have just changed, so stale cached slots are discarded.
        clearSlotCache();
        killCount = compound.getInt("KillCount");
        this.vehicleAuthorized = compound.getBoolean("VehicleAuthorized");
        this.boundVehicleUuid =
                compound.hasUUID("BoundVehicleUuid") ? compound.getUUID("BoundVehicleUuid") : null;
        // The commander name is restored into synced data together with the UUID.
        if (compound.hasUUID("CommanderUuid")) {
            this.commanderUuid = compound.getUUID("CommanderUuid");
            this.entityData.set(DATA_COMMANDER_NAME, compound.getString("CommanderName"));
        }
        this.rtsBoarding.load(compound);
        refreshDisplayName();
    }

    /**
     * Soldiers never despawn because of distance from players.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /**
     * The type sets the default backpack size, which the constructor may enlarge from config, and
     * the colour of the type label in names and speech.
     */
    public enum SoldierType {
        RECRUIT("Recruit", 9, ChatFormatting.GRAY),
        ROCKET("Rocket Force", 13, ChatFormatting.GOLD),
        AIR_FORCE("Air Force", 13, ChatFormatting.YELLOW),
        ARMY("Army", 13, ChatFormatting.DARK_GREEN);

        private final String displayName;
        private final int inventorySize;
        private final ChatFormatting color;

        SoldierType(String displayName, int inventorySize, ChatFormatting color) {
            this.displayName = displayName;
            this.inventorySize = inventorySize;
            this.color = color;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getInventorySize() {
            return inventorySize;
        }

        public ChatFormatting getColor() {
            return color;
        }
    }

    /**
     * Count of open soldier screens; closing never drives it below zero, and isGuiOpen is true
     * while any remain open.
     */
    private int guiOpenCount = 0;

    public void onGuiOpen() { guiOpenCount++; }
    public void onGuiClose() { if (guiOpenCount > 0) guiOpenCount--; }
    public boolean isGuiOpen() { return guiOpenCount > 0; }

    public enum SoldierTeam {
        FRIENDLY, NEUTRAL, HOSTILE
    }

    /**
     * Rank order is both the promotion order and the saved ordinal. killsRequired 0 means
     * tryRankUp uses the config kills-per-rank formula; the last two ranks use fixed thresholds.
     */
    public enum SoldierRank {
        PRIVATE("Private", ChatFormatting.WHITE, 0),
        CORPORAL("Corporal", ChatFormatting.GREEN, 0),
        SERGEANT("Sergeant", ChatFormatting.BLUE, 0),
        OFFICER("Officer", ChatFormatting.GOLD, 0),
        COMMANDER("Commander", ChatFormatting.RED, 0),
        GRAND_GENERAL("Grand General", ChatFormatting.DARK_PURPLE, 100),
        COMMANDER_IN_CHIEF("Commander in Chief", ChatFormatting.DARK_RED, 200);

        private final String displayName;
        private final ChatFormatting color;
        private final int killsRequired;

        SoldierRank(String displayName, ChatFormatting color, int killsRequired) {
            this.displayName = displayName;
            this.color = color;
            this.killsRequired = killsRequired;
        }

        public String getDisplayName() {
            return displayName;
        }

        public ChatFormatting getColor() {
            return color;
        }

        public int getKillsRequired() {
            return killsRequired;
        }
    }

    /**
     * Exposes the same backpack container as an IItemHandler, accepting any item in any slot.
     */
    private class SimpleInventoryHandler implements net.neoforged.neoforge.items.IItemHandler {
        @Override
        public int getSlots() {
            return inventory.getContainerSize();
        }

        @Override
        @org.jetbrains.annotations.NotNull
        public net.minecraft.world.item.ItemStack getStackInSlot(int slot) {
            return inventory.getItem(slot);
        }

        @org.jetbrains.annotations.NotNull
        @Override
        public net.minecraft.world.item.ItemStack insertItem(int slot, @org.jetbrains.annotations.NotNull net.minecraft.world.item.ItemStack stack, boolean simulate) {
            // Refuses to merge different items or components and returns the input unchanged.
            net.minecraft.world.item.ItemStack existing = inventory.getItem(slot);
            // only stack onto the same item
            if (!existing.isEmpty()
                    && !net.minecraft.world.item.ItemStack.isSameItemSameComponents(existing, stack)) return stack;
            // The limit is the smaller of the item's and the container's stack size; 10 existing
            // plus 60 offered with a limit of 64 accepts 54 and returns 6. In simulate mode only
            // the remainder is computed.
            int maxAccept = Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize());
            int accepted = Math.min(maxAccept - existing.getCount(), stack.getCount());
            if (accepted <= 0) return stack;
            if (!simulate) {
                if (existing.isEmpty()) {
                    // An empty slot gets a copy trimmed to the accepted count, so the caller's
                    // stack is not altered.
                    inventory.setItem(slot, stack.copy());
                    inventory.getItem(slot).setCount(accepted);
                } else {
                    existing.grow(accepted);
                }
                inventory.setChanged();
            }
            net.minecraft.world.item.ItemStack remainder = stack.copy();
            remainder.shrink(accepted);
            return remainder;
        }

        @org.jetbrains.annotations.NotNull
        @Override
        public net.minecraft.world.item.ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Returns a copy of up to amount items; only a real extraction shrinks the slot, and
            // taking everything empties it.
            net.minecraft.world.item.ItemStack existing = inventory.getItem(slot);
            if (existing.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
            int extracted = Math.min(existing.getCount(), amount);
            net.minecraft.world.item.ItemStack result = existing.copy();
            result.setCount(extracted);
            if (!simulate) {
                existing.shrink(extracted);
                if (existing.isEmpty()) inventory.setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
                inventory.setChanged();
            }
            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getMaxStackSize();
        }

        @Override
        public boolean isItemValid(int slot, @org.jetbrains.annotations.NotNull net.minecraft.world.item.ItemStack stack) {
            return true;
        }
    }

    /**
     * Wraps one discovered texture location for the per-type pool.
     */
    public record SoldierModel(ResourceLocation textureLocation) {
    }
}
