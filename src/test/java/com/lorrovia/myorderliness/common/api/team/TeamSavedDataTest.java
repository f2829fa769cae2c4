package com.lorrovia.myorderliness.common.api.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** T4: teams are written to the world folder on stop and read back when a new server starts on it. */
class TeamSavedDataTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;

    @BeforeAll
    static void boot() {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
    }

    private static void run(ServerPlayer p, String command) {
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
    }

    private static void restart() {
        server.stop();
        server = new MinecraftServer(dir.resolve("world"));
        server.start();
    }

    @Test
    void teamsSurviveRestart() {
        ServerPlayer ann = TestHost.join(server, "Ann"), ben = TestHost.join(server, "Ben"), cid = TestHost.join(server, "Cid");
        run(ann, "/teamhelper create Iron Wolves");
        run(ben, "/teamhelper apply " + ann.getUUID());
        run(ann, "/teamhelper approve " + TeamManager.applicationsFor(ann.getUUID()).getFirst().id);
        run(ann, "/teamhelper promote " + ben.getUUID() + " confirm");
        run(cid, "/teamhelper create");
        run(ann, "/teamhelper hostile " + cid.getUUID() + " confirm");
        UUID stranger = UUID.randomUUID();
        TeamManager.setPersonalHostile(ann, stranger);
        int teams = TeamManager.allTeams().size();

        restart();
        // Loaded with the world, before any change.
        Team wolves = TeamManager.getTeamOf(ben.getUUID());
        assertEquals("Iron Wolves", wolves.getName());
        assertEquals(List.of(ann.getUUID(), ben.getUUID()), List.copyOf(wolves.getMembers()));
        assertEquals("Ben", wolves.memberName(ben.getUUID()));
        assertTrue(wolves.isLeader(ann.getUUID()) && wolves.isSergeant(ben.getUUID()));
        assertEquals(Set.of(cid.getUUID()), wolves.getHostiles());
        assertEquals(Set.of(stranger), wolves.getPersonalHostiles());
        assertEquals("Cid的队伍", TeamManager.getTeamOf(cid.getUUID()).getName());
        assertEquals(teams, TeamManager.allTeams().size());

        // The first change after the restart joins the loaded teams and is saved with them.
        run(TestHost.join(server, "Dan"), "/teamhelper create Fourth");
        assertEquals(teams + 1, TeamManager.allTeams().size());
        assertEquals("Iron Wolves", TeamManager.getTeamOf(ann.getUUID()).getName());
        restart();
        assertEquals(teams + 1, TeamManager.allTeams().size());
        assertTrue(TeamManager.allTeams().stream().anyMatch(t -> t.getName().equals("Fourth")));
    }

    @Test
    void loadDropsWhatDoesNotHold() throws Exception {
        UUID lea = UUID.randomUUID(), max = UUID.randomUUID(), outsider = UUID.randomUUID(), rival = UUID.randomUUID(),
                gone = UUID.randomUUID(), target = UUID.randomUUID();
        ListTag teams = new ListTag();
        teams.add(team(lea, "Lea", List.of(max), List.of(max, outsider), List.of(rival.toString(), lea.toString(), gone.toString(), "not-a-uuid"),
                List.of(lea.toString(), target.toString(), "bad")));
        teams.add(team(rival, "Rex", List.of(), List.of(), List.of(lea.toString()), List.of()));
        CompoundTag noMembers = team(gone, "Gus", List.of(), List.of(), List.of(), List.of());
        noMembers.remove("Members");
        teams.add(noMembers);
        CompoundTag noLeader = team(UUID.randomUUID(), "Nia", List.of(), List.of(), List.of(), List.of());
        noLeader.remove("Leader");
        teams.add(noLeader);
        CompoundTag data = new CompoundTag();
        data.put("Teams", teams);
        CompoundTag root = new CompoundTag();
        root.put("data", data);

        server.stop();
        java.nio.file.Files.createDirectories(dir.resolve("world/data"));
        NbtIo.write(root, dir.resolve("world/data/myorderliness_teams.dat"));
        server = new MinecraftServer(dir.resolve("world"));
        server.start();

        assertEquals(2, TeamManager.allTeams().size());
        Team t = TeamManager.getTeamOf(max);
        assertEquals(lea, t.getLeaderUuid());
        assertEquals("Max", t.memberName(max));
        assertEquals(Set.of(max), t.getSergeants());
        assertEquals(Set.of(rival), t.getHostiles());
        assertEquals(Set.of(target), t.getPersonalHostiles());
        assertTrue(TeamManager.getTeamByLeader(rival).isHostileWith(lea));
        assertNull(TeamManager.getTeamByLeader(gone));
    }

    private static CompoundTag team(UUID leader, String leaderName, List<UUID> members, List<UUID> sergeants, List<String> hostiles,
                                    List<String> personal) {
        CompoundTag t = new CompoundTag();
        t.putUUID("Leader", leader);
        t.putString("Name", leaderName + "'s");
        ListTag m = new ListTag();
        for (UUID u : java.util.stream.Stream.concat(java.util.stream.Stream.of(leader), members.stream()).toList()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("Uuid", u);
            e.putString("Name", u.equals(leader) ? leaderName : "Max");
            m.add(e);
        }
        t.put("Members", m);
        t.put("Sergeants", strings(sergeants.stream().map(UUID::toString).toList()));
        t.put("Hostiles", strings(hostiles));
        t.put("HostilePlayers", strings(personal));
        return t;
    }

    private static ListTag strings(List<String> values) {
        ListTag l = new ListTag();
        values.forEach(v -> l.add(StringTag.valueOf(v)));
        return l;
    }
}
