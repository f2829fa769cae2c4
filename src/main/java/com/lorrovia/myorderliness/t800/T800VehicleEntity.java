/*
 * A physics-free vehicle entity acts as a holder for a separate T800 brain entity, which runs the
 * AI. On each server tick the holder spawns its brain if it has none, then copies the brain's
 * position, rotation and health onto itself. When the brain dies or is removed, the holder drops
 * loot or detonates, then removes itself. The brain's data is kept in the holder's save data so it
 * can be rebuilt after loading. A crowbar retract sets recovering; once the brain's phase reaches
 * 0, the holder turns into a container item that carries its saved state.
 */
package com.lorrovia.myorderliness.t800;

import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastParameters;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastSavedData;
import com.lorrovia.myorderliness.t800.ai.CombatRobitCombat;
import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.lorrovia.myorderliness.t800.gui.T800Menu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModBlocks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class T800VehicleEntity extends VehicleEntity {
    /**
     * savedBrain holds brain data read from disk until the brain is spawned. recovering is set
     * after a successful crowbar retract.
     */
    private T800BrainEntity brain; private CompoundTag savedBrain; private UUID owner; private boolean recovering;

    public T800VehicleEntity(EntityType<?> type, Level level) { super((EntityType) type, level); this.noPhysics = true; this.setNoGravity(true); }
    public T800BrainEntity brain() { return brain; }
    public void setOwnerUUID(UUID uuid) { this.owner = uuid; if (brain != null) brain.setOwnerUUID(uuid); }
    public UUID ownerUUID() { return owner; }

    @Override public void tick() {
        // Only the server spawns and drives the brain; the client just runs baseTick.
        baseTick(); if (!(level() instanceof ServerLevel l)) return;
        if (brain == null) {
            // If creation fails, brain stays null and the next tick tries again.
            brain = ModEntities.T800_BRAIN.get().create(l); if (brain == null) return;
            if (savedBrain != null) brain.load(savedBrain); brain.vehicleId = getUUID(); brain.setOwnerUUID(owner);
            brain.moveTo(getX(), getY(), getZ(), getYRot(), 0); brain.yHeadRotO = brain.yHeadRot = brain.yBodyRotO = brain.yBodyRot = getYRot();
            // A failed add clears brain, so the spawn is retried on the next tick instead of the
            // holder tracking an entity that is not in the world.
            if (!l.addFreshEntity(brain)) { brain = null; return; }
            // Only a brand-new brain with no saved compound gets this start-up state; a reloaded
            // brain keeps what it saved.
            if (savedBrain == null) { brain.t800$resumeFollowing(true); brain.setFollowing(false); brain.t800$setPhase(1, l.getGameTime()); }
            // Cleared so the saved compound is applied to one brain only.
            savedBrain = null;
        }
        if (brain.isRemoved() || !brain.isAlive()) {
            // A dead brain with self-destruct set triggers a hydrogen nuclear blast at its
            // position, and its loadout is not dropped.
            if (!brain.isAlive() && brain.selfDestruct()) {
                NuclearBlastSavedData.detonate(l, brain.position(), NuclearBlastParameters.hydrogenFromConfig(), true, brain);
                discard();
            } else {
                // A brain that merely left the world while alive drops nothing. A dead brain drops
                // each non-empty loadout slot; emptying the slot after copying it keeps the items
                // from being dropped twice.
                if (!brain.isAlive()) for (int i=0;i<brain.t800$loadout().items.getSlots();i++) {
                    ItemStack stack = brain.t800$loadout().items.getStackInSlot(i);
                    if (!stack.isEmpty()) { spawnAtLocation(stack.copy()); brain.t800$loadout().items.setStackInSlot(i, ItemStack.EMPTY); }
                }
                discard();
            }
            return;
        }
        // The holder has no movement of its own, so it follows the brain exactly.
        setPos(brain.position()); setYRot(brain.getYRot()); setXRot(brain.getXRot()); setServerYaw(brain.getYRot());
        setHealth(CombatRobitCombat.effectiveHealth(brain));
        // Retracting ends when the brain's phase reaches 0. The holder then drops itself as a
        // container item, with its state inside, and disappears.
        if (recovering && brain.t800$phase() == 0) { spawnAtLocation(container()); discard(); }
    }

    // Damage to the holder is passed on to the brain; explosion damage is ignored.
    @Override public boolean hurt(DamageSource source, float amount) {
        // Explosion damage is rejected before the brain is checked; with no brain yet, any hit
        // returns false.
        return !source.is(DamageTypeTags.IS_EXPLOSION) && brain != null && brain.hurt(source, amount);
    }

    // The holder takes no hits, collisions or pushes itself.
    public boolean canBeCollidedWith() { return false; }
    public boolean isPickable() { return false; }
    @Override public boolean canCollideWith(Entity other) { return false; }
    public boolean isPushable() { return false; }
    public void push(Entity other) {}

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (brain == null) return InteractionResult.CONSUME;
        // A holder with no owner is claimed by the first player who interacts with it; after that,
        // other players get FAIL.
        if (owner != null && !owner.equals(player.getUUID())) return InteractionResult.FAIL;
        setOwnerUUID(player.getUUID());
        ItemStack held = player.getItemInHand(hand);
        if (held.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c","tools/crowbar")))) {
            // The crowbar is always consumed, but recovering is set only when retract reports
            // success.
            if (CombatRobitController.retract(brain)) recovering = true;
            return InteractionResult.CONSUME;
        }
        // While retracting or transforming, the menu cannot be opened.
        if (recovering || CombatRobitController.transforming(brain)) return InteractionResult.CONSUME;
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            // The brain's network id is sent so the client-side menu can find the same brain
            // entity.
            sp.openMenu(new SimpleMenuProvider((id,inv,p)->new T800Menu(id,inv,brain), Component.translatable("gui.myorderliness.t800.title")), buf -> buf.writeVarInt(brain.getId()));
        }
        return InteractionResult.CONSUME;
    }

    public ItemStack container() {
        ItemStack stack = new ItemStack(ModBlocks.CONTAINER.get());
        CompoundTag tag = new CompoundTag(); tag.putString("id","superbwarfare:container"); tag.putString("EntityType","myorderliness:t800");
        // UUID, Pos and Motion are removed so a vehicle rebuilt from this tag gets a fresh
        // identity and takes its position from where the container is opened.
        CompoundTag entity = new CompoundTag(); addAdditionalSaveData(entity); entity.remove("UUID"); entity.remove("Pos"); entity.remove("Motion"); tag.put("Entity", entity);
        // getCompound returns the nested tag already stored in entity, so this removes the brain's
        // UUID from the saved data itself.
        entity.getCompound("T800Brain").remove("UUID");
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag)); return stack;
    }
    public List<ItemStack> getRetrieveItems() { return List.of(container()); }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); if (owner != null) tag.putUUID("T800Owner", owner);
        // A live brain is saved fresh; otherwise the pending saved compound is copied. An empty
        // result leaves the T800Brain key out.
        CompoundTag b = new CompoundTag(); if (brain != null) brain.saveWithoutId(b); else if (savedBrain != null) b = savedBrain.copy();
        if (!b.isEmpty()) tag.put("T800Brain", b); tag.putBoolean("T800Recovering", recovering);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag); if (tag.hasUUID("T800Owner")) owner = tag.getUUID("T800Owner"); if (tag.contains("T800Brain")) savedBrain = tag.getCompound("T800Brain").copy(); recovering = tag.getBoolean("T800Recovering");
        // A brain saved at phase 0 was packed by a retract, so on load it restarts at phase 1 with
        // Elapsed 0 and recovering cleared. For example, a container from container() reopens into
        // a working T800 rather than packing up again on its first tick.
        if (savedBrain != null && savedBrain.getCompound("T800").getInt("Phase") == 0) { savedBrain.getCompound("T800").putInt("Phase",1); savedBrain.getCompound("T800").putInt("Elapsed",0); recovering=false; }
    }
    /**
     * Removing the holder for any reason also removes its brain, so the brain never outlives its
     * holder.
     */
    @Override public void remove(RemovalReason reason) { if (brain != null && !brain.isRemoved()) brain.remove(reason); super.remove(reason); }
}
