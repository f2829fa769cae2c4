/*
 * Keeps the server-side team registry in static maps and runs each team action a player can take:
 * creating, joining, applying, approving or denying, leaving, disbanding, kicking, promoting and
 * declaring team or player hostility. Two maps mirror each other, leader to Team and member to
 * leader. Each membership change updates both maps and then calls markDirty so the persisted
 * TeamSavedData is written on the next save. attachServer must run before persistence or player
 * lookups work, and detachServer wipes all state. Join applications live only in memory; they
 * expire after a fixed TTL checked at the start of apply, approve, deny and applicationsFor, and
 * are handled through clickable chat commands that carry their id.
 */
package com.lorrovia.myorderliness.common.api.team;

import com.lorrovia.myorderliness.common.command.TeamHelperCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runtime mechanics for teams on top of the TeamSavedData persisted state:
 * members, sergeants, hostility (pairwise + per-player), and join applications.
 *
 * <p>Mutators that change team state mark the SavedData dirty so the change
 * flushes to disk on the next level save. Applications are kept in memory only.
 */
public final class TeamManager {

    /** Application auto-expires after this many milliseconds. */
    public static final long APPLICATION_TTL_MS = 120_000L;

    /** Maximum team name length after sanitisation (strip § and trim). */
    public static final int MAX_NAME_LEN = 16;

    /** Teams keyed by their leader's UUID. */
    private static final Map<UUID, Team> TEAMS_BY_LEADER = new LinkedHashMap<>();
    /** member → leader. */
    private static final Map<UUID, UUID> TEAM_OF_MEMBER = new LinkedHashMap<>();
    /** Pending join applications keyed by application id (insertion = FIFO). */
    private static final Map<Long, Application> APPLICATIONS = new LinkedHashMap<>();
    /**
     * Source of application ids, incremented by each apply; ids are unique only within one server
     * run, which is enough because APPLICATIONS is cleared whenever the counter is reset.
     */
    private static long nextAppId = 1L;

    /** Server reference used to (re)acquire the SavedData instance. */
    private static volatile MinecraftServer server;

    /** Keeps the server reference used for persistence and lookups, and loads the saved teams. */
    public static void attachServer(MinecraftServer s) {
        server = s;
        // computeIfAbsent returns the already-registered instance or builds one through FACTORY;
        // the result is not kept, and markDirty fetches it again each time.
        s.overworld().getDataStorage().computeIfAbsent(TeamSavedData.FACTORY, TeamSavedData.FILE_ID);
    }

    /** Drops the server reference and all in-memory state so a fresh server starts clean. */
    public static void detachServer() {
        server = null;
        TEAMS_BY_LEADER.clear();
        TEAM_OF_MEMBER.clear();
        APPLICATIONS.clear();
        // The counter restarts at 1 together with the cleared application map, so ids begin fresh
        // on the next server.
        nextAppId = 1L;
    }

    /** Mark the SavedData dirty so the next save flushes registry to disk. */
    private static void markDirty() {
        // The volatile field is read once into a local so the null check and the later use see the
        // same reference.
        MinecraftServer s = server;
        // Before attachServer or after detachServer there is nothing to flag, so changes made then
        // are not marked for saving.
        if (s == null) return;
        TeamSavedData data = s.overworld().getDataStorage()
                .computeIfAbsent(TeamSavedData.FACTORY, "myorderliness_teams");
        if (data != null) data.setDirty();
    }

    /** Replace the in-memory registry with the given teams. */
    public static void hydrate(Collection<Team> loaded) {
        // Both maps are rebuilt from scratch while pending applications are left alone, and
        // markDirty is not called.
        TEAMS_BY_LEADER.clear();
        TEAM_OF_MEMBER.clear();
        for (Team t : loaded) {
            TEAMS_BY_LEADER.put(t.getLeaderUuid(), t);
            // If two loaded teams list the same member, the later team wins in TEAM_OF_MEMBER
            // while the member stays listed in both Team objects.
            for (UUID m : t.getMembers()) TEAM_OF_MEMBER.put(m, t.getLeaderUuid());
        }
    }

