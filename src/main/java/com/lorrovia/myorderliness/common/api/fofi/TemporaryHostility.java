/*
 * Lets a player mark a neutral mob as hostile for DURATION ticks of game time. Marks are stored by
 * dimension and target UUID, each holding a map from commander UUID to expiry tick. isEnemy, which
 * FOFISystem.isEnemyOf consults, honours marks made by the side itself or by any member of the
 * side's team. Entries are dropped when the target dies, pruned every 200 server ticks, and
 * cleared when the server stops. Only the server side writes or reads marks; client-side calls
 * return false.
 */
package com.lorrovia.myorderliness.common.api.fofi;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Short-lived player hostility toward entities with no legitimate FOFI side. */
@EventBusSubscriber(modid = "myorderliness")
public final class TemporaryHostility {
    /**
     * 6000 ticks, which is five minutes at the normal 20 ticks per second.
     */
    public static final long DURATION = 6000;
    private record Key(ResourceKey<Level> dimension, UUID target) {}
    private static final Map<Key, Map<UUID, Long>> TARGETS = new HashMap<>();

    /**
     * Only live Mobs qualify, and only if they are not Enemy, soldier or T800 brain, and have
     * neither a FOFI side nor an owner. A mark stops counting once its target gains a side or an
     * owner.
     */
    public static boolean neutral(Entity target) {
        return target instanceof Mob
                && target.isAlive()
                && !target.isRemoved()
                && !(target instanceof Enemy)
                && !(target instanceof AbstractSoldier)
                && !(target instanceof T800BrainEntity)
                && FOFISystem.sideOf(target) == null
                && !(target instanceof OwnableEntity owned && owned.getOwnerUUID() != null);
    }

    public static boolean mark(Player commander, Entity target) {
        if (commander.level().isClientSide() || target.level() != commander.level() || !neutral(target)) return false;
        // Marking again by the same commander overwrites the expiry, so it restarts the full
        // duration.
        TARGETS.computeIfAbsent(new Key(target.level().dimension(), target.getUUID()), k -> new HashMap<>())
                .put(commander.getUUID(), target.level().getGameTime() + DURATION);
        return true;
    }

    public static boolean isEnemy(UUID side, Entity target) {
        // The target must still be neutral, or old marks are ignored.
        if (side == null || target.level().isClientSide() || !neutral(target)) return false;
        Map<UUID, Long> entries = TARGETS.get(new Key(target.level().dimension(), target.getUUID()));
        if (entries == null) return false;
        Team team = TeamManager.getTeamOf(side);
        long now = target.level().getGameTime();
        for (Map.Entry<UUID, Long> entry : entries.entrySet()) {
            // Expired entries are skipped here but are only removed by prune.
            if (entry.getValue() <= now) continue;
            // A mark counts when this side made it or when the side's team holds the marker; a
            // mark by member A is therefore hostile for a leader B whose team contains A.
            if (side.equals(entry.getKey()) || (team != null && team.isMember(entry.getKey()))) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // Removes every commander's mark on the dying target.
        if (!target.level().isClientSide()) TARGETS.remove(new Key(target.level().dimension(), target.getUUID()));
    }

    @SubscribeEvent
    public static void prune(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 200 != 0 || TARGETS.isEmpty()) return;
        TARGETS.entrySet().removeIf(entry -> {
            ServerLevel level = event.getServer().getLevel(entry.getKey().dimension());
            // Entries for a dimension that is no longer loaded are dropped outright.
            if (level == null) return true;
            // Expiry is compared against the game time of the target's own level.
            entry.getValue().values().removeIf(expiry -> expiry <= level.getGameTime());
            return entry.getValue().isEmpty();
        });
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { TARGETS.clear(); }
}
