/*
 * Static pass-throughs to ForgeEventFactory for the mob-griefing, entity-destroy-block and
 * projectile-impact hooks, each returning the factory's result unchanged.
 */
package com.lorrovia.myorderliness.compat.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.ForgeEventFactory;

public final class EventHooks {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private EventHooks() {
    }

    /**
     * True when the mob-griefing check, as resolved through Forge's event, lets this entity grief
     * in the level.
     */
    public static boolean canEntityGrief(Level level, Entity entity) {
        return ForgeEventFactory.getMobGriefingEvent(level, entity);
    }

    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos position, BlockState state) {
        return ForgeEventFactory.onEntityDestroyBlock(entity, position, state);
    }

    public static boolean onProjectileImpact(Projectile entity, HitResult hit) {
        return ForgeEventFactory.onProjectileImpact(entity, hit);
    }
}
