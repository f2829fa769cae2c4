/*
 * Turns owner actions into robit behaviour. Event handlers record an attack order per player in a
 * static weakly keyed map whenever that player hits or damages an entity, or is damaged by a
 * living attacker. Each robit's tick first handles recall: the robit drops combat when the owner
 * is over 30 blocks away or in another level, and keeps returning until within 8 blocks. It then
 * adopts any fresh order once as a priority target and holds it while it stays valid. ReturnGoal
 * does the pathing back to the owner.
 */
package com.lorrovia.myorderliness.t800.ai;

import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.api.fofi.TemporaryHostility;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Owner recall and attack orders. */
@EventBusSubscriber(modid = "myorderliness")
public final class CombatRobitOwnerControl {
    /**
     * issuedAt is the owner level's game time. The weak reference keeps a stored order from
     * holding the target entity alive.
     */
    private record Order(long issuedAt, WeakReference<LivingEntity> target) {}

    private static final Map<ServerPlayer, Order> ORDERS = new WeakHashMap<>();
    private final T800BrainEntity robit;
    /**
     * The last order this robit has consumed. Orders are compared by identity so each is acted on
     * at most once.
     */
    private Order seen;
    /**
     * abandoned is the target dropped when a recall began, and it is handed back to the access
     * object once the recall ends.
     */
    private LivingEntity priority, abandoned;
    private boolean returning;

    public CombatRobitOwnerControl(T800BrainEntity robit) {
        this.robit = robit;
    }

    private CombatRobitAccess access() {
        return CombatRobitController.access(robit);
    }

    public ServerPlayer owner() {
        UUID id = robit.getOwnerUUID();
        return id == null || robit.getServer() == null ? null
                : robit.getServer().getPlayerList().getPlayer(id);
    }

    /**
     * Also reports true while the grapple is working or shown, whereas recalling reports only the
     * recall flag.
     */
    public boolean returning() {
        return returning || access().t800$grapple().working()
                || access().t800$grappleState().visible();
    }

    public boolean recalling() {
        return returning;
    }

    public double followDistanceSqr() {
        var owner = owner();
        if (owner == null)
            return Double.POSITIVE_INFINITY;
        // For a flying, airborne owner only horizontal distance counts, so altitude alone does not
        // trigger a recall.
        return owner.getAbilities().flying && !owner.onGround()
                ? owner.position().subtract(robit.position()).horizontalDistanceSqr()
                : robit.distanceToSqr(owner);
    }

    public boolean followingOwner() {
        var owner = owner();
        return robit.getFollowing()
                && owner != null
                && owner.isAlive()
                && !owner.isSpectator()
                && owner.level() == robit.level()
                && followDistanceSqr() > 4
                && !CombatRobitCombat.validLockedTarget(robit, robit.getTarget());
    }

    public boolean hasPriorityTarget() {
        return priority != null && priority.isAlive();
    }

    public LivingEntity priorityTarget() {
        return priority;
    }

