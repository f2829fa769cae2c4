/*
 * Groups friendly gunners engaging one enemy into a plan for each level, team and target, anchored
 * on one soldier, and gives members support or maneuver orders. Each call reuses a plan whose
 * anchor is alive and close enough, or starts one anchored on the caller, then serves cached
 * orders for 10 ticks before rebuilding. A rebuild collects members, picks supporters only when
 * the target is alerted, rotates them with settled flankers, and assigns alternating flank sides.
 * Plans untouched for 200 ticks are pruned.
 */
package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.config.CombatAiConfig;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.atsuishio.superbwarfare.item.gun.launcher.RpgItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Bounded squad fire coordinator. Every asymmetric decision is deterministic by UUID. */
public final class SquadCombatCoordinator {
    public enum Role { NONE, SUPPORT, MANEUVER }

    /**
     * flankSide is 0 for supporters and 1 or -1 for maneuver soldiers. covered means a supporter
     * fired recently or has finished moving, and alerted means the target is aware of the squad.
     */
    public record Order(Role role, int flankSide, boolean covered, boolean alerted) {
        public static final Order NONE = new Order(Role.NONE, 0, false, false);
    }

    private record Key(UUID team, UUID target, UUID anchor) {}
    /**
     * An updated value of Long.MIN_VALUE marks a plan that was never built. rotated is the game
     * time of the last full support hand-over.
     */
    private static final class Plan { long updated = Long.MIN_VALUE; long rotated; final Set<UUID> supporters = new HashSet<>(); final Map<UUID, Order> orders = new HashMap<>(); }
    private static final class WorldPlans { long nextPrune; final Map<Key, Plan> plans = new HashMap<>(); }
    // Plans are kept per level; weak keys let unloaded levels be collected.
    private static final Map<ServerLevel, WorldPlans> PLANS = new WeakHashMap<>();
    private SquadCombatCoordinator() {}