    private TeamManager() {}

    // ---------- Query API ----------

    public static Team getTeamOf(UUID player) {
        // Resolves in two hops, member to leader to Team; a player in no team, or a leader key
        // without a Team, yields null.
        UUID leader = TEAM_OF_MEMBER.get(player);
        return leader == null ? null : TEAMS_BY_LEADER.get(leader);
    }

    public static Team getTeamByLeader(UUID leader) {
        return TEAMS_BY_LEADER.get(leader);
    }

    public static Collection<Team> allTeams() {
        // This is the live values view of the LinkedHashMap: it iterates in insertion order and
        // reflects later creates and disbands, and iterating it while a team is added or removed
        // throws ConcurrentModificationException.
        return TEAMS_BY_LEADER.values();
    }

    /** Drop applications older than the TTL. */
    public static void expireApplications() {
        long now = System.currentTimeMillis();
        // The comparison is strictly greater than the TTL, so an application made at time T is
        // still valid at T+120000 ms and is dropped from T+120001 ms. Nothing here runs this on a
        // timer.
        APPLICATIONS.values().removeIf(a -> now - a.createdAt > APPLICATION_TTL_MS);
    }

    // ---------- Mutations: create / join / leave / disband ----------

    /**
     * Create a new team for {@code player} with the requested name.
     *
     * @return null on success, otherwise a human-readable error message.
     */
    public static String createTeam(ServerPlayer player, String rawName) {
        UUID uuid = player.getUUID();
        // The creator is mapped to itself in TEAM_OF_MEMBER below, so this one check covers both
        // leaders and ordinary members.
        if (TEAM_OF_MEMBER.containsKey(uuid)) {
            return "你已经在队伍中了，无法再创建队伍";
        }
        String name = sanitizeName(player, rawName);
        // The team is keyed by the creator's UUID, and the self-mapping on the next line lets
        // getTeamOf find it for the leader too.
        TEAMS_BY_LEADER.put(uuid, new Team(uuid, name, player.getGameProfile().getName()));
        TEAM_OF_MEMBER.put(uuid, uuid);
        markDirty();
        player.sendSystemMessage(Component.literal(
                "§a队伍 [§e" + name + "§a] 创建成功！你是队长。"));
        return null;
    }

    /**
     * Join {@code player} into the team led by {@code chosenLeader} during the
     * first team selection. Also cancels any pending applications by this player.
     *
     * @return null on success, otherwise an error message.
     */
    public static String joinInitialTeam(ServerPlayer player, UUID chosenLeader) {
        // Only valid while TeamOnboarding still reports the player as pending; unlike apply, no
        // leader approval is needed.
        if (!TeamOnboarding.pending(player)) return "首次选队已经完成";
        if (TEAM_OF_MEMBER.containsKey(player.getUUID())) return "你已经在队伍中了";
        Team team = TEAMS_BY_LEADER.get(chosenLeader);
        if (team == null) return "该队伍已不存在，请重新选择";
        team.addMember(player.getUUID(), player.getGameProfile().getName());
        TEAM_OF_MEMBER.put(player.getUUID(), chosenLeader);
        // Applications the player had sent to other teams are now moot, so they are discarded
        // without telling those leaders.
        APPLICATIONS.values().removeIf(a -> a.applicant.equals(player.getUUID()));
        markDirty();
        return null;
    }

    private static String sanitizeName(ServerPlayer player, String raw) {
        // Each § would start a chat formatting code, so it becomes a space before trimming; for
        // example "§aRed " becomes " aRed " and then "aRed".
        String name = raw == null ? "" : raw.replace('§', ' ').trim();
        if (name.isEmpty()) {
            // Null or blank input falls back to the player's name plus a fixed suffix, so a player
            // named Steve gets an 8-character default.
            name = player.getGameProfile().getName() + "的队伍";
        }
        if (name.length() > MAX_NAME_LEN) {
            // Truncation counts UTF-16 chars and also applies to the default name, so a
            // 16-character player name loses the suffix entirely.
            name = name.substring(0, MAX_NAME_LEN);
        }
        return name;
    }

