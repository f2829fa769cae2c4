/*
 * Holds one team: a fixed leader, a name that can change, an ordered member set with display
 * names, sergeants, hostile teams keyed by their leader UUID, and personally hostile player UUIDs.
 * FOFISystem reads its membership and hostility lists to decide friend and foe. The getters return
 * the live sets, so changes made through them alter the team directly.
 */
package com.lorrovia.myorderliness.common.api.team;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Team {
    private final UUID leaderUuid;
    private String name;
    private final LinkedHashSet<UUID> members = new LinkedHashSet<>();
    private final Map<UUID, String> memberNames = new LinkedHashMap<>();
    private final Set<UUID> sergeants = new LinkedHashSet<>();
    private final Set<UUID> hostiles = new LinkedHashSet<>();
    private final Set<UUID> hostilePlayers = new LinkedHashSet<>();

    /**
     * @param leaderName the display name of the initial leader, stored so it can be shown
     *                   without the leader being online. {@link #memberName} falls back to
     *                   the UUID if no name is known.
     */
    public Team(UUID leaderUuid, String name, String leaderName) {
        this.leaderUuid = leaderUuid;
        this.name = name;
        // The leader counts as a member from the start, so isMember(leader) is true.
        members.add(leaderUuid);
        memberNames.put(leaderUuid, leaderName);
    }

    public UUID getLeaderUuid() {
        return leaderUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLeader(UUID uuid) {
        return leaderUuid.equals(uuid);
    }

    public boolean isMember(UUID uuid) {
        return members.contains(uuid);
    }

    public void addMember(UUID uuid, String name) {
        // A name is stored only when the UUID is newly added; adding an existing member again
        // keeps the old name.
        if (members.add(uuid)) memberNames.put(uuid, name);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
        // Removing a member also removes any sergeant rank.
        sergeants.remove(uuid);
    }

    public boolean isSergeant(UUID uuid) {
        return sergeants.contains(uuid);
    }

    public void addSergeant(UUID uuid) {
        sergeants.add(uuid);
    }

    public void removeSergeant(UUID uuid) { sergeants.remove(uuid); }

    public Set<UUID> getSergeants() {
        return sergeants;
    }

    public boolean isHostileWith(UUID leaderUuid) {
        // Keyed by the other team's leader UUID, which is what FOFISystem.isHostileSide passes in.
        return hostiles.contains(leaderUuid);
    }

    public void addHostile(UUID leaderUuid) { hostiles.add(leaderUuid); }

    public void removeHostile(UUID leaderUuid) { hostiles.remove(leaderUuid); }

    public Set<UUID> getHostiles() {
        return hostiles;
    }

    public boolean isPersonalHostile(UUID playerUuid) {
        // Holds individual side UUIDs, matched against the opposing side in
        // FOFISystem.isHostileSide.
        return hostilePlayers.contains(playerUuid);
    }

    public void addPersonalHostile(UUID playerUuid) {
        hostilePlayers.add(playerUuid);
    }

    public void removePersonalHostile(UUID playerUuid) {
        hostilePlayers.remove(playerUuid);
    }

    public Set<UUID> getPersonalHostiles() {
        return hostilePlayers;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    /** Display name for a member, falling back to a short UUID prefix if unknown. */
    public String memberName(UUID uuid) {
        String n = memberNames.get(uuid);
        // The fallback is the first eight characters of the UUID string, its first hex group.
        return n != null ? n : uuid.toString().substring(0, 8);
    }
}
