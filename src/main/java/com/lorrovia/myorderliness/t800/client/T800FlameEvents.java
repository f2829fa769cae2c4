/*
 * Advances the robot's client-side flame trail once per entity tick, after that entity has ticked.
 */
package com.lorrovia.myorderliness.t800.client;

import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "myorderliness", value = Dist.CLIENT)
public final class T800FlameEvents {
    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // The tick event also fires for server-side entities in single player, so the client-side
        // check prevents the trail from being updated there as well.
        if (event.getEntity() instanceof T800BrainEntity robot && robot.level().isClientSide) { CombatRobitFlameTrail.tick(robot); }
    }
}
