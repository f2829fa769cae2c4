/*
 * A heavier variant of the atomic bomb entity, with a 6-long, 4-wide model, its own flight
 * profile, pickup item and message keys. Its blast parameters come from the hydrogen config.
 * Because isHydrogenBomb returns true, detonation passes the hydrogen flag and skips the atomic
 * radiation step.
 */
package com.lorrovia.myorderliness.nuclear.entity;

import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.nuclear.explosion.NuclearBlastParameters;
import com.lorrovia.myorderliness.nuclear.physics.BombFlightPhysics;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** 氢弹实体只改变模型尺寸、掉落物和爆炸参数，飞行物理全部复用同一套引擎。 */
public class PhysicsHydrogenBombEntity extends PhysicsAtomicBombEntity {
    public static final float MODEL_SIZE = 4.0F;
    public static final float MODEL_LENGTH = 6.0F;
    /**
     * Hides the parent's FLIGHT field. The shared tick and the NBT clamp reach this profile only
     * through getFlightProfile.
     */
    public static final BombFlightPhysics.FlightProfile FLIGHT =
            BombFlightPhysics.uniformDensityProfile(MODEL_LENGTH, MODEL_SIZE, 1.0D);

    public PhysicsHydrogenBombEntity(EntityType<? extends PhysicsHydrogenBombEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public float getModelLength() {
        return MODEL_LENGTH;
    }

    @Override
    public float getModelDiameter() {
        return MODEL_SIZE;
    }

    @Override
    public BombFlightPhysics.FlightProfile getFlightProfile() {
        return FLIGHT;
    }

    @Override
    public Item getPickupItem() {
        return ModItems.HYDROGEN_BOMB.get();
    }

    @Override
    public String getDeploymentMessageKey() {
        return "alert.myorderliness.hydrogen_bomb_spawned";
    }

    @Override
    public String getFallDistanceMessageKey() {
        return "message.myorderliness.hydrogen_bomb_fall_distance";
    }

    @Override
    public NuclearBlastParameters getBlastParameters() {
        return NuclearBlastParameters.hydrogenFromConfig();
    }

    @Override
    public boolean isHydrogenBomb() {
        return true;
    }

    /**
     * Uses the hydrogen entity type. Like the parent factory, it raises the spawn point 0.2 blocks
     * and leaves the owner unset.
     */
    public static PhysicsHydrogenBombEntity create(Level level, double x, double y, double z) {
        PhysicsHydrogenBombEntity bomb = new PhysicsHydrogenBombEntity(ModEntities.HYDROGEN_BOMB.get(), level);
        bomb.setPos(x, y + 0.2D, z);
        return bomb;
    }
}