    // ---------- Applications ----------

    /**
     * Submit a join application. On success, prints a confirmation to the
     * applicant and a clickable approve/deny card to the leader (if online).
     */
    public static String apply(ServerPlayer applicant, UUID leaderUuid) {
        // Expiring first means that a timed-out earlier application to the same team no longer
        // trips the duplicate check below.
        expireApplications();
        UUID uuid = applicant.getUUID();
        if (leaderUuid.equals(uuid)) return "你不能申请加入自己的队伍";
        if (TEAM_OF_MEMBER.containsKey(uuid)) return "你已经在队伍中了，请先退出再申请";
        Team team = TEAMS_BY_LEADER.get(leaderUuid);
        if (team == null) return "该队伍已解散或不存在";
        // Duplicates are judged per applicant and leader pair, so a player may have applications
        // pending with several teams at once.
        for (Application a : APPLICATIONS.values()) {
            if (a.applicant.equals(uuid) && a.leader.equals(leaderUuid)) {
                return "你已向该队伍发送过申请，请等待队长处理";
            }
        }
        Application app = new Application(nextAppId++, uuid,
                applicant.getGameProfile().getName(), leaderUuid, System.currentTimeMillis());
        APPLICATIONS.put(app.id, app);
        applicant.sendSystemMessage(Component.literal(
                "§a已向队伍 [§e" + team.getName() + "§a] 发送申请，等待队长处理（120 秒内有效）"));
        // When the leader is offline, the application stays queued until it expires and can still
        // be listed through applicationsFor.
        ServerPlayer leader = applicant.server.getPlayerList().getPlayer(leaderUuid);
        if (leader != null) {
            leader.sendSystemMessage(buildApplicationCard(app, team));
        } else {
            applicant.sendSystemMessage(Component.literal(
                    "§7队长当前不在线，申请将在有效期内等待处理"));
        }
        return null;
    }

    public static String approve(ServerPlayer approver, long appId) {
        expireApplications();
        Application app = APPLICATIONS.get(appId);
        if (app == null) return "该申请不存在或已过期";
        // Only the team's leader may handle the application; being a sergeant is not enough.
        if (!app.leader.equals(approver.getUUID())) return "只有该队伍的队长才能处理此申请";
        Team team = TEAMS_BY_LEADER.get(app.leader);
        if (team == null) {
            APPLICATIONS.remove(appId);
            return "你的队伍已解散，申请自动作废";
        }
        // The applicant joined another team in the meantime; this branch returns null because both
        // players have already been told, so the caller shows no error.
        if (TEAM_OF_MEMBER.containsKey(app.applicant)) {
            APPLICATIONS.remove(appId);
            approver.sendSystemMessage(Component.literal(
                    "§c玩家 §e" + app.applicantName + "§c 已经有了队伍，申请作废"));
            notifyIfOnline(approver.server, app.applicant,
                    "§7你申请加入 [§e" + team.getName() + "§7] 的申请已作废（你已在其他队伍）");
            return null;
        }
        team.addMember(app.applicant, app.applicantName);
        TEAM_OF_MEMBER.put(app.applicant, app.leader);
        APPLICATIONS.remove(appId);
        markDirty();
        approver.sendSystemMessage(Component.literal(
                "§a已将 §e" + app.applicantName + "§a 加入队伍 [§e" + team.getName() + "§a]"));
        notifyIfOnline(approver.server, app.applicant,
                "§a你的申请已通过！已加入队伍 [§e" + team.getName() + "§a]");
        return null;
    }

