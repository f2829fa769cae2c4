// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_HEALTH_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected boolean dead;
    protected boolean jumping;
    public float xxa, yya, zza;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int hurtTime, deathTime, swingTime;
    public float attackAnim;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        this.yHeadRot = this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Only these eight attributes are registered; the game's list is longer and includes jump
        // strength and scale, among others.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY);
    }

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }

    /** Health is synced data, so the tracker's data updates carry it to the client copies. */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }

    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    /**
     * Armor reduces damage from every source here; the game skips this step for damage types
     * tagged to bypass armor, and it lets enchantments adjust the result.
     */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        float armor = getArmorValue(), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float reduction = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - reduction / 25.0F);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The game's invulnerability ticks after a hit are not kept here, and neither are shields
        // or absorption, so hits on consecutive ticks all take full effect.
        if (isInvulnerable() || isRemoved() || isDeadOrDying() || level().isClientSide) return false;
        var incoming = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        setHealth(getHealth() - getDamageAfterArmorAbsorb(source, amount));
        hurtTime = 10;
        if (source.getDirectEntity() instanceof LivingEntity attacker) knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ());
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (source.getEntity() instanceof LivingEntity killer) killer.awardKillScore(this, 0, source);
    }

    public void awardKillScore(Entity killed, int score, DamageSource source) {}

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 old = getDeltaMovement();
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-7) return;
        Vec3 push = new Vec3(x / len * strength, 0.0, z / len * strength);
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - push.z);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }

    /**
     * The game also refuses spectators, invulnerable targets, and any player when the difficulty
     * is peaceful; this stub refuses only creative players.
     */
    public boolean canAttack(LivingEntity target) { return !(target instanceof net.minecraft.world.entity.player.Player p && p.isCreative()) && target.isAlive(); }

    public boolean canAttackType(EntityType<?> type) { return true; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * This always returns the right arm; in the game the method is abstract, and mobs choose an
     * arm by their left-handed flag.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void swing(InteractionHand hand) {
        if (swinging && swingTime < 3 && swingTime >= 0) return;
        swingTime = -1;
        swinging = true;
        swingingArm = hand;
    }

    protected void updateSwingTime() {
        if (swinging) {
            if (++swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    protected void verifyEquippedItem(ItemStack stack) {}

    public void onEquipItem(EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {}

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    /**
     * The new instance replaces one of the same or lower amplifier outright, so a shorter effect
     * can cut a longer one short; the game merges the two through the old instance's update.
     */
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old != null && old.getAmplifier() > instance.getAmplifier()) return false;
        activeEffects.put(instance.getEffect(), instance);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    public boolean isBaby() { return false; }

    public boolean isSleeping() { return false; }

    /**
     * This only compares levels; the game casts a ray against the blocks between the two entities.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setXxa(float v) { xxa = v; }

    public void setYya(float v) { yya = v; }

    public void setZza(float v) { zza = v; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        aiStep();
        tickHeadTurn(getYRot(), 0.0F);
        if (isDeadOrDying() && ++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public void aiStep() {
        if (isDeadOrDying()) { xxa = zza = 0.0F; jumping = false; }
        else if (isEffectiveAi()) serverAiStep();
        if (jumping && isInWater() && (!onGround() || waterDepth() > 0.4)) setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
        else if (jumping && onGround()) jumpFromGround();
        travel(new Vec3(xxa, yya, zza));
    }

    /**
     * The power is fixed here; the game takes it from the jump strength attribute and from
     * effects, and its jump also adds a forward boost while sprinting.
     */
    protected float getJumpPower() { return 0.42F; }

    public void jumpFromGround() {
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x, Math.max(getJumpPower(), m.y), m.z);
        hasImpulse = true;
    }

    protected void serverAiStep() {}

    /** How far the water reaches above the feet. */
    private double waterDepth() {
        net.minecraft.core.BlockPos p = blockPosition();
        while (level().getFluidState(p).is(net.minecraft.tags.FluidTags.WATER)) p = p.above();
        return p.getY() - getY();
    }

    /**
     * Walking on ground has block friction (0.6 x 0.91) and a speed scaled to it; in the air a small steering speed. In water a small
     * steering speed, drag (0.8, 0.9 sprinting), a slow sink unless sprinting, and a lift out over a bank the mob swims against.
     */
    public void travel(Vec3 input) {
        if (isInWater()) {
            double y0 = getY();
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 m = getDeltaMovement();
            float drag = isSprinting() ? 0.9F : 0.8F;
            setDeltaMovement(m.x * drag, m.y * 0.8 - (isSprinting() ? 0.0 : getGravity() / 16.0), m.z * drag);
            m = getDeltaMovement();
            if (horizontalCollision && level().noCollision(this, getBoundingBox().move(m.x, m.y + 0.6 - getY() + y0, m.z))) setDeltaMovement(m.x, 0.3, m.z);
            return;
        }
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        moveRelative(onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x * friction, (m.y - getGravity()) * 0.98, m.z * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        float s = Mth.sin(getYRot() * ((float) Math.PI / 180F)), c = Mth.cos(getYRot() * ((float) Math.PI / 180F));
        setDeltaMovement(getDeltaMovement().add(v.x * c - v.z * s, v.y, v.z * c + v.x * s));
    }

    protected float tickHeadTurn(float yRot, float animStep) {
        yBodyRot += Mth.wrapDegrees(yRot - yBodyRot) * 0.3F;
        return animStep;
    }

    public boolean isUsingItem() { return false; }

    public void stopUsingItem() {}

    protected void playStepSound(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {}

    @Override
    protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    @Override
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", getHealth()); }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) setHealth(tag.getFloat("Health")); }
}
