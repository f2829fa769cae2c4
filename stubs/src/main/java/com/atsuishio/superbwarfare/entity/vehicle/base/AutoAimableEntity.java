// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.UUID;

import com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class AutoAimableEntity extends VehicleEntity {
    private final TowerAI towerAI = new TowerAI(this);
    private UUID owner;

    public AutoAimableEntity(EntityType<?> type, Level level) { super(type, level); }

    public TowerAI getTowerAI() { return towerAI; }

    public LivingEntity getOwner() {
        return owner != null && EntityFindUtil.findEntity(level(), owner.toString()) instanceof LivingEntity living ? living : null;
    }

    /** Keeps the current target while it lives, else looks for one within 32 blocks. */
    public void autoAim() {
        if (towerAI.getTracker().getCurrentTargetUUID().isEmpty()) towerAI.getTracker().findTarget(32.0);
        towerAI.getTracker().validateCurrentTarget(getEyePosition());
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (!level().isClientSide) autoAim();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("Owner", owner);
    }
}