    public static String deny(ServerPlayer approver, long appId) {
        expireApplications();
        Application app = APPLICATIONS.get(appId);
        if (app == null) return "该申请不存在或已过期";
        if (!app.leader.equals(approver.getUUID())) return "只有该队伍的队长才能处理此申请";
        // The application is removed before notifying, and teamNameOf supplies a placeholder if
        // the team no longer exists.
        APPLICATIONS.remove(appId);
        notifyIfOnline(approver.server, app.applicant,
                "§7你申请加入队伍 [§e" + teamNameOf(app.leader) + "§7] 的申请被§c拒绝§7");
        return null;
    }

    /** List pending applications targeting {@code leaderUuid}, in FIFO order. */
    public static List<Application> applicationsFor(UUID leaderUuid) {
        expireApplications();
        // A fresh list is returned, so callers can iterate it while approve or deny remove entries
        // from APPLICATIONS.
        List<Application> out = new ArrayList<>();
        for (Application a : APPLICATIONS.values()) {
            if (a.leader.equals(leaderUuid)) out.add(a);
        }
        return out;
    }

    private static String teamNameOf(UUID leader) {
        Team t = TEAMS_BY_LEADER.get(leader);
        return t != null ? t.getName() : "未知队伍";
    }

    // ---------- Leave / Disband / Kick / Promote ----------

    /** Member or leader leaves their current team. Leader leaving auto-disbands. */
    public static String leave(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Team team = getTeamOf(uuid);
        if (team == null) return "你不在任何队伍中";
        // No leadership handover happens here; a leader leaving always disbands the whole team.
        if (team.isLeader(uuid)) {
            // disband tells the other members, and the leader gets its own message below; the Team
            // object still has its name after leaving the maps.
            disband(player.server, team, "§e队长退出了队伍，队伍已解散");
            player.sendSystemMessage(Component.literal(
                    "§a你已退出并解散队伍 [§e" + team.getName() + "§a]"));
        } else {
            team.removeMember(uuid);
            TEAM_OF_MEMBER.remove(uuid);
            markDirty();
            player.sendSystemMessage(Component.literal(
                    "§a你已退出队伍 [§e" + team.getName() + "§a]"));
            notifyIfOnline(player.server, team.getLeaderUuid(),
                    "§7成员 §e" + player.getGameProfile().getName()
                            + "§7 退出了队伍 [§e" + team.getName() + "§7]");
        }
        return null;
    }

    /** Remove the team and clear every member's mapping, then notify the non-leader members. */
    public static void disband(MinecraftServer server, Team team, String reasonToMembers) {
        // Members are copied first, so the loops below work from a snapshot that does not depend
        // on the Team's own collection.
        List<UUID> members = new ArrayList<>(team.getMembers());
        TEAMS_BY_LEADER.remove(team.getLeaderUuid());
        for (UUID m : members) TEAM_OF_MEMBER.remove(m);
        // Pending applications to this team are dropped, so their clickable cards now hit the "not
        // found or expired" error in approve and deny.
        APPLICATIONS.values().removeIf(a -> a.leader.equals(team.getLeaderUuid()));
        // Clean out stale hostility references on other teams.
        for (Team t : TEAMS_BY_LEADER.values()) t.removeHostile(team.getLeaderUuid());
        markDirty();
        for (UUID m : members) {
            // The leader is skipped here because callers such as leave send it a separate message.
            if (m.equals(team.getLeaderUuid())) continue;
            notifyIfOnline(server, m, reasonToMembers);
        }
    }

    public static String kick(ServerPlayer leader, UUID target) {
        Team team = getTeamOf(leader.getUUID());
        if (team == null) return "你不在任何队伍中";
        // Leaders may kick anyone except themselves, while sergeants may kick only ordinary
        // members.
        boolean leaderOp = team.isLeader(leader.getUUID());
        if (!leaderOp && !team.isSergeant(leader.getUUID())) {
            return "只有队长或班长才能踢人";
        }
        // The self and leader checks come before the membership check, so those cases get the more
        // specific message.
        if (target.equals(leader.getUUID())) return "不能踢自己";
        if (team.isLeader(target)) return "不能对队长进行操作";
        if (!leaderOp && team.isSergeant(target)) return "班长只能踢普通队员";
        if (!team.isMember(target)) return "该玩家不在你的队伍中";
        String targetName = team.memberName(target);
        team.removeMember(target);
        TEAM_OF_MEMBER.remove(target);
        markDirty();
        leader.sendSystemMessage(Component.literal(
                "§a已将 §e" + targetName + "§a 踢出队伍 [§e" + team.getName() + "§a]"));
        notifyIfOnline(leader.server, target,
                "§c你被队长踢出了队伍 [§e" + team.getName() + "§c]");
        return null;
    }

