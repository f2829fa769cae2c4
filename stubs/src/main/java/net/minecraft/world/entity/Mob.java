// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

/**
 * Ticks a mob's server-side AI and saves its loot pickup, persistence, NoAI and equipment state,
 * but reproduces only part of the game's Mob.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private LivingEntity target;
    private boolean noAi, persistenceRequired, canPickUpLoot, aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0); }

    protected void registerGoals() {}

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public MoveControl getMoveControl() { return moveControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public Sensing getSensing() { return sensing; }

    @Override
    public void setSpeed(float speed) { super.setSpeed(speed); setZza(speed); }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return getBoundingBox().inflate(Math.sqrt(2.04) - 0.6, 0.0, Math.sqrt(2.04) - 0.6).intersects(target.getBoundingBox());
    }

    public boolean isAggressive() { return aggressive; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean removeWhenFarAway(double distance) { return true; }

    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }

    public boolean wantsToPickUp(ItemStack stack) { return canPickUpLoot; }

    /**
     * Refuses every swap once the slot holds an item, while the game's Mob compares the two items,
     * for example preferring a stronger weapon or armour.
     */
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack existing) { return existing.isEmpty(); }

    public float getPathfindingMalus(PathType type) { return pathfindingMalus.getOrDefault(type, type.getMalus()); }

    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

    public int getMaxHeadXRot() { return 40; }

    public int getMaxHeadYRot() { return 75; }

    public int getHeadRotSpeed() { return 10; }

    /**
     * Deals only attack damage, unlike the game, which also applies knockback and enchantment
     * effects and records the last hurt mob.
     */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurt(damageSources().mobAttack(this), damage);
    }

    /**
     * Skips the game's leash and important-item handling and goes straight to mobInteract.
     */
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public void aiStep() {
        super.aiStep();
    }

    /** The server's AI step: targets, goals, navigation, then the move, look and jump controls. */
    @Override
    protected void serverAiStep() {
        if (noAi) return;
        sensing.tick();
        // Runs full selector ticks every tick, while the game does this only every other tick and
        // otherwise just updates the running goals.
        targetSelector.tick();
        goalSelector.tick();
        getNavigation().tick();
        customServerAiStep();
        getMoveControl().tick();
        getLookControl().tick();
        getJumpControl().tick();
    }

    protected void customServerAiStep() {}

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Omits drop chances, handedness, leash and death loot table data, all of which the game's
        // Mob also writes.
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
        // Worn and held items: ArmorItems feet to head, HandItems main then off, and the body armour.
        for (EquipmentSlot.Type kind : new EquipmentSlot.Type[] {EquipmentSlot.Type.HUMANOID_ARMOR, EquipmentSlot.Type.HAND, EquipmentSlot.Type.ANIMAL_ARMOR}) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.getType() != kind) continue;
                ItemStack stack = getItemBySlot(slot);
                list.add(stack.isEmpty() ? new CompoundTag() : stack.save(registryAccess()));
            }
            tag.put(kind == EquipmentSlot.Type.HAND ? "HandItems" : kind == EquipmentSlot.Type.HUMANOID_ARMOR ? "ArmorItems" : "BodyArmorItems", list);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("CanPickUpLoot")) canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
        for (EquipmentSlot.Type kind : new EquipmentSlot.Type[] {EquipmentSlot.Type.HUMANOID_ARMOR, EquipmentSlot.Type.HAND, EquipmentSlot.Type.ANIMAL_ARMOR}) {
            String key = kind == EquipmentSlot.Type.HAND ? "HandItems" : kind == EquipmentSlot.Type.HUMANOID_ARMOR ? "ArmorItems" : "BodyArmorItems";
            if (!tag.contains(key)) continue;
            net.minecraft.nbt.ListTag list = tag.getList(key, 10);
            int i = 0;
            for (EquipmentSlot slot : EquipmentSlot.values())
                if (slot.getType() == kind) setItemSlot(slot, ItemStack.parseOptional(registryAccess(), list.getCompound(i++)));
        }
    }
}
