/*
 * Collects, from every level the server has, the live soldier entities commanded by any member of
 * a given team, and merges them into one list.
 */
package com.lorrovia.myorderliness.common.api.team;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * 扫描所有维度以查找属于某个团队的士兵。因为士兵
 * 实际上所有者是一个指挥官的UUID
 */
public final class TeamSoldiers {

    private TeamSoldiers() {}

    /**
     * A soldier matches only if it is alive, not removed, and has a non-null commander UUID that
     * is in the member set. Example: with members {a, b}, a soldier led by `c` or with no
     * commander is left out. Each level is scanned in full on every call.
     */
    public static List<AbstractSoldier> collect(MinecraftServer server, Team team) {
        Set<UUID> members = team.getMembers();
        List<AbstractSoldier> out = new ArrayList<>();
        for (ServerLevel lvl : server.getAllLevels()) {
            List<? extends AbstractSoldier> found = lvl.getEntities(
                    EntityTypeTest.forClass(AbstractSoldier.class),
                    s -> s.isAlive() && !s.isRemoved()
                            && s.getCommanderUuid() != null
                            && members.contains(s.getCommanderUuid()));
            out.addAll(found);
        }
        return out;
    }
}
