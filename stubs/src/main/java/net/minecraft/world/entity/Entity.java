// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    /**
     * These flags are plain fields in this stub, and it defines nothing in its synced data. The
     * real Entity keeps most of them in synced entity data, which is shared with clients.
     */
    private boolean noGravity, onGround, silent, invisible, sprinting, shiftKeyDown, swimming, invulnerable, customNameVisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    public int tickCount;
    public boolean noPhysics, horizontalCollision, verticalCollision, hurtMarked, hasImpulse;
    public float fallDistance;
    private int remainingFireTicks;
    private int airSupply = 300;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = makeBoundingBox();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public RandomSource getRandom() { return random; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public MinecraftServer getServer() { return level.getServer(); }

    public boolean isEffectiveAi() { return !level.isClientSide; }

    /**
     * Empty here. The real method plays the sound at the entity unless the entity is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    public DamageSources damageSources() { return level.damageSources(); }

    public void tick() { baseTick(); }

    /**
     * Only records old positions, counts fire down and updates swimming. Unlike the real baseTick,
     * a burning entity takes no fire damage here, and touching lava does nothing.
     */
    public void baseTick() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
        updateSwimming();
        tickCount++;
    }

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public int getBlockX() { return Mth.floor(position.x); }

    public int getBlockY() { return Mth.floor(position.y); }

    public int getBlockZ() { return Mth.floor(position.z); }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    public Direction getDirection() { return Direction.from2DDataValue(Mth.floor(yRot / 90.0 + 0.5) & 3); }

    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    /**
     * Also rebuilds the bounding box. The real setPosRaw leaves that to setPos.
     */
    public void setPosRaw(double x, double y, double z) { setPos(x, y, z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setPos(x, y, z);
        setYRot(yRot); setXRot(xRot);
        yRotO = yRot; xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }

    public void copyPosition(Entity other) { moveTo(other.getX(), other.getY(), other.getZ(), other.getYRot(), other.getXRot()); }

    /** Moves against the blocks' collision boxes (y, then x, then z), stepping up to maxUpStep() when walking into a ledge. */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) { setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z); return; }
        Vec3 moved = collide(bb, motion);
        if ((moved.x != motion.x || moved.z != motion.z) && maxUpStep() > 0 && (onGround || motion.y < 0 && moved.y != motion.y)) {
            Vec3 up = collide(bb, new Vec3(0, maxUpStep(), 0));
            Vec3 across = collide(bb.move(up), new Vec3(motion.x, 0, motion.z));
            Vec3 down = collide(bb.move(up).move(across), new Vec3(0, -up.y, 0));
            Vec3 stepped = up.add(across).add(down);
            if (stepped.horizontalDistanceSqr() > moved.horizontalDistanceSqr()) moved = stepped;
        }
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        horizontalCollision = moved.x != motion.x || moved.z != motion.z;
        verticalCollision = moved.y != motion.y;
        onGround = verticalCollision && motion.y < 0;
        if (onGround) fallDistance = 0; else if (moved.y < 0) fallDistance -= (float) moved.y;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(moved.x != motion.x ? 0 : m.x, verticalCollision ? 0 : m.y, moved.z != motion.z ? 0 : m.z);
        checkInsideBlocks();
    }

    public float maxUpStep() { return 0.0F; }

    private Vec3 collide(AABB box, Vec3 motion) {
        List<AABB> blocks = new ArrayList<>();
        // Only block shapes are gathered. The real collision also counts collidable entities and
        // the world border.
        for (var shape : level.getBlockCollisions(this, box.expandTowards(motion))) blocks.addAll(shape.toAabbs());
        double y = motion.y;
        for (AABB b : blocks) y = clamp(b.minX, b.maxX, b.minZ, b.maxZ, box.minX, box.maxX, box.minZ, box.maxZ, b.minY, b.maxY, box.minY, box.maxY, y);
        box = box.move(0, y, 0);
        // The x axis is always resolved before z. Minecraft resolves z first when the z motion is
        // larger, so a slide into a corner can end elsewhere than in the game.
        double x = motion.x;
        for (AABB b : blocks) x = clamp(b.minY, b.maxY, b.minZ, b.maxZ, box.minY, box.maxY, box.minZ, box.maxZ, b.minX, b.maxX, box.minX, box.maxX, x);
        box = box.move(x, 0, 0);
        double z = motion.z;
        for (AABB b : blocks) z = clamp(b.minX, b.maxX, b.minY, b.maxY, box.minX, box.maxX, box.minY, box.maxY, b.minZ, b.maxZ, box.minZ, box.maxZ, z);
        return new Vec3(x, y, z);
    }

    /** How far a box may travel along one axis before touching the block box b, given that they overlap on the two other axes. */
    private static double clamp(double bA0, double bA1, double bB0, double bB1, double eA0, double eA1, double eB0, double eB1,
            double b0, double b1, double e0, double e1, double d) {
        if (eA1 <= bA0 + 1.0E-7 || eA0 >= bA1 - 1.0E-7 || eB1 <= bB0 + 1.0E-7 || eB0 >= bB1 - 1.0E-7) return d;
        if (d > 0 && e1 <= b0 + 1.0E-7) return Math.min(d, b0 - e1);
        if (d < 0 && e0 >= b1 - 1.0E-7) return Math.max(d, b1 - e0);
        return d;
    }

    public void turn(double yDelta, double xDelta) {
        float dx = (float) xDelta * 0.15F, dy = (float) yDelta * 0.15F;
        setXRot(getXRot() + dx);
        setYRot(getYRot() + dy);
        xRotO = Math.clamp(xRotO + dx, -90.0F, 90.0F);
        yRotO += dy;
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F); }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float rot) {}

    public void setYBodyRot(float rot) {}

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot); }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot); }

    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float p = xRot * ((float) Math.PI / 180F), y = -yRot * ((float) Math.PI / 180F);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y), cp = (float) Math.cos(p), sp = (float) Math.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 add) { setDeltaMovement(deltaMovement.add(add)); }

    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hasImpulse = true; }

    /**
     * Empty here. The real method pushes the two entities apart.
     */
    public void push(Entity other) {}

    public Vec3 getKnownMovement() { return deltaMovement; }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB bb) { this.bb = bb; }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        EntityDimensions old = dimensions;
        dimensions = getDimensions(getPose());
        bb = makeBoundingBox();
        if (!old.equals(dimensions)) fudgePositionAfterSizeChange(old);
    }

    public boolean fudgePositionAfterSizeChange(EntityDimensions oldDimensions) { return true; }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + getEyeHeight(), Mth.lerp(partialTick, zo, getZ()));
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) { ejectPassengers(); stopRiding(); }
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public boolean isAlive() { return !isRemoved(); }

    public boolean hurt(DamageSource source, float amount) { return false; }

    /** Struck by lightning: 5 lightning damage. */
    public void thunderHit(net.minecraft.server.level.ServerLevel level, LightningBolt lightning) { hurt(damageSources().lightningBolt(), 5.0F); }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean fireImmune() { return type.fireImmune(); }

    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }

    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    public void clearFire() { remainingFireTicks = 0; }

    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0; }

    public final double getGravity() { return noGravity ? 0.0 : getDefaultGravity(); }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    /** A sprinter starts swimming with its eyes and feet in water and keeps swimming while it sprints in water. */
    public void updateSwimming() {
        if (swimming) setSwimming(sprinting && isInWater() && !isPassenger());
        else setSwimming(sprinting && !isPassenger() && isEyeInFluid(net.minecraft.tags.FluidTags.WATER) && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER));
    }

    public boolean isSpectator() { return false; }

    /** Whether any block the bounding box reaches holds water. */
    public boolean isInWater() {
        AABB box = bb.deflate(0.001);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (level.getFluidState(p).is(net.minecraft.tags.FluidTags.WATER)) return true;
        return false;
    }

    /**
     * Always false in this stub, where the real check looks for lava around the bounding box. Lava
     * handling that depends on this never fires.
     */
    public boolean isInLava() { return false; }

    public boolean isInWaterOrBubble() { return isInWater(); }

    /** Each block the (slightly shrunk) bounding box overlaps acts on this entity. */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox().deflate(1.0E-5);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (isAlive()) level.getBlockState(p).entityInside(level, p.immutable(), this);
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(fluid); }

    public int getMaxAirSupply() { return 300; }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { airSupply = air; }

    public void lavaHurt() {
        if (fireImmune()) return;
        igniteForSeconds(15.0F);
        hurt(damageSources().lava(), 4.0F);
    }

    public boolean shouldRender(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Leaves out the view-scale factor that the real method also multiplies into the 64 times size
     * range.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        return distance < size * size;
    }

    public boolean isPushedByFluid() { return true; }

    public boolean isPushable() { return false; }

    public boolean isPickable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    /**
     * Always false here. The real method compares the entities' scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    public boolean is(Entity other) { return this == other; }

    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }

    public boolean isAlwaysTicking() { return false; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot); setXRot(xRot);
    }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    /**
     * Unlike the real method, this stub checks neither whether the vehicle accepts the passenger
     * nor the riding rules. The force argument is ignored.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /** A passenger's tick: it ticks, then its vehicle puts it back on its seat. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    /**
     * Puts the passenger at the vehicle's feet. The real method places it at the vehicle's
     * passenger attachment point.
     */
    public void positionRider(Entity passenger) { passenger.setPos(getX(), getY(), getZ()); }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }

    protected void addPassenger(Entity passenger) { passengers.add(passenger); }

    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public boolean isPassenger() { return vehicle != null; }

    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }

    public LivingEntity getControllingPassenger() { return null; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Set<String> getTags() { return tags; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void sendSystemMessage(Component message) {}

    public Component getName() { return customName != null ? customName : getTypeName(); }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    /**
     * Pos, Motion and Rotation are written as compounds with X, Y and Z keys, and Tags as a
     * compound of true flags. The real Entity writes these as lists and stores CustomName as JSON
     * text, so this layout does not match real save data.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", vec(getX(), getY(), getZ()));
        tag.put("Motion", vec(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        CompoundTag rot = new CompoundTag();
        rot.putFloat("Y", yRot); rot.putFloat("X", xRot);
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putInt("Air", airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            CompoundTag t = new CompoundTag();
            for (String s : tags) t.putBoolean(s, true);
            tag.put("Tags", t);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    /**
     * Reads only the compound layout that saveWithoutId writes here, not the list layout the real
     * game saves.
     */
    public void load(CompoundTag tag) {
        CompoundTag pos = tag.getCompound("Pos"), motion = tag.getCompound("Motion"), rot = tag.getCompound("Rotation");
        setDeltaMovement(motion.getDouble("X"), motion.getDouble("Y"), motion.getDouble("Z"));
        if (tag.contains("Pos")) moveTo(pos.getDouble("X"), pos.getDouble("Y"), pos.getDouble("Z"), rot.getFloat("Y"), rot.getFloat("X"));
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        if (tag.contains("Air")) airSupply = tag.getInt("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        tags.clear();
        tags.addAll(tag.getCompound("Tags").getAllKeys());
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    private static CompoundTag vec(double x, double y, double z) {
        CompoundTag t = new CompoundTag();
        t.putDouble("X", x); t.putDouble("Y", y); t.putDouble("Z", z);
        return t;
    }

    public boolean isMultipartEntity() { return false; }

    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }

    public <T> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, Void> capability) { return capability.getCapability(this, null); }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }
}