    public boolean validOrderedTarget(LivingEntity target) {
        var owner = owner();
        if (owner == null
                || target == null
                || target == robit
                || target == owner
                || !target.isAlive()
                || target.level() != robit.level()
                || !FOFISystem.isEnemyOf(robit.getOwnerUUID(), target)
                || !robit.canAttack(target)
                || robit.isAlliedTo(target))
            return false;
        // The owner's pets and the owner's other robits are never valid orders. Players qualify
        // only when PvP is on and the owner may harm them.
        if (target instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()))
            return false;
        if (target instanceof T800BrainEntity robot && owner.getUUID().equals(robot.getOwnerUUID()))
            return false;
        return !(target instanceof ServerPlayer player)
                || (robit.getServer().isPvpAllowed() && owner.canHarmPlayer(player));
    }

    public void tick() {
        if (robit.level().isClientSide)
            return;
        // Offline or AI-less robits clear all recall and order state, releasing the target only if
        // it was the priority one.
        if (!CombatRobitCombat.online(robit) || robit.isNoAi()) {
            if (priority != null && robit.getTarget() == priority)
                robit.setTarget(null);
            returning = false;
            abandoned = null;
            priority = null;
            seen = null;
            return;
        }
        var owner = owner();
        var order = owner == null ? null : ORDERS.get(owner);
        long now = robit.level().getGameTime();
        // Recall starts beyond 30 blocks (or another level) but continues until within 8, so the
        // robit does not flip between states at one threshold.
        boolean away = owner != null
                && owner.isAlive()
                && robit.getFollowing()
                && (owner.level() != robit.level() || followDistanceSqr() > 30 * 30);
        boolean remain = returning
                && owner != null
                && owner.isAlive()
                && robit.getFollowing()
                && (owner.level() != robit.level() || followDistanceSqr() > 8 * 8);
        if (away || remain) {
            if (!returning) {
                abandoned = robit.getTarget();
                robit.getNavigation().stop();
            }
            returning = true;
            priority = null;
            // Marking the current order as seen while recalling means an order issued during the
            // recall is discarded, not acted on afterward.
            seen = order;
            robit.setTarget(null);
            access().t800$brain().cancelCombat();
            return;
        } else if (returning) {
            returning = false;
            if (abandoned != null)
                access().t800$rejectTarget(abandoned, now + 200);
            abandoned = null;
        }
        if (priority != null && (!validOrderedTarget(priority) || !access().t800$mayTarget(priority))) {
            if (robit.getTarget() == priority)
                robit.setTarget(null);
            priority = null;
        }
        if (priority != null && robit.getTarget() != priority)
            robit.setTarget(priority);
        if (order == null || order == seen)
            return;
        seen = order;
        // Orders older than 100 ticks, or issued before t800$started, are ignored even though they
        // are now marked seen.
        if (now - order.issuedAt() > 100 || order.issuedAt() < access().t800$started())
            return;
        var target = order.target().get();
        // A neutral target is marked hostile for the owner before validation, so
        // validOrderedTarget can pass through the FOFISystem enemy check.
        if (target != null && target.level() == robit.level() && TemporaryHostility.neutral(target))
            TemporaryHostility.mark(owner, target); // user command is an authorization source
        if (!validOrderedTarget(target))
            return;
        priority = target;
        access().t800$rejectTarget(target, now);
        access().t800$brain().cancelCombat();
        robit.getNavigation().stop();
        robit.setTarget(target);
    }

    private static void issue(ServerPlayer owner, LivingEntity target) {
        // Orders are kept only for live targets in the player's level that are enemies or neutral.
        // A newer order replaces the older one for that player.
        if (owner.level().isClientSide || target == owner || !target.isAlive()
                || target.level() != owner.level())
            return;
        if (!FOFISystem.isEnemyOf(owner.getUUID(), target) && !TemporaryHostility.neutral(target))
            return;
        ORDERS.put(owner, new Order(owner.level().getGameTime(), new WeakReference<>(target)));
    }

    /**
     * LOWEST priority lets other handlers cancel the attack first, and cancelled events issue no
     * order.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer owner
                && event.getTarget() instanceof LivingEntity target)
            issue(owner, target);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.isCanceled())
            return;
        Entity source = event.getSource().getEntity();
        if (source instanceof ServerPlayer owner)
            issue(owner, event.getEntity());
        // A player hit by a living attacker orders their own robits against that attacker.
        if (event.getEntity() instanceof ServerPlayer player && source instanceof LivingEntity attacker)
            issue(player, attacker);
    }

    public static final class ReturnGoal extends Goal {
        private final T800BrainEntity robit;
        private long repath;
        private int stalled;
        private float waterCost;
        private Vec3 previous;
        private Vec3 destination;

        public ReturnGoal(T800BrainEntity robit) {
            this.robit = robit;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private CombatRobitOwnerControl control() {
            return CombatRobitController.access(robit).t800$ownerControl();
        }

        /**
         * Shared test for canUse at 3 blocks and canContinueToUse at 2, so the goal holds on until
         * the robit is closer than where it starts. During a recall it ignores a locked target.
         */
        private boolean following(double distance) {
            ServerPlayer owner = control().owner();
            return CombatRobitCombat.online(robit)
                    && robit.getFollowing()
                    && owner != null
                    && owner.isAlive()
                    && !owner.isSpectator()
                    && !CombatRobitController.access(robit).t800$grapple().combatTrip()
                    && owner.level() == robit.level()
                    && !robit.isPassenger()
                    && control().followDistanceSqr() > distance * distance
                    && (control().returning()
                            || !CombatRobitCombat.validLockedTarget(robit, robit.getTarget()));
        }

        @Override
        public boolean canUse() {
            return following(3);
        }

        @Override
        public boolean canContinueToUse() {
            return following(2);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            // Water is made free to path through while returning. The original malus is stored
            // here and restored in stop.
            waterCost = robit.getPathfindingMalus(PathType.WATER);
            robit.setPathfindingMalus(PathType.WATER, 0);
            repath = 0;
            stalled = 0;
            previous = robit.position();
            destination = null;
            // repath is 0, so this first tick always issues a path.
            tick();
        }

        @Override
        public void stop() {
            robit.getNavigation().stop();
            robit.setPathfindingMalus(PathType.WATER, waterCost);
        }

        @Override
        public void tick() {
            ServerPlayer owner = control().owner();
            if (owner == null)
                return;
            robit.getLookControl().setLookAt(owner, 30, 30);
            long now = robit.level().getGameTime();
            // A tick counts as stalled when the robit moved less than 0.05 blocks (0.0025
            // squared).
            stalled = previous != null
                    && robit.position().distanceToSqr(previous) < .0025
                    ? stalled + 1
                    : 0;
            previous = robit.position();
            boolean moved = destination == null || destination.distanceToSqr(owner.position()) > .25;
            // Repaths at most every 5 ticks, and then only when the owner moved over 0.5 blocks
            // from the last destination, the path ended, or the robit stalled for 8 ticks.
            if (now >= repath && (moved || robit.getNavigation().isDone() || stalled >= 8)) {
                // A stuck robit drops its current path before repathing.
                if (stalled >= 8) {
                    robit.getNavigation().stop();
                    stalled = 0;
                }
                repath = now + 5;
                destination = owner.position();
                robit.getNavigation().moveTo(owner, 1D);
            }
        }
    }
}