    /** Do not store {@code target}; enemy lists and support sets are re-resolved by UUID or dropped. */
    public static Order order(AbstractSoldier self, LivingEntity target) {
        if (!CombatAiConfig.squadCoordination || !(self.level() instanceof ServerLevel level) || !eligible(self) || !FOFISystem.isEnemy(self, target)) return Order.NONE;
        long now = level.getGameTime();
        WorldPlans world = PLANS.computeIfAbsent(level, ignored -> new WorldPlans());
        Map<Key, Plan> plans = world.plans;
        if (now >= world.nextPrune) { plans.entrySet().removeIf(e -> now - e.getValue().updated > 200); world.nextPrune = now + 200; }
        UUID owner = self.getCommanderUuid();
        Team team = owner == null ? null : TeamManager.getTeamOf(owner);
        // Plans are shared per team leader, or per commander when the commander has no team.
        // Soldiers without a commander get no order.
        UUID teamId = team == null ? owner : team.getLeaderUuid();
        if (teamId == null) return Order.NONE;
        double radius = CombatAiConfig.squadRadius;
        Key key = null;
        for (Key candidate : plans.keySet()) {
            if (!candidate.team.equals(teamId) || !candidate.target.equals(target.getUUID())) continue;
            Entity anchor = level.getEntity(candidate.anchor);
            Plan currentOrders = plans.get(candidate);
            boolean currentMember = currentOrders.orders.containsKey(self.getUUID());
            // Current members may stay 1.5 times the radius from the anchor, so members near the
            // edge do not flip between plans. The first qualifying plan in map iteration order
            // wins.
            double retention = radius * (currentMember ? 1.5D : 1.0D);
            if (anchor != null && anchor.isAlive() && self.distanceToSqr(anchor) <= retention * retention) { key = candidate; break; }
        }
        if (key == null) key = new Key(teamId, target.getUUID(), self.getUUID());
        Plan plan = plans.computeIfAbsent(key, ignored -> new Plan());
        // Within 10 ticks of a rebuild, the stored orders are returned, and a soldier outside the
        // plan gets NONE.
        if (plan.updated != Long.MIN_VALUE && now - plan.updated < 10) return plan.orders.getOrDefault(self.getUUID(), Order.NONE);

        Entity anchor = level.getEntity(key.anchor);
        // If the anchor cannot be resolved, the calling soldier's box and position are used.
        AABB box = anchor == null ? self.getBoundingBox() : anchor.getBoundingBox();
        Vec3 anchorPos = anchor == null ? self.position() : anchor.position();
        Set<UUID> previousMembers = Set.copyOf(plan.orders.keySet());
        // Previous members may be 1.5 times the radius away (2.25 in squared terms), which the
        // inflated search box covers. Others must already engage the target, or be idle, see it
        // and be within max(16, follow range).
        List<AbstractSoldier> members = level.getEntitiesOfClass(AbstractSoldier.class, box.inflate(radius * 1.5D), ally ->
                eligible(ally) && FOFISystem.isFriendly(self, ally) && ally.position().distanceToSqr(anchorPos) <= radius * radius * (previousMembers.contains(ally.getUUID()) ? 2.25D : 1.0D)
                        && FOFISystem.isEnemy(ally, target)
                        && (ally.getEngagementTarget() == target || (ally.getEngagementTarget() == null && ally.canSeeForCombat(target)
                        && ally.distanceToSqr(target) <= Math.pow(Math.max(16.0D, ally.getAttributeValue(Attributes.FOLLOW_RANGE)), 2.0D))));
        // UUID order makes supporter filling, rotation and flank sides repeatable.
        members.sort(Comparator.comparing(Entity::getUUID));
        plan.orders.clear();
        plan.updated = now;
        // Since updated is already stamped, a lone soldier is not re-evaluated for 10 ticks.
        if (members.size() < 2) { plan.supporters.clear(); return Order.NONE; }
        // Members without an engagement target take up the squad's target.
        for (AbstractSoldier member : members) if (member.getEngagementTarget() == null) member.setTarget(target);

        boolean suppress = alerted(self, target, members);
        List<AbstractSoldier> ready = members.stream().filter(ally -> canSupport(ally, target)).toList();
        if (suppress) {
            Set<UUID> readyIds = new HashSet<>();
            ready.forEach(ally -> readyIds.add(ally.getUUID()));
            // Drop supporters that are no longer able to fire.
            plan.supporters.retainAll(readyIds);
            // Half the squad supports, at least one, capped by ready soldiers. Five members with
            // three ready gives 2, and none ready gives 0.
            int supportCount = Math.min(Math.max(1, members.size() / 2), ready.size());
            // Trim surplus supporters, keeping the lowest UUIDs.
            if (plan.supporters.size() > supportCount) {
                List<UUID> surplus = plan.supporters.stream().sorted().skip(supportCount).toList();
                plan.supporters.removeAll(surplus);
            }
            // After the rotation cooldown, hand support to settled maneuver soldiers once enough of them
            // are ready to replace the whole support set.
            List<AbstractSoldier> rested = new ArrayList<>();
            for (AbstractSoldier ally : ready) if (!plan.supporters.contains(ally.getUUID()) && ally.getCombatBrain().isFlankSettled()) rested.add(ally);
            // Rotation replaces the whole support set with the lowest-UUID rested flankers, never
            // only part of it.
            if (now - plan.rotated >= 160 && rested.size() >= supportCount && supportCount > 0 && !plan.supporters.isEmpty()) {
                plan.supporters.clear();
                for (int i = 0; i < supportCount; i++) plan.supporters.add(rested.get(i).getUUID());
                plan.rotated = now;
            }
            // Remaining slots are filled from ready soldiers in UUID order, and current supporters
            // are kept.
            for (AbstractSoldier ally : ready) { if (plan.supporters.size() >= supportCount) break; plan.supporters.add(ally.getUUID()); }
        } else plan.supporters.clear();

        // Maneuver is covered once a supporter has recently fired at the target or has no pending
        // reposition left.
        boolean suppressAnchored = ready.stream().anyMatch(ally -> plan.supporters.contains(ally.getUUID())
                && (ally.getCombatBrain().hasFiredAt(target, 50) || ally.getNavigation().isDone()));
        // When the target is not alerted the support set is empty, so every member gets MANEUVER
        // with covered false.
        int maneuverIndex = 0;
        for (AbstractSoldier ally : members) {
            boolean supporter = plan.supporters.contains(ally.getUUID());
            // With members A, B, C, D sorted and B supporting, the sides are A 1, B 0, C -1, D 1.
            int side = supporter ? 0 : (((maneuverIndex++) & 1) == 0 ? 1 : -1);
            plan.orders.put(ally.getUUID(), new Order(supporter ? Role.SUPPORT : Role.MANEUVER, side, suppressAnchored, suppress));
        }
        // The caller gets NONE when it failed the member filter.
        return plan.orders.getOrDefault(self.getUUID(), Order.NONE);
    }