    public static String promote(ServerPlayer leader, UUID target) {
        Team team = getTeamOf(leader.getUUID());
        if (team == null) return "你不在任何队伍中";
        // Promotion is leader-only, and after that the target must be someone else, a current
        // member and not already a sergeant.
        if (!team.isLeader(leader.getUUID())) return "只有队长才能晋升班长";
        if (target.equals(leader.getUUID())) return "不能晋升自己";
        if (!team.isMember(target)) return "该玩家不在你的队伍中";
        if (team.isSergeant(target)) return "该玩家已经是班长了";
        team.addSergeant(target);
        markDirty();
        String targetName = team.memberName(target);
        leader.sendSystemMessage(Component.literal(
                "§a已将 §e" + targetName + "§a 晋升为队伍 [§e" + team.getName() + "§a] 的班长"));
        notifyIfOnline(leader.server, target,
                "§6恭喜！你被晋升为队伍 [§e" + team.getName() + "§6] 的班长");
        return null;
    }

    // ---------- Hostility ----------

    public static String setHostile(ServerPlayer leader, UUID targetLeader) {
        Team team = getTeamOf(leader.getUUID());
        if (team == null) return "你不在任何队伍中";
        if (!team.isLeader(leader.getUUID())) return "只有队长才能设置敌对队伍";
        if (targetLeader.equals(team.getLeaderUuid())) return "不能把自己的队伍设为敌对";
        Team target = TEAMS_BY_LEADER.get(targetLeader);
        if (target == null) return "该队伍已解散或不存在";
        // Hostility is one-way: only this team's hostile set gains the target, and the target team
        // is not marked back.
        if (team.isHostileWith(targetLeader)) return "已经与该队伍敌对了";
        team.addHostile(targetLeader);
        markDirty();
        leader.sendSystemMessage(Component.literal(
                "§c已将队伍 [§e" + target.getName() + "§c] 设为敌对目标"));
        // Every online member of the target team, its leader included, is warned.
        for (UUID m : target.getMembers()) {
            notifyIfOnline(leader.server, m,
                    "§c队伍 [§e" + team.getName() + "§c] 已经将你们设置为目标！");
        }
        return null;
    }

    public static String cancelHostile(ServerPlayer leader, UUID targetLeader) {
        Team team = getTeamOf(leader.getUUID());
        if (team == null) return "你不在任何队伍中";
        if (!team.isLeader(leader.getUUID())) return "只有队长才能取消敌对";
        // Only this team's own hostile set is checked, so the target team need not still exist.
        if (!team.isHostileWith(targetLeader)) return "你没有将该队伍设为敌对";
        team.removeHostile(targetLeader);
        markDirty();
        // The target team may have been disbanded, so its name falls back to a placeholder below.
        Team target = TEAMS_BY_LEADER.get(targetLeader);
        leader.sendSystemMessage(Component.literal(
                "§a已取消对队伍 [§e" + (target != null ? target.getName() : "未知队伍") + "§a] 的敌对宣战"));
        return null;
    }

    // ---------- Personal hostility ----------

