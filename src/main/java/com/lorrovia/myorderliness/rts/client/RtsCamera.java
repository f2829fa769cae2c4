package com.lorrovia.myorderliness.rts.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * The free RTS view entity. It only carries a position and rotation for the camera; it is never
 * added to the level, so it is not ticked, saved or synced.
 */
public class RtsCamera extends Entity {
    public RtsCamera(ClientLevel level) {
        super(EntityType.MARKER, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