    private static boolean eligible(AbstractSoldier soldier) {
        return soldier.isAlive() && !soldier.isPassenger() && !soldier.isVehicleAuthorized()
                && soldier.getSoldierType() != AbstractSoldier.SoldierType.RECRUIT
                && soldier.getMainHandItem().getItem() instanceof GunItem;
    }

    private static boolean canSupport(AbstractSoldier soldier, LivingEntity target) {
        // Health below max(0.5, retreatHealth) of maximum excludes a soldier, so 9 of 20 health
        // (0.45) cannot support.
        if (soldier.getHealth() / soldier.getMaxHealth() < Math.max(0.5D, CombatAiConfig.retreatHealth) || !soldier.canSeeForCombat(target)) return false;
        var tactic = soldier.getCombatBrain().tactic();
        // A soldier still moving into cover or retreating is not a stable supporter.
        if ((tactic == SoldierCombatBrain.Tactic.COVER || tactic == SoldierCombatBrain.Tactic.RETREAT) && !soldier.getNavigation().isDone()) return false;
        double range = soldier.getHandheldAttackRange();
        if (range <= 0.0D || soldier.distanceToSqr(target) > range * range) return false;
        // RPG carriers closer than 24 blocks to the target cannot volunteer as supporters.
        if (soldier.getMainHandItem().getItem() instanceof RpgItem && soldier.distanceToSqr(target) < 24.0D * 24.0D) return false;
        GunData gun = GunData.from(soldier.getMainHandItem());
        return !gun.reloading() && gun.hasEnoughAmmoToShoot(soldier);
    }

    private static boolean alerted(AbstractSoldier self, LivingEntity target, List<AbstractSoldier> members) {
        // The target is alerted if a friendly hurt it, it targets a friendly, it can see a member in
        // front of it, or a member fired at it recently.
        if (target.getLastHurtByMob() != null && FOFISystem.isFriendly(self, target.getLastHurtByMob())) return true;
        if (target instanceof Mob mob && mob.getTarget() != null && FOFISystem.isFriendly(self, mob.getTarget())) return true;
        for (AbstractSoldier ally : members) {
            Vec3 fromTarget = ally.position().subtract(target.position());
            fromTarget = new Vec3(fromTarget.x, 0.0D, fromTarget.z).normalize();
            Vec3 look = target.getViewVector(1.0F);
            look = new Vec3(look.x, 0.0D, look.z).normalize();
            // A dot product of at least 0.25 puts the ally within about 75 degrees of the target's
            // horizontal facing. An ally directly above or below normalizes to zero and never
            // counts.
            if (look.dot(fromTarget) >= 0.25D && target.hasLineOfSight(ally)) return true;
        }
        return members.stream().anyMatch(ally -> ally.getCombatBrain().hasFiredAt(target, 100));
    }
}
