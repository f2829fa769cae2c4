/*
 * Sends a builder a translated secret message once, when their player-built iron golem joins their
 * level within 16 blocks of a living, adult, level-5 villager of the blueprint-researcher
 * profession. playerUse keeps the acting server player in a thread-local while an item-use action
 * runs, and spawned reads it back. So only golems added on that thread during such an action have
 * a builder. A persistent-data flag on the player stops the message from repeating.
 */
package com.lorrovia.myorderliness.common.guardian;

import com.lorrovia.myorderliness.common.register.ModQuartermaster;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Sends a one-time secret message to a player who builds an iron golem near a
 * master-level blueprint researcher villager.
 *
 * <p>{@link #playerUse} remembers the using player while the use action runs, so a
 * golem spawned during that action can be traced back to its builder.
 */
@EventBusSubscriber(modid = "myorderliness")
public final class ResearcherSecret {
    private static final ThreadLocal<ServerPlayer> BUILDER = new ThreadLocal<>();
    private static final String TOLD = "myorderliness_researcher_secret";

    private ResearcherSecret() {}

    /**
     * The previous value is saved and restored in finally, so nested calls and exceptions thrown
     * by the action leave the thread-local as it was before.
     */
    public static InteractionResult playerUse(UseOnContext context, Supplier<InteractionResult> action) {
        ServerPlayer previous = BUILDER.get();
        if (context.getPlayer() instanceof ServerPlayer player) BUILDER.set(player); else BUILDER.remove();
        try { return action.get(); }
        finally {
            if (previous == null) BUILDER.remove(); else BUILDER.set(previous);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawned(EntityJoinLevelEvent event) {
        if (event.isCanceled() || event.loadedFromDisk() || !(event.getEntity() instanceof IronGolem golem) || !golem.isPlayerCreated()) return;
        ServerPlayer builder = BUILDER.get();
        if (builder == null || builder.level() != event.getLevel() || builder.getPersistentData().getBoolean(TOLD)) return;

        // The inflated box is only a rough cube. The distanceToSqr ≤ 256 test trims it to a radius
        // of 16, so a villager 12 blocks east and 12 north (squared distance 288) is excluded.
        List<Villager> villagers = event.getLevel().getEntitiesOfClass(Villager.class, golem.getBoundingBox().inflate(16D),
                v -> v.isAlive() && !v.isBaby()
                        && v.getVillagerData().getProfession() == ModQuartermaster.BLUEPRINT_RESEARCHER.get()
                        && v.getVillagerData().getLevel() == 5
                        && v.distanceToSqr(golem) <= 256D);
        if (villagers.isEmpty()) return;

        // The flag is set before the message is sent, so later golems find it already set.
        builder.getPersistentData().putBoolean(TOLD, true);
        builder.sendSystemMessage(Component.translatable("message.myorderliness.researcher.secret"));
    }
}
