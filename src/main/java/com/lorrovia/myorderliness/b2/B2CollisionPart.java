/*
 * Invisible collision box owned by a bomber. `B2CollisionShape` places it each tick through
 * `bounds`. While active, it blocks movement and forwards damage to the bomber. Interaction always
 * goes to the bomber. It is never pickable or pushable and saves no data.
 */
package com.lorrovia.myorderliness.b2;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class B2CollisionPart extends net.neoforged.neoforge.entity.PartEntity<B2BomberEntity> {

	private boolean active;

	B2CollisionPart(B2BomberEntity plane) { super(plane); }

	/**
	 * The position is set to the box centre so that the entity and its box agree.
	 */
	void bounds(AABB value, boolean collisionActive) {
		active = collisionActive;
		setPos(value.getCenter());
		setBoundingBox(value);
	}

	@Override
	public boolean canBeCollidedWith() {
		return active && !getParent().isRemoved();
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public Entity getRootVehicle() {
		return getParent().getRootVehicle();
	}

	@Override
	public boolean is(Entity entity) {
		// Treats the parent bomber as the same entity as this part.
		return entity == this || entity == getParent();
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// An inactive part takes no damage and returns false.
		return active && getParent().hurt(source, amount);
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		return getParent().interact(player, hand);
	}

	@Override
	protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {}
}
