/*
 * Decides whether an entity is an enemy or a friend of a side, where a side is a UUID: a player's
 * own UUID, a soldier's commander, or a T800 unit's owner. isEnemyOf finds the entity's side by
 * its type and compares the two sides through isHostileSide, which reads team hostility lists from
 * TeamManager. Vehicles have no side of their own and are judged by their passengers. Temporary
 * marks from TemporaryHostility are checked before any side logic. isFriendly builds on isEnemy,
 * and sideOf supplies sides to the other classes of this package.
 */
package com.lorrovia.myorderliness.common.api.fofi;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.t800.T800VehicleEntity;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Unified friend/foe matrix: players, soldiers, T800 units, and Super Bwarfare machines. */
public final class FOFISystem {
    private FOFISystem() {}

    public static boolean isEnemy(AbstractSoldier self, Entity e) {
        // A soldier's side is its commander UUID, which may be null; a null side still treats
        // Enemy mobs as hostile.
        return self != null && e != self && e != null && isEnemyOf(self.getCommanderUuid(), e);
    }

    public static boolean isEnemyOf(@Nullable UUID side, @Nullable Entity e) {
        // Dead or removed entities are never enemies, even when marked.
        if (e == null || !e.isAlive() || e.isRemoved()) return false;
        // Checked first so that a neutral mob marked by this side or a teammate counts as hostile.
        if (TemporaryHostility.isEnemy(side, e)) return true;
        // Spectators and creative players are never targets, whatever their side.
        if (e instanceof Player p) return !p.isSpectator() && !p.isCreative() && isHostileSide(side, p.getUUID());
        if (e instanceof T800BrainEntity robot) return isHostileSide(side, robot.getOwnerUUID());
        if (e instanceof T800VehicleEntity robot) return isHostileSide(side, robot.ownerUUID());
        if (e instanceof AbstractSoldier s) return isHostileSide(side, s.getCommanderUuid());
        if (e instanceof VehicleEntity v) {
            // A vehicle is hostile only through its passengers, so an empty or wrecked one is not,
            // and the Enemy check below is skipped.
            if (v.isWreck()) return false;
            for (Entity passenger : v.getPassengers()) if (isEnemyOf(side, passenger)) return true;
            return false;
        }
        // A mob ridden by an enemy is hostile; otherwise any Enemy mob is hostile to every side.
        for (Entity passenger : e.getPassengers()) if (isEnemyOf(side, passenger)) return true;
        return e instanceof Enemy;
    }

    public static boolean isEnemyVehicle(AbstractSoldier self, VehicleEntity v) {
        return isEnemy(self, v);
    }

    public static boolean isFriendly(AbstractSoldier self, @Nullable Entity e) {
        if (self == null || e == null) return false;
        if (e == self) return true;
        // Checked before any side logic, so marked or hostile entities are never friendly.
        if (isEnemy(self, e)) return false;
        if (e instanceof VehicleEntity v) {
            for (Entity p : v.getPassengers()) if (isFriendly(self, p)) return true;
            return false;
        }
        UUID other = sideOf(e);
        UUID side = self.getCommanderUuid();
        // A soldier with no commander counts as friendly to any soldier that does not see it as an
        // enemy.
        if (e instanceof AbstractSoldier && other == null) return true;
        if (side == null || other == null) return false;
        if (side.equals(other)) return true;
        Team own = TeamManager.getTeamOf(side);
        // Only the own team's member list is checked; for example, side A is friendly to B when
        // A's team contains B.
        return own != null && own.isMember(other);
    }

    public static boolean isHostileSide(@Nullable UUID sideA, @Nullable UUID sideB) {
        // Null sides are never hostile, and neither is a side to itself.
        if (sideA == null || sideB == null || sideA.equals(sideB)) return false;
        Team a = TeamManager.getTeamOf(sideA), b = TeamManager.getTeamOf(sideB);
        if (a != null && b != null) {
            // Equal leaders means both sides are in the same team.
            if (a.getLeaderUuid().equals(b.getLeaderUuid())) return false;
            return a.isHostileWith(b.getLeaderUuid()) || b.isHostileWith(a.getLeaderUuid())
                    || a.isPersonalHostile(sideB) || b.isPersonalHostile(sideA);
        }
        if (a != null) return a.isPersonalHostile(sideB);
        return b != null && b.isPersonalHostile(sideA);
    }

    @Nullable
    public static UUID sideOf(@Nullable Entity e) {
        if (e instanceof T800BrainEntity robot) return robot.getOwnerUUID();
        if (e instanceof T800VehicleEntity robot) return robot.ownerUUID();
        if (e instanceof Player p) return p.getUUID();
        if (e instanceof AbstractSoldier s) return s.getCommanderUuid();
        if (e instanceof VehicleEntity v) {
            // The first passenger with a side decides; with none, the last driver's side is used.
            for (Entity passenger : v.getPassengers()) {
                UUID side = sideOf(passenger);
                if (side != null) return side;
            }
            Entity driver = v.getLastDriver();
            return driver == null ? null : sideOf(driver);
        }
        return null;
    }

    public static Goal targetGoal(Mob self) {
        if (self instanceof AbstractSoldier s) return new SoldierTargetGoal(s);
        // Only soldiers can take this goal; any other mob gets an exception.
        throw new IllegalArgumentException("A soldier is required");
    }
}