    public static String setPersonalHostile(ServerPlayer leader, UUID targetPlayer) {
        Team team = getTeamOf(leader.getUUID());
        if (team == null) return "你不在任何队伍中";
        if (!team.isLeader(leader.getUUID())) return "只有队长才能设置打击目标";
        if (targetPlayer.equals(leader.getUUID())) return "不能把自己设为打击目标";
        // Only members of the caller's own team are excluded; the target may belong to another
        // team or to none.
        if (team.isMember(targetPlayer)) return "不能把同队玩家设为打击目标";
        if (team.isPersonalHostile(targetPlayer)) return "已经将该玩家设为打击目标";
        team.addPersonalHostile(targetPlayer);
        markDirty();
        String targetName = resolvePlayerName(leader.server, targetPlayer);
        leader.sendSystemMessage(Component.literal(
                "§c已将玩家 §e" + targetName + "§c 设为打击目标（含其麾下所有士兵）"));
        notifyIfOnline(leader.server, targetPlayer,
                "§c队伍 [§e" + team.getName() + "§c] 已经将你设为打击目标！（你的麾下士兵也将被攻击）");
        return null;
    }

    public static String cancelPersonalHostile(ServerPlayer leader, UUID targetPlayer) {
        Team team = getTeamOf(leader.getUUID());
        if (team == null) return "你不在任何队伍中";
        if (!team.isLeader(leader.getUUID())) return "只有队长才能取消打击目标";
        if (!team.isPersonalHostile(targetPlayer)) return "你没有将该玩家设为打击目标";
        team.removePersonalHostile(targetPlayer);
        markDirty();
        leader.sendSystemMessage(Component.literal(
                "§a已取消对玩家 §e" + resolvePlayerName(leader.server, targetPlayer) + "§a 的打击目标"));
        return null;
    }

    /** Best-effort name lookup: online profile first, then any team mapping. */
    public static String resolvePlayerName(MinecraftServer server, UUID uuid) {
        // Lookup order is the online profile, then the name stored in the player's team, and
        // finally the first 8 characters of the UUID string, its first hex group.
        if (server != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p != null) return p.getGameProfile().getName();
        }
        Team t = getTeamOf(uuid);
        if (t != null) return t.memberName(uuid);
        return uuid.toString().substring(0, 8);
    }

    /** Drop every pending application submitted by the departing player. */
    public static void onPlayerLogout(UUID uuid) {
        // Only applications the player sent are dropped; applications addressed to them as a
        // leader stay until they expire.
        APPLICATIONS.values().removeIf(a -> a.applicant.equals(uuid));
    }

    // ---------- Helpers ----------

    private static void notifyIfOnline(MinecraftServer server, UUID uuid, String msg) {
        // Offline players are skipped silently, and no message is queued for later.
        if (server == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(uuid);
        if (p != null) p.sendSystemMessage(Component.literal(msg));
    }

    /**
     * Each button runs a teamhelper command carrying the application id, and approve and deny
     * re-check both the id and that the clicking player is the application's leader.
     */
    private static MutableComponent buildApplicationCard(Application app, Team team) {
        return Component.literal("§6[队伍申请]§f 玩家 §e" + app.applicantName
                        + "§f 申请加入你的队伍 §e[" + team.getName() + "]")
                .append("\n")
                .append(TeamHelperCommand.clickable("§a[通过]",
                        "/teamhelper approve " + app.id, "点击通过：将该玩家纳入队伍"))
                .append(Component.literal(" "))
                .append(TeamHelperCommand.clickable("§c[拒绝]",
                        "/teamhelper deny " + app.id, "点击拒绝：通知该玩家申请被拒"))
                .append(Component.literal(" §7(120 秒内有效)"));
    }

    /** Pending application record. */
    public static final class Application {
        /**
         * All fields are final and set once; createdAt is wall-clock milliseconds from
         * System.currentTimeMillis, which expireApplications compares against the TTL.
         */
        public final long id;
        public final UUID applicant;
        public final String applicantName;
        public final UUID leader;
        public final long createdAt;

        Application(long id, UUID applicant, String applicantName, UUID leader, long createdAt) {
            this.id = id;
            this.applicant = applicant;
            this.applicantName = applicantName;
            this.leader = leader;
            this.createdAt = createdAt;
        }
    }
}
