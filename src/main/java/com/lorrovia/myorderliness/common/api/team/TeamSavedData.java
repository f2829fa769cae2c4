/*
 * Persists every team into world saved data and restores them when the world loads. `save` reads
 * the live teams from `TeamManager` and writes each one into a "Teams" list: leader, team name,
 * members with their names, sergeants, team hostiles and personal hostiles. `load` works in three
 * phases. It first decodes `Team` objects, then removes hostile links that point at the team
 * itself or at a leader not among the restored teams, and last passes the list to
 * `TeamManager.hydrate`. The instance holds no fields, so team state always lives in
 * `TeamManager`.
 */
package com.lorrovia.myorderliness.common.api.team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * 团队的世界持久化。
 * <p>
 * - {@code save} 把 {@link TeamManager} 中的所有团队序列化为 NBT;
 * - {@code load} 在世界加载时反序列化团队数据;
 * - {@code hydrate} 把恢复出的团队交给 {@link TeamManager}。
 */
public class TeamSavedData extends SavedData {

    public static final String FILE_ID = "myorderliness_teams";

    /**
     * The constructor creates empty data for a fresh world, and `load` decodes existing NBT. The
     * third argument is null, so no data-fixer type is applied to old saves.
     */
    public static final Factory<TeamSavedData> FACTORY = new Factory<>(
            TeamSavedData::new,
            TeamSavedData::load,
            null);

    /**
     * Members are stored as compounds so each display name survives a restart. Sergeants and both
     * hostile lists are stored as UUID strings, which `load` parses back with `UUID.fromString`.
     */
    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        // 序列化
        ListTag teams = new ListTag();
        for (Team t : TeamManager.allTeams()) {
            CompoundTag ct = new CompoundTag();
            // `load` skips any team compound without this UUID, so the key must match its
            // `hasUUID` check.
            ct.putUUID("Leader", t.getLeaderUuid());
            ct.putString("Name", t.getName());

            // `load` takes the leader's display name from the first entry of this list, so that
            // name only round-trips when `getMembers` yields the leader first.
            ListTag members = new ListTag();
            for (UUID m : t.getMembers()) {
                CompoundTag mt = new CompoundTag();
                mt.putUUID("Uuid", m);
                mt.putString("Name", t.memberName(m));
                members.add(mt);
            }
            ct.put("Members", members);

            ListTag sgt = new ListTag();
            for (UUID s : t.getSergeants()) sgt.add(StringTag.valueOf(s.toString()));
            ct.put("Sergeants", sgt);

            ListTag hos = new ListTag();
            for (UUID h : t.getHostiles()) hos.add(StringTag.valueOf(h.toString()));
            ct.put("Hostiles", hos);

            // `load` reads this exact "HostilePlayers" key, even though the accessor is named
            // differently.
            ListTag ph = new ListTag();
            for (UUID h : t.getPersonalHostiles()) ph.add(StringTag.valueOf(h.toString()));
            ct.put("HostilePlayers", ph);

            teams.add(ct);
        }
        tag.put("Teams", teams);
        return tag;
    }

    /**
     * The result is an empty instance. The real effect of this method is filling `TeamManager`
     * with the decoded teams.
     */
    public static TeamSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        List<Team> restored = new ArrayList<>();

        // 阶段1 ――反序列化，不注册
        ListTag teams = tag.getList("Teams", Tag.TAG_COMPOUND);
        for (int i = 0; i < teams.size(); i++) {
            CompoundTag ct = teams.getCompound(i);
            ListTag members = ct.getList("Members", Tag.TAG_COMPOUND);
            // A team compound with no members or no leader is dropped entirely and never reaches
            // `hydrate`.
            if (members.isEmpty() || !ct.hasUUID("Leader")) continue;

            UUID leader = ct.getUUID("Leader");
            // Members are written to the list before `load` reads them, so index 0 is assumed to
            // be the leader's entry.
            String leaderName = members.getCompound(0).getString("Name");
            Team t = new Team(leader, ct.getString("Name"), leaderName);

            // Every entry is added, index 0 included, so the leader goes through `addMember` too.
            for (int j = 0; j < members.size(); j++) {
                CompoundTag mt = members.getCompound(j);
                t.addMember(mt.getUUID("Uuid"), mt.getString("Name"));
            }

            ListTag sgt = ct.getList("Sergeants", Tag.TAG_STRING);
            for (int j = 0; j < sgt.size(); j++) {
                // This parse has no catch, so a malformed sergeant string throws out of `load`. A
                // parsed UUID is only promoted if it is already a member.
                UUID s = UUID.fromString(sgt.getString(j));
                if (t.isMember(s)) t.addSergeant(s);
            }

            ListTag hos = ct.getList("Hostiles", Tag.TAG_STRING);
            for (int j = 0; j < hos.size(); j++) {
                // A malformed hostile entry is silently skipped, and the rest of the list still
                // loads.
                try { t.addHostile(UUID.fromString(hos.getString(j))); } catch (IllegalArgumentException ignored) {}
            }

            ListTag ph = ct.getList("HostilePlayers", Tag.TAG_STRING);
            for (int j = 0; j < ph.size(); j++) {
                try { t.addPersonalHostile(UUID.fromString(ph.getString(j))); } catch (IllegalArgumentException ignored) {}
            }

            restored.add(t);
        }

        // 阶段2 ――完整性校验:清理指向不存在团队的敌对关系，以及对自己的敌对
        Set<UUID> known = new HashSet<>();
        for (Team t : restored) known.add(t.getLeaderUuid());
        for (Team t : restored) {
            // Example: team led by `a` lists hostiles {a, b, x}, where `b` leads a restored team
            // and `x` does not. Only `b` is kept.
            t.getHostiles().removeIf(h -> h.equals(t.getLeaderUuid()) || !known.contains(h));
            // Personal hostiles are only stripped of the team's own leader. They are not checked
            // against `known`.
            t.getPersonalHostiles().removeIf(h -> h.equals(t.getLeaderUuid()));
        }

        // 阶段3 ――交给 TeamManager
        TeamManager.hydrate(restored);

        // Hydration happens before this return, so `TeamManager` already holds the cleaned teams
        // when the saved-data object is handed back.
        return new TeamSavedData();
    }
}
