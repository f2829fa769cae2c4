/*
 * Builds, on the server, a per-viewer snapshot of everything the team screen shows, and decodes it
 * on the client, where it is handed to TeamUIScreen.accept. build looks up the viewer's team
 * through TeamManager and walks every team to fill the join list and the diplomacy list. It walks
 * the online players for personal targeting, and only when the viewer has a team it also fills
 * members, pending applications and soldiers. Permission flags are computed there, so the client
 * only renders them. STREAM_CODEC writes scalar fields and then a count-prefixed list per row
 * type, and its reader must consume them in exactly the same order.
 */
package com.lorrovia.myorderliness.common.network.team;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.api.team.TeamSoldiers;
import com.lorrovia.myorderliness.common.client.screen.team.TeamUIScreen;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 服务端 → 客户端：把一次完整的 {@code TeamUIScreen} 所需数据序列化后推给 viewer。
 *
 * <ul>
 *   <li>可申请/宣战列表由服务端筛好。
 *   <li>可操作按钮状态：能不能申请、宣战、和平都由服务端直接产出。
 *   <li>服务端用：{@link #build(MinecraftServer, ServerPlayer)} 拼包 + {@link #sendTo} 推包。
 *   <li>客户端只做一件事：把收到的数据交给 {@code TeamUIScreen.accept}。
 * </ul>
 */
public record TeamDataSyncPayload(
        boolean hasTeam,
        boolean isLeader,
        boolean isSergeant,         // 当前 viewer 是否为班长
        String  teamName,           // 我的队伍名（未加入则空）
        String  myRole,             // 我的身份：队长/班长/队员（未加入则空）
        String  memberCount,        // 我所在队伍人数（未加入则为 "0"）
        List<TeamRow>        teams,
        List<TargetRow>      targets,
        List<PlayerRow>      players,
        List<PersonalTargetRow> personalTargets,
        List<MemberRow>      members,
        List<AppRow>         apps,
        List<SoldierRow>     soldiers) implements CustomPacketPayload {

    /**
     * One entry of the join list; leader is the leader UUID as text and serves as the team key,
     * memberCount comes from build as one less than the team's member set size.
     */
    public record TeamRow(
            String  leader, String name, String  leaderName,
            int     memberCount, boolean canApply, boolean isOwn) {}

    /**
     * One entry of the diplomacy list; hostile reflects a declaration by either side, while
     * canHostile and canPeace depend only on the viewer's own side's declaration and leadership.
     */
    public record TargetRow(
            String  leader, String name, String  leaderName,
            boolean hostile, String  stateText,
            boolean canHostile, boolean canPeace) {}

    /**
     * An online player other than the viewer; alreadyTargeted is sent even when canTarget is false
     * so the screen can show existing personal hostility.
     */
    public record PlayerRow(
            String uuid, String name, boolean canTarget, boolean alreadyTargeted) {}

    public record PersonalTargetRow(
            String uuid, String name) {}

    /**
     * tag is a one-character rank symbol, roleName its text, onlineMark a ready-to-append suffix
     * starting with a space.
     */
    public record MemberRow(
            String uuid, String name, String tag, String  roleName,
            String  onlineMark, boolean canKick, boolean canPromote) {}

    /**
     * id is the TeamManager.Application id, sent as a VarLong.
     */
    public record AppRow(long id, String name) {}

    /**
     * 军队面板"我的士兵"一行：type 为士兵类型（小写）、name 为实例显示名、
     * owner 为所属玩家名、ownerRole 为其身份（队长/班长/队员）、leaderName 为所属队伍队长。
     */
    public record SoldierRow(String type, String name, String owner, String ownerRole, String leaderName) {}

    /**
     * 手写流编解码：字符串统一用 {@code STRING_UTF8} 自带的长度前缀，字段顺序两端完全对称。
     */
    public static final CustomPacketPayload.Type<TeamDataSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "team_data_sync"));
    /**
     * Encoder and decoder are positional mirrors with no field tags, so any field added, removed
     * or reordered on one side must change identically on the other or every following read is
     * misaligned.
     */
    public static final StreamCodec<ByteBuf, TeamDataSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.hasTeam);
                buf.writeBoolean(p.isLeader);
                buf.writeBoolean(p.isSergeant);
                writeUtf(buf, p.teamName);
                writeUtf(buf, p.myRole);
                writeUtf(buf, p.memberCount);
                writeTeamRows(buf, p.teams);
                writeTargetRows(buf, p.targets);
                writePlayerRows(buf, p.players);
                writePersonalTargetRows(buf, p.personalTargets);
                writeMemberRows(buf, p.members);
                // Applications and soldiers are encoded inline rather than through helpers, but
                // still as a VarInt count followed by that many rows.
                writeVarInt(buf, p.apps.size());
                for (AppRow a : p.apps) { writeVarLong(buf, a.id); writeUtf(buf, a.name); }
                writeVarInt(buf, p.soldiers.size());
                for (SoldierRow s : p.soldiers) {
                    writeUtf(buf, s.type); writeUtf(buf, s.name); writeUtf(buf, s.owner);
                    writeUtf(buf, s.ownerRole); writeUtf(buf, s.leaderName);
                }
            },
            buf -> {
                // Reads follow the writer's order exactly: three booleans, three strings, five
                // helper-encoded lists, then apps and soldiers.
                boolean hasTeam = buf.readBoolean();
                boolean isLeader = buf.readBoolean();
                boolean isSergeant = buf.readBoolean();
                String teamName = readUtf(buf);
                String myRole = readUtf(buf);
                String memberCount = readUtf(buf);
                List<TeamRow> teams = readTeamRows(buf);
                List<TargetRow> targets = readTargetRows(buf);
                List<PlayerRow> players = readPlayerRows(buf);
                List<PersonalTargetRow> personalTargets = readPersonalTargetRows(buf);
                List<MemberRow> members = readMemberRows(buf);
                // The decoded count presizes the list and bounds the loop.
                int appCount = readVarInt(buf);
                List<AppRow> apps = new ArrayList<>(appCount);
                for (int i = 0; i < appCount; i++) apps.add(new AppRow(readVarLong(buf), readUtf(buf)));
                int soldierCount = readVarInt(buf);
                List<SoldierRow> soldiers = new ArrayList<>(soldierCount);
                // Java evaluates constructor arguments left to right, so the five readUtf calls
                // bind to type, name, owner, ownerRole and leaderName in the order the writer
                // emitted them.
                for (int i = 0; i < soldierCount; i++) soldiers.add(new SoldierRow(readUtf(buf), readUtf(buf),
                        readUtf(buf), readUtf(buf), readUtf(buf)));
                return new TeamDataSyncPayload(hasTeam, isLeader, isSergeant, teamName, myRole, memberCount,
                        teams, targets, players, personalTargets, members, apps, soldiers);
            });

    /**
     * Thin wrappers over ByteBufCodecs; STRING_UTF8 prefixes each string with its VarInt byte
     * length, so strings need no separator.
     */
    private static void writeUtf(ByteBuf buf, String s) { ByteBufCodecs.STRING_UTF8.encode(buf, s); }
    private static String readUtf(ByteBuf buf) { return ByteBufCodecs.STRING_UTF8.decode(buf); }
    private static void writeVarInt(ByteBuf buf, int v) { ByteBufCodecs.VAR_INT.encode(buf, v); }
    private static int readVarInt(ByteBuf buf) { return ByteBufCodecs.VAR_INT.decode(buf); }
    private static void writeVarLong(ByteBuf buf, long v) { ByteBufCodecs.VAR_LONG.encode(buf, v); }
    private static long readVarLong(ByteBuf buf) { return ByteBufCodecs.VAR_LONG.decode(buf); }

    /**
     * Wire layout per row: leader, name, leaderName as strings, memberCount as VarInt, then
     * canApply and isOwn as booleans, all after a VarInt row count.
     */
    private static void writeTeamRows(ByteBuf buf, List<TeamRow> rows) {
        writeVarInt(buf, rows.size());
        for (TeamRow r : rows) { writeUtf(buf, r.leader); writeUtf(buf, r.name); writeUtf(buf, r.leaderName);
            writeVarInt(buf, r.memberCount); buf.writeBoolean(r.canApply); buf.writeBoolean(r.isOwn); }
    }
    private static List<TeamRow> readTeamRows(ByteBuf buf) {
        int n = readVarInt(buf); List<TeamRow> out = new ArrayList<>(n);
        // Left-to-right argument evaluation keeps these reads in the same order as the writer
        // above.
        for (int i = 0; i < n; i++) out.add(new TeamRow(readUtf(buf), readUtf(buf), readUtf(buf),
                readVarInt(buf), buf.readBoolean(), buf.readBoolean()));
        return out;
    }

    /**
     * Per row: three strings, hostile, stateText, then the two permission booleans.
     */
    private static void writeTargetRows(ByteBuf buf, List<TargetRow> rows) {
        writeVarInt(buf, rows.size());
        for (TargetRow r : rows) { writeUtf(buf, r.leader); writeUtf(buf, r.name); writeUtf(buf, r.leaderName);
            buf.writeBoolean(r.hostile); writeUtf(buf, r.stateText); buf.writeBoolean(r.canHostile); buf.writeBoolean(r.canPeace); }
    }
    private static List<TargetRow> readTargetRows(ByteBuf buf) {
        int n = readVarInt(buf); List<TargetRow> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new TargetRow(readUtf(buf), readUtf(buf), readUtf(buf),
                buf.readBoolean(), readUtf(buf), buf.readBoolean(), buf.readBoolean()));
        return out;
    }

    /**
     * Per row: uuid and name as strings, then canTarget and alreadyTargeted.
     */
    private static void writePlayerRows(ByteBuf buf, List<PlayerRow> rows) {
        writeVarInt(buf, rows.size());
        for (PlayerRow r : rows) { writeUtf(buf, r.uuid); writeUtf(buf, r.name);
            buf.writeBoolean(r.canTarget); buf.writeBoolean(r.alreadyTargeted); }
    }
    private static List<PlayerRow> readPlayerRows(ByteBuf buf) {
        int n = readVarInt(buf); List<PlayerRow> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new PlayerRow(readUtf(buf), readUtf(buf), buf.readBoolean(), buf.readBoolean()));
        return out;
    }

    /**
     * Per row: just uuid and name.
     */
    private static void writePersonalTargetRows(ByteBuf buf, List<PersonalTargetRow> rows) {
        writeVarInt(buf, rows.size());
        for (PersonalTargetRow r : rows) { writeUtf(buf, r.uuid); writeUtf(buf, r.name); }
    }
    private static List<PersonalTargetRow> readPersonalTargetRows(ByteBuf buf) {
        int n = readVarInt(buf); List<PersonalTargetRow> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new PersonalTargetRow(readUtf(buf), readUtf(buf)));
        return out;
    }

    /**
     * Per row: five strings, then canKick and canPromote.
     */
    private static void writeMemberRows(ByteBuf buf, List<MemberRow> rows) {
        writeVarInt(buf, rows.size());
        for (MemberRow r : rows) { writeUtf(buf, r.uuid); writeUtf(buf, r.name); writeUtf(buf, r.tag); writeUtf(buf, r.roleName);
            writeUtf(buf, r.onlineMark); buf.writeBoolean(r.canKick); buf.writeBoolean(r.canPromote); }
    }
    private static List<MemberRow> readMemberRows(ByteBuf buf) {
        int n = readVarInt(buf); List<MemberRow> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new MemberRow(readUtf(buf), readUtf(buf), readUtf(buf), readUtf(buf),
                readUtf(buf), buf.readBoolean(), buf.readBoolean()));
        return out;
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends TeamDataSyncPayload> type() { return TYPE; }

    // ── 服务端：拼包 + 推包 ──

    /** 向单个玩家推送当前数据（由 {@link #build} 生成）。 */
    public static void sendTo(ServerPlayer player) {
        // The snapshot is built fresh for this player at send time; player.server provides the
        // player list and name lookups that build needs.
        PacketDistributor.sendToPlayer(player, build(player.server, player));
    }

    /**
     * 为指定 viewer 拼装一次完整的 UI 数据快照（在服务端算好按钮状态）。
     */
    public static TeamDataSyncPayload build(MinecraftServer server, ServerPlayer viewer) {
        // team is null when the viewer belongs to no team; every later team dereference is guarded
        // by hasTeam.
        Team team = TeamManager.getTeamOf(viewer.getUUID());
        boolean hasTeam = team != null;
        boolean isLeader = hasTeam && team.isLeader(viewer.getUUID());
        boolean isSergeant = hasTeam && team.isSergeant(viewer.getUUID());

        List<TeamRow> teams = new ArrayList<>();
        List<TargetRow> targets = new ArrayList<>();
        // Every team, including the viewer's own, goes into the join list, while the viewer's own
        // team is kept out of the diplomacy list by the continue below.
        for (Team t : TeamManager.allTeams()) {
            // Teams are identified by leader UUID, so the viewer's own team is the one whose
            // leader matches.
            boolean isOwn = hasTeam && t.getLeaderUuid().equals(team.getLeaderUuid());
            String leader = t.getLeaderUuid().toString();
            String leaderName = t.memberName(t.getLeaderUuid());
            // Unlike the header count at 256, which uses the full set size, this subtracts one; a
            // member set of 3 shows 2 here and "3" in the header.
            int memberCount = t.getMembers().size() - 1;
            String name = t.getName();
            // isOwn already implies hasTeam, so in practice canApply is true exactly when the
            // viewer has no team.
            boolean canApply = !hasTeam && !isOwn;
            teams.add(new TeamRow(leader, name, leaderName, memberCount, canApply, isOwn));
            if (isOwn) continue;
            // Hostility is tracked per direction: mineDeclared means the viewer's team lists t,
            // theyDeclared means t lists the viewer's team; both are false without a team.
            boolean mineDeclared = hasTeam && team.isHostileWith(t.getLeaderUuid());
            boolean theyDeclared = hasTeam && t.isHostileWith(team.getLeaderUuid());
            boolean hostile = mineDeclared || theyDeclared;
            // Both declared gives the mutual-hostility text, only theirs gives the "they set you
            // hostile" text, only ours gives the "you declared war" text, and neither gives an
            // empty string.
            String stateText = mineDeclared && theyDeclared ? "互相敌对"
                    : theyDeclared ? "该队将你设为敌对"
                    : mineDeclared ? "你已宣战" : "";
            String targetName = t.getName();
            // Only a leader gets either button, and peace is offered only to undo our own
            // declaration; if only the other team declared, hostile is true, canHostile is true
            // and canPeace is false.
            boolean canHostile = isLeader && !mineDeclared;
            boolean canPeace = isLeader && mineDeclared;
            targets.add(new TargetRow(leader, targetName, leaderName, hostile, stateText, canHostile, canPeace));
        }

        List<PlayerRow> players = new ArrayList<>();
        // Only online players are listed, and the viewer is skipped.
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op.getUUID().equals(viewer.getUUID())) continue;
            boolean sameTeam = hasTeam && team.isMember(op.getUUID());
            boolean already = hasTeam && team.isPersonalHostile(op.getUUID());
            String s = op.getUUID().toString();
            String name = op.getGameProfile().getName();
            // Targeting needs leadership and excludes teammates and players already on the team's
            // personal hostile list.
            boolean canTarget = isLeader && !sameTeam && !already;
            players.add(new PlayerRow(s, name, canTarget, already));
        }

        List<PersonalTargetRow> personalTargets = new ArrayList<>();
        if (hasTeam) {
            // Names here come from TeamManager.resolvePlayerName rather than online game profiles.
            for (UUID h : team.getPersonalHostiles()) {
                personalTargets.add(new PersonalTargetRow(h.toString(), TeamManager.resolvePlayerName(server, h)));
            }
        }

        List<MemberRow> members = new ArrayList<>();
        List<AppRow> apps = new ArrayList<>();
        List<SoldierRow> soldiers = new ArrayList<>();
        // Without a team the count stays "0" and members, apps and soldiers are sent empty.
        String memberCount = "0";
        if (hasTeam) {
            memberCount = String.valueOf(team.getMembers().size());
            // Leaders and sergeants may manage members, but the leader is never kickable and a
            // sergeant cannot kick another sergeant.
            boolean canManage = isLeader || isSergeant;
            for (UUID m : team.getMembers()) {
                // Online status is a lookup by UUID in the current player list.
                boolean online = server.getPlayerList().getPlayer(m) != null;
                boolean targetIsSergeant = team.isSergeant(m);
                // Example: a sergeant viewing another sergeant has canManage true, isLeader false
                // and targetIsSergeant true, so canKick is false; the leader viewing the same row
                // gets true.
                boolean canKick = canManage && !m.equals(viewer.getUUID()) && !team.isLeader(m)
                        && (isLeader || !targetIsSergeant);
                // Only the leader may promote, and only a plain member other than themselves.
                boolean canPromote = isLeader && !m.equals(viewer.getUUID()) && !targetIsSergeant
                        && !team.isLeader(m);
                // Rank precedence is leader, then sergeant, then member, both for the symbol (★,
                // ◆, ○) and the role name.
                members.add(new MemberRow(m.toString(), team.memberName(m),
                        team.isLeader(m) ? "★" : (targetIsSergeant ? "◆" : "○"),
                        team.isLeader(m) ? "队长" : (targetIsSergeant ? "班长" : "队员"),
                        online ? " (在线)" : " (离线)", canKick, canPromote));
            }
            // Applications are keyed by the team leader's UUID, the same key the team rows use.
            for (TeamManager.Application a : TeamManager.applicationsFor(team.getLeaderUuid())) {
                apps.add(new AppRow(a.id, a.applicantName));
            }
            // Each soldier's owner is its commander UUID, and its role uses the same leader,
            // sergeant, member precedence as the member rows.
            for (AbstractSoldier s : TeamSoldiers.collect(server, team)) {
                UUID owner = s.getCommanderUuid();
                String ownerRole = team.isLeader(owner) ? "队长"
                        : (team.isSergeant(owner) ? "班长" : "队员");
                // type is the lowercased enum name; leaderName is the same team leader's name on
                // every row.
                soldiers.add(new SoldierRow(s.getSoldierType().name().toLowerCase(), s.getName().getString(),
                        team.memberName(owner), ownerRole, team.memberName(team.getLeaderUuid())));
            }
        }

        // myRole follows the same precedence, and both it and teamName are empty strings when the
        // viewer has no team.
        String myRole = hasTeam ? (isLeader ? "队长" : (isSergeant ? "班长" : "队员")) : "";
        return new TeamDataSyncPayload(hasTeam, isLeader, isSergeant,
                hasTeam ? team.getName() : "", myRole, memberCount,
                teams, targets, players, personalTargets, members, apps, soldiers);
    }

    /** 客户端收包：交给 {@code TeamUIScreen}。 */
    public static void handleClient(TeamDataSyncPayload payload) {
        // Runs on the client; the screen takes the whole snapshot in one call.
        TeamUIScreen.accept(payload);
    }
}
