// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import com.atsuishio.superbwarfare.capability.energy.VehicleEnergyStorage;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.atsuishio.superbwarfare.entity.projectile.VehicleProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils;
import com.atsuishio.superbwarfare.tools.OBB;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.items.ItemStackHandler;

public class VehicleEntity extends Entity {
    public static final EntityDataAccessor<Boolean> FORWARD_INPUT_DOWN = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> BACK_INPUT_DOWN = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> LEFT_INPUT_DOWN = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> RIGHT_INPUT_DOWN = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> UP_INPUT_DOWN = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> DOWN_INPUT_DOWN = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> SPRINT_INPUT_DOWN = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> TURRET_DAMAGED = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Float> MOUSE_SPEED_X = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> MOUSE_SPEED_Y = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);

    private int interpolationSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private final VehicleEnergyStorage energyStorage = new VehicleEnergyStorage(this);
    private final Map<String, GunData> guns = new LinkedHashMap<>();
    private final Map<Integer, Integer> weaponIndex = new HashMap<>();
    private final List<Entity> orderedPassengers = new ArrayList<>();
    private List<OBB> obbs = List.of();
    private ItemStackHandler inventory;
    private float health;
    private float power, roll, prevRoll, deltaRot, liftSpeed, serverYaw, turretYRotLock;
    private float turretYRot, turretXRot, turretYRotO, turretXRotO, gunYRot, gunXRot, gunYRotO, gunXRotO;
    private boolean engineStart, engineStartOver, gearUp, hoverMode, loiterActive;
    private Vec3 loiterCenter = Vec3.ZERO;
    private double loiterRadius;
    private BlockPos originPos, targetPos;
    private int radius;
    private Entity lastDriver;

    public VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FORWARD_INPUT_DOWN, false);
        builder.define(BACK_INPUT_DOWN, false);
        builder.define(LEFT_INPUT_DOWN, false);
        builder.define(RIGHT_INPUT_DOWN, false);
        builder.define(UP_INPUT_DOWN, false);
        builder.define(DOWN_INPUT_DOWN, false);
        builder.define(SPRINT_INPUT_DOWN, false);
        builder.define(TURRET_DAMAGED, false);
        builder.define(MOUSE_SPEED_X, 0.0F);
        builder.define(MOUSE_SPEED_Y, 0.0F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
        engineStart = tag.getBoolean("EngineStart");
        energyStorage.setEnergy(tag.getInt("Energy"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putBoolean("EngineStart", engineStart);
        tag.putInt("Energy", energyStorage.getEnergyStored());
    }

    public DefaultVehicleData computed() { return VehicleData.getDefault(getType()); }

    public VehicleType getVehicleType() { return computed().getType(); }

    @Override
    public void baseTick() {
        super.baseTick();
        prevRoll = roll;
        turretYRotO = turretYRot;
        turretXRotO = turretXRot;
        gunYRotO = gunYRot;
        gunXRotO = gunXRot;
        if (getFirstPassenger() != null) lastDriver = getFirstPassenger();
        if (interpolationSteps > 0) {
            double f = 1.0 / interpolationSteps;
            setPos(getX() + (lerpX - getX()) * f, getY() + (lerpY - getY()) * f, getZ() + (lerpZ - getZ()) * f);
            setYRot(getYRot() + (float) (Mth.wrapDegrees(lerpYRot - getYRot()) * f));
            setXRot(getXRot() + (float) ((lerpXRot - getXRot()) * f));
            interpolationSteps--;
        }
        for (GunData gun : guns.values()) gun.tick(getAmmoSupplier(), true);
        if (!level().isClientSide) for (SeatInfo seat : computed().getSeats()) for (String name : seat.weapons()) {
            GunData gun = getGunData(name);
            if (gun.shouldStartReloading(getAmmoSupplier())) gun.startReload();
        }
        travel();
        move(MoverType.SELF, getDeltaMovement());
        updateOBB();
    }

    public void travel() {
        EngineType engine = computed().getEngineType();
        if (engine == EngineType.TRACK || engine == EngineType.WHEEL) groundTravel(engine == EngineType.TRACK);
        else if (engine == EngineType.HELICOPTER || engine == EngineType.AIRCRAFT || engine == EngineType.TOM6 || engine == EngineType.AIRSHIP) airTravel(engine);
    }

    /**
     * Aircraft, from the inputs their drivers set. Helicopter: the rotor pushes along the body's up vector (power x 0.66 x
     * LiftSpeed), so pitch and roll tilt it; gravity always. Fixed wing: thrust along the nose (0.047 x power x SpeedRate), the
     * track swings toward the heading and the climb follows the nose, drag, lift growing with speed along the body's up vector
     * and lost as the flight path leaves the wing plane, gravity; the brake (down input) slows it, and the wheels grip on the
     * ground. Airship, running while started or driven: power pushes along the heading, deltaRot (eased by the turn speed)
     * turns it, liftSpeed raises it; it falls when off.
     */
    private void airTravel(EngineType engine) {
        Vec3 v = getDeltaMovement();
        double g = computed().getGravity(), lift = engineParameter("LiftSpeed", 1.0);
        if (engine == EngineType.HELICOPTER) {
            Vec3 thrust = engineStart ? getUpVec(1.0F).scale(power * 0.66 * lift) : Vec3.ZERO;
            v = new Vec3(v.x * 0.99, v.y * 0.95 - g, v.z * 0.99).add(thrust);
            if (onGround()) v = new Vec3(v.x * 0.6, v.y, v.z * 0.6);
        } else if (engine == EngineType.AIRSHIP) {
            if (engineStart || getFirstPassenger() != null) {
                deltaRot *= (float) Math.max(0.8 - 0.01 * v.horizontalDistance(), 0.3);
                setYRot(getYRot() - deltaRot);
                double rate = Math.abs(engineParameter(power < 0 ? "MaxBackwardSpeedRate" : "MaxForwardSpeedRate", 0.65));
                v = new Vec3(v.x * 0.99, v.y * 0.98 + liftSpeed * 0.02, v.z * 0.99).add(calculateViewVector(0.0F, getYRot()).scale(power * 0.96 * rate * 0.01));
            } else v = new Vec3(v.x * 0.95, v.y * 0.98 - g, v.z * 0.95);
        } else {
            double speed = v.length(), flat = v.horizontalDistance(), noseY = getViewVector(1.0F).y;
            double push = engineStart ? 0.047 * power * engineParameter("SpeedRate", 1.0) : 0.0;
            double drag = speed < 1.0E-4 ? 0.0 : Math.min(1.0, 0.0016 + 0.001768 * engineParameter("Resistance", 1.0) * speed * speed);
            Vec3 heading = calculateViewVector(0.0F, getYRot()), h = new Vec3(v.x, 0.0, v.z);
            h = h.add(heading.scale(flat).subtract(h).scale(0.04)).add(heading.scale(push * Math.sqrt(1.0 - noseY * noseY))).scale(1.0 - drag);
            Vec3 up = getUpVec(1.0F);
            double wing = speed < 1.0E-4 ? 0.0 : speed * 0.008 * lift * Mth.clamp(4.0 - 0.25 * Math.abs(v.dot(getViewVector(1.0F))), 1.0, 4.0) * (1.0 - Math.abs(v.normalize().dot(up))) * up.y;
            double vy = v.y * (1.0 - drag) + (0.04 * speed + push) * noseY + wing - g;
            v = new Vec3(h.x, vy, h.z);
            setDeltaMovement(getPlaneBreak() > 0 ? v.multiply(0.98, 1.0, 0.98) : v);
            if (onGround()) VehicleEngineUtils.aircraftEngine(this, new EngineInfo.Aircraft());
            return;
        }
        setDeltaMovement(v);
    }

    /** Ground vehicles: power drives them along their heading (MaxForward/BackwardSpeedRate x 0.7 at full power), the turn keys turn them (TurnSpeed degrees a tick; wheels only while rolling), gravity pulls them down. */
    private void groundTravel(boolean tracks) {
        Vec3 motion = getDeltaMovement();
        boolean drive = entityData.get(FORWARD_INPUT_DOWN) || entityData.get(BACK_INPUT_DOWN);
        double rate = engineParameter(power < 0 ? "MaxBackwardSpeedRate" : "MaxForwardSpeedRate", 0.6);
        double speed = drive && !entityData.get(UP_INPUT_DOWN) ? power * Math.abs(rate) * 0.7 : motion.horizontalDistance() * 0.5 * Math.signum(motion.dot(getViewVector(1.0F)));
        int steer = (entityData.get(RIGHT_INPUT_DOWN) ? 1 : 0) - (entityData.get(LEFT_INPUT_DOWN) ? 1 : 0);
        double turn = engineParameter("TurnSpeed", 4.0) * (tracks ? 1.0 : Mth.clamp(Math.abs(speed) * 5.0, 0.0, 1.0));
        if (steer != 0) setYRot(getYRot() + (float) (steer * turn * (speed < -0.01 ? -1 : 1)));
        Vec3 heading = calculateViewVector(0.0F, getYRot());
        setDeltaMovement(heading.x * speed, (onGround() ? 0.0 : motion.y) - computed().getGravity(), heading.z * speed);
    }

    private double engineParameter(String key, double fallback) {
        var value = computed().getEngineInfo().get(key);
        return value == null ? fallback : value.getAsDouble();
    }

    /** A grounded vehicle stopped by a block no higher than maxUpStep climbs onto it. */
    @Override
    public void move(MoverType type, Vec3 motion) {
        Vec3 start = position(), delta = getDeltaMovement();
        boolean grounded = onGround();
        super.move(type, motion);
        float step = maxUpStep();
        if (!grounded || !horizontalCollision || step <= 0) return;
        Vec3 blocked = position(), blockedDelta = getDeltaMovement();
        setPos(start.x, start.y, start.z);
        super.move(type, new Vec3(0, step, 0));
        super.move(type, new Vec3(motion.x, 0, motion.z));
        super.move(type, new Vec3(0, start.y - getY() + Math.min(0, motion.y), 0));
        if (position().subtract(start).horizontalDistanceSqr() > blocked.subtract(start).horizontalDistanceSqr() + 1.0E-6) {
            setDeltaMovement(delta.x, 0, delta.z);
            return;
        }
        setPos(blocked.x, blocked.y, blocked.z);
        setDeltaMovement(blockedDelta);
        setOnGround(true);
        horizontalCollision = true;
    }

    /**
     * An empty body in this stub, so the contact points never tilt the vehicle; the real Superb
     * Warfare vehicle uses them to pitch and roll its body to follow the ground beneath it.
     */
    public void terrainCompact(List<Vec3> contacts) {}

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        interpolationSteps = steps;
    }

    /**
     * Subtracts the raw amount from health in this stub, whatever the damage type; the real Superb
     * Warfare vehicle scales incoming damage through its damage modifiers first.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved()) return false;
        setHealth(health - amount);
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.getVehicle() == this) return InteractionResult.PASS;
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public float getMaxHealth() { return computed().getMaxHealth(); }

    public boolean isWreck() { return health <= 0.0F; }

    public int getEnergy() { return energyStorage.getEnergyStored(); }

    public int getMaxEnergy() { return energyStorage.getMaxEnergyStored(); }

    /** The vehicle's battery; a new vehicle starts empty and is charged through it. */
    public VehicleEnergyStorage getEnergyStorage() { return energyStorage; }

    public float maxUpStep() { return computed().getUpStep(); }

    // seats and passengers

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        int free = orderedPassengers.indexOf(null);
        if (free >= 0) orderedPassengers.set(free, passenger);
        else orderedPassengers.add(passenger);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        int i = orderedPassengers.indexOf(passenger);
        if (i >= 0) orderedPassengers.set(i, null);
    }

    public int getMaxPassengers() { return computed().getSeats().size(); }

    public SeatInfo getSeat(int index) {
        List<SeatInfo> seats = computed().getSeats();
        return index >= 0 && index < seats.size() ? seats.get(index) : null;
    }

    public int getSeatIndex(Entity passenger) { return passenger == null ? -1 : orderedPassengers.indexOf(passenger); }

    public Entity getNthEntity(int index) { return index >= 0 && index < orderedPassengers.size() ? orderedPassengers.get(index) : null; }

    public boolean changeSeat(Entity passenger, int seat) {
        int from = orderedPassengers.indexOf(passenger);
        if (from < 0 || seat < 0 || seat >= getMaxPassengers() || getNthEntity(seat) != null) return false;
        while (orderedPassengers.size() <= seat) orderedPassengers.add(null);
        orderedPassengers.set(from, null);
        orderedPassengers.set(seat, passenger);
        return true;
    }

    public Entity getLastDriver() { return lastDriver; }

    // cargo

    public int getContainerSize() { return computed().getContainerSize(); }

    /** The cargo slots, the vehicle's item handler (made on first use, as many as its container size). */
    private ItemStackHandler inventory() {
        if (inventory == null) inventory = new ItemStackHandler(getContainerSize());
        return inventory;
    }

    public ItemStack getItem(int slot) { return slot >= 0 && slot < inventory().getSlots() ? inventory().getStackInSlot(slot) : ItemStack.EMPTY; }

    public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < inventory().getSlots()) inventory().setStackInSlot(slot, stack); }

    /** A vehicle with cargo slots answers the item handler capability with them. */
    @Override
    public <T> T getCapability(EntityCapability<T, Void> capability) {
        return capability == Capabilities.ItemHandler.ENTITY && getContainerSize() > 0 ? capability.typeClass().cast(inventory()) : super.getCapability(capability);
    }

    // inputs

    public void setForwardInputDown(boolean down) { entityData.set(FORWARD_INPUT_DOWN, down); }

    public void setBackInputDown(boolean down) { entityData.set(BACK_INPUT_DOWN, down); }

    public void setLeftInputDown(boolean down) { entityData.set(LEFT_INPUT_DOWN, down); }

    public void setRightInputDown(boolean down) { entityData.set(RIGHT_INPUT_DOWN, down); }

    public void setUpInputDown(boolean down) { entityData.set(UP_INPUT_DOWN, down); }

    public void setDownInputDown(boolean down) { entityData.set(DOWN_INPUT_DOWN, down); }

    public void setSprintInputDown(boolean down) { entityData.set(SPRINT_INPUT_DOWN, down); }

    // flight and engine state

    public float getPower() { return power; }

    public void setPower(float power) { this.power = power; }

    public float getRoll() { return roll; }

    public float getPrevRoll() { return prevRoll; }

    public void setRoll(float roll) { this.roll = roll; }

    public float getFakeRoll() { return 0.0F; }

    public float getFakeRollO() { return 0.0F; }

    public float getFakePitch() { return 0.0F; }

    public float getFakePitchO() { return 0.0F; }

    public float getDeltaRot() { return deltaRot; }

    public void setDeltaRot(float deltaRot) { this.deltaRot = deltaRot; }

    public float getLiftSpeed() { return liftSpeed; }

    public void setLiftSpeed(float liftSpeed) { this.liftSpeed = liftSpeed; }

    public boolean getEngineStart() { return engineStart; }

    public void setEngineStart(boolean start) { this.engineStart = start; }

    public boolean getEngineStartOver() { return engineStartOver; }

    public void setEngineStartOver(boolean over) { this.engineStartOver = over; }

    public void setGearUp(boolean gearUp) { this.gearUp = gearUp; }

    public float getSynchedGearRot() { return gearUp ? 1.0F : 0.0F; }

    public float getFlap1LRot() { return 0.0F; }

    public float getFlap1RRot() { return 0.0F; }

    public float getFlap3Rot() { return 0.0F; }

    public float getPlaneBreak() { return entityData.get(DOWN_INPUT_DOWN) ? 1.0F : 0.0F; }

    public void setHoverMode(boolean hoverMode) { this.hoverMode = hoverMode; }

    public void setServerYaw(float yaw) { this.serverYaw = yaw; }

    public boolean getLoiterActive() { return loiterActive; }

    public void setLoiterActive(boolean active) { this.loiterActive = active; }

    public double getLoiterCenterX() { return loiterCenter.x; }

    public double getLoiterCenterY() { return loiterCenter.y; }

    public double getLoiterCenterZ() { return loiterCenter.z; }

    public double getLoiterRadius() { return loiterRadius; }

    public void setOriginPos(BlockPos pos) { this.originPos = pos; }

    public void setTargetPos(BlockPos pos) { this.targetPos = pos; }

    public void setRadius(int radius) { this.radius = radius; }

    /**
     * An empty body in this stub, so no chunk is held loaded whatever the vehicle data's
     * keepChunkLoaded flag says; the real Superb Warfare vehicle keeps the chunks around the given
     * position loaded.
     */
    public void keepChunkLoaded(Vec3 pos) {}

    // turret and weapon station

    public boolean hasTurret() { return computed().getTurretControllerIndex() >= 0; }

    public int getTurretControllerIndex() { return computed().getTurretControllerIndex(); }

    public boolean hasPassengerWeaponStation() { return computed().getWeaponStationControllerIndex() >= 0; }

    public int getPassengerWeaponStationControllerIndex() { return computed().getWeaponStationControllerIndex(); }

    public Vec3 getTurretPos() { return computed().getTurretPos(); }

    public float getTurretYRot() { return turretYRot; }

    public void setTurretYRot(float rot) { turretYRot = rot; }

    public float getTurretXRot() { return turretXRot; }

    public void setTurretXRot(float rot) { turretXRot = rot; }

    public float getTurretYRotO() { return turretYRotO; }

    public void setTurretYRotO(float rot) { turretYRotO = rot; }

    public float getTurretXRotO() { return turretXRotO; }

    public void setTurretXRotO(float rot) { turretXRotO = rot; }

    public void setTurretYRotLock(float lock) { turretYRotLock = lock; }

    public float getTurretMinYaw() { return computed().getTurretMinYaw(); }

    public float getTurretMaxYaw() { return computed().getTurretMaxYaw(); }

    public float getTurretMinPitch() { return computed().getTurretMinPitch(); }

    public float getTurretMaxPitch() { return computed().getTurretMaxPitch(); }

    public float getCustomTurretMinPitch() { return 0.0F; }

    public float getCustomTurretMaxPitch() { return 0.0F; }

    public float getTurretTurnXSpeed() { return computed().getTurretTurnXSpeed(); }

    public float getTurretTurnYSpeed() { return computed().getTurretTurnYSpeed(); }

    public float getGunYRot() { return gunYRot; }

    public void setGunYRot(float rot) { gunYRot = rot; }

    public float getGunXRot() { return gunXRot; }

    public void setGunXRot(float rot) { gunXRot = rot; }

    public float getGunYRotO() { return gunYRotO; }

    public void setGunYRotO(float rot) { gunYRotO = rot; }

    public float getGunXRotO() { return gunXRotO; }

    public void setGunXRotO(float rot) { gunXRotO = rot; }

    public float getPassengerWeaponMinYaw() { return computed().getWeaponMinYaw(); }

    public float getPassengerWeaponMaxYaw() { return computed().getWeaponMaxYaw(); }

    public float getPassengerWeaponMinPitch() { return computed().getWeaponMinPitch(); }

    public float getPassengerWeaponMaxPitch() { return computed().getWeaponMaxPitch(); }

    public float getPassengerWeaponXSpeed() { return computed().getWeaponXSpeed(); }

    public float getPassengerWeaponYSpeed() { return computed().getWeaponYSpeed(); }

    /**
     * An empty body in this stub, so turning a turret makes no sound; the real Superb Warfare
     * vehicle plays a turret-turning sound scaled by the turn speeds.
     */
    public void turretTurnSound(float xSpeed, float ySpeed, float pitch) {}

    // directions

    public Vec3 getBarrelVector(float partialTicks) {
        return calculateViewVector(getViewXRot(partialTicks) + Mth.lerp(partialTicks, turretXRotO, turretXRot),
                getViewYRot(partialTicks) + Mth.lerp(partialTicks, turretYRotO, turretYRot));
    }

    public Vec3 getPassengerWeaponStationVector(float partialTicks) {
        return calculateViewVector(getViewXRot(partialTicks) + Mth.lerp(partialTicks, gunXRotO, gunXRot),
                getViewYRot(partialTicks) + Mth.lerp(partialTicks, gunYRotO, gunYRot));
    }

    public Vec3 getTransformDirection(float partialTicks, Entity passenger) {
        SeatInfo seat = getSeat(getSeatIndex(passenger));
        return calculateViewVector(getViewXRot(partialTicks), getViewYRot(partialTicks) + (seat == null ? 0.0F : seat.getOrientation()));
    }

    private Quaterniond bodyRotation(float partialTicks) {
        return new Quaterniond().rotateY(-Math.toRadians(getViewYRot(partialTicks))).rotateX(Math.toRadians(getViewXRot(partialTicks)))
                .rotateZ(Math.toRadians(Mth.lerp(partialTicks, prevRoll, roll)));
    }

    public Matrix4d getVehicleTransform(float partialTicks) {
        return new Matrix4d().translate(Mth.lerp(partialTicks, xo, getX()), Mth.lerp(partialTicks, yo, getY()), Mth.lerp(partialTicks, zo, getZ()))
                .rotate(bodyRotation(partialTicks));
    }

    public Vec3 getUpVec(float partialTicks) {
        Vector3d up = bodyRotation(partialTicks).transform(new Vector3d(0, 1, 0));
        return new Vec3(up.x, up.y, up.z);
    }

    public Vec3 getVectorFromString(String direction, float partialTicks, int seat) {
        if (direction == null) return getViewVector(partialTicks);
        return switch (direction) {
            case "Barrel", "Turret" -> getBarrelVector(partialTicks);
            case "WeaponStation", "WeaponStationBarrel" -> getPassengerWeaponStationVector(partialTicks);
            case "Passenger" -> getNthEntity(seat) != null ? getNthEntity(seat).getViewVector(partialTicks) : getViewVector(partialTicks);
            case "DeltaMovement" -> getDeltaMovement();
            default -> getViewVector(partialTicks);
        };
    }

    private int seatOfWeapon(String name) {
        List<SeatInfo> seats = computed().getSeats();
        for (int i = 0; i < seats.size(); i++) if (seats.get(i).weapons().contains(name)) return i;
        return -1;
    }

    public Vec3 getShootVec(String name, float partialTicks) {
        GunData gun = getGunData(name);
        return getVectorFromString(gun == null ? null : gun.fireDirection().getString(), partialTicks, seatOfWeapon(name));
    }

    public Vec3 getShootPos(String name, float partialTicks) { return getEyePosition(partialTicks); }

    // weapons

    public GunData getGunData(String name) {
        if (name == null || seatOfWeapon(name) < 0) return null;
        return guns.computeIfAbsent(name, n -> GunData.ofWeapon(computed().getWeapon(n)));
    }

    public void modifyGunData(String name, Consumer<GunData> modifier) {
        GunData gun = getGunData(name);
        if (gun != null) modifier.accept(gun);
    }

    public String getGunName(int seat) {
        SeatInfo info = getSeat(seat);
        if (info == null || info.weapons().isEmpty()) return null;
        return info.weapons().get(Mth.clamp(weaponIndex.getOrDefault(seat, 0), 0, info.weapons().size() - 1));
    }

    public void setWeaponIndex(int seat, int index) { weaponIndex.put(seat, index); }

    public int getAmmoCount(String name) {
        GunData gun = getGunData(name);
        return gun == null ? 0 : gun.ammo.get();
    }

    public Entity getAmmoSupplier() { return this; }

    public boolean canShoot(LivingEntity shooter) {
        GunData gun = getGunData(getGunName(getSeatIndex(shooter)));
        return gun != null && gun.canShoot(getAmmoSupplier());
    }

    public void vehicleShoot(LivingEntity shooter, String name, Vec3 target) { shoot(shooter, name, null, target); }

    public void vehicleShoot(LivingEntity shooter, String name, UUID target, Vec3 pos) { shoot(shooter, name, target, pos); }

    /**
     * Both forms fire here, so a vehicle overriding one form still fires through the other's super call. A weapon with
     * AmmoType entries fires the Override.Projectile entity of its chosen entry (the first when none is chosen), owned by
     * the shooter; else a vehicle projectile.
     */
    private void shoot(LivingEntity shooter, String name, UUID target, Vec3 pos) {
        GunData gun = getGunData(name);
        if (gun == null || !gun.canShoot(getAmmoSupplier())) return;
        Vec3 muzzle = getShootPos(name, 1.0F), direction = getShootVec(name, 1.0F);
        gun.shoot(new ShootParameters(shooter, getAmmoSupplier(), level() instanceof ServerLevel server ? server : null,
                muzzle, direction, gun, 0.0, false, target, pos));
        if (level().isClientSide) return;
        Entity shot = ammoProjectile(computed().getWeapon(name), gun.selectedAmmoType.get());
        if (shot == null) shot = new VehicleProjectileEntity(level(), shooter, muzzle, direction, gun);
        else {
            shot.moveTo(muzzle.x, muzzle.y, muzzle.z, getYRot(), 0.0F);
            shot.setDeltaMovement(direction.scale(gun.get(GunProp.VELOCITY)));
            if (shot instanceof Projectile projectile) projectile.setOwner(shooter);
        }
        level().addFreshEntity(shot);
    }

    private Entity ammoProjectile(JsonObject weapon, int chosen) {
        JsonElement entry = weapon == null ? null : weapon.get("AmmoType");
        if (entry != null && entry.isJsonArray()) {
            JsonArray entries = entry.getAsJsonArray();
            entry = entries.isEmpty() ? null : entries.get(chosen >= 0 && chosen < entries.size() ? chosen : 0);
        }
        if (entry == null || !entry.isJsonObject() || !entry.getAsJsonObject().has("Override")) return null;
        JsonElement id = entry.getAsJsonObject().getAsJsonObject("Override").get("Projectile");
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id.getAsString()));
        return type == null ? null : type.create(level());
    }

    // collision boxes

    public void updateOBB() {
        Quaterniond body = bodyRotation(1.0F);
        List<OBB> list = new ArrayList<>();
        for (OBBInfo info : computed().getObb()) {
            Vec3 p = info.getPosition(), s = info.getSize(), r = info.getCustomRotate();
            Vector3d center = body.transform(new Vector3d(p.x, p.y, p.z)).add(getX(), getY(), getZ());
            Quaterniond rotation = new Quaterniond(body).rotateY(Math.toRadians(r.y)).rotateX(Math.toRadians(r.x)).rotateZ(Math.toRadians(r.z));
            list.add(new OBB(center, new Vector3d(s.x, s.y, s.z), rotation, info.getPart()));
        }
        obbs = List.copyOf(list);
    }

    public List<OBB> getOBBs() { return obbs; }

    public OBB getCollisionOBB() {
        for (OBB obb : obbs) if (obb.part == OBB.Part.COLLISION) return obb;
        return null;
    }

    public OBBInfo getCollisionOBBInfo() {
        for (OBBInfo info : computed().getObb()) if (info.getPart() == OBB.Part.COLLISION) return info;
        return null;
    }

    public boolean enableAABB() { return computed().getObb().isEmpty(); }
}
