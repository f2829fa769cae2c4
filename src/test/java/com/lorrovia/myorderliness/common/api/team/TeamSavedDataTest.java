/*
 * Checks that teams are saved in the world folder and loaded again when a new server starts on
 * that folder. The first test builds teams with player commands, restarts, and compares every
 * saved field. It then makes one more change and restarts again. The second test writes its own
 * team file with some bad entries, boots on it, and checks which entries are kept. Both tests
 * replace the static server, so each later step talks to the server that did the last load.
 */
package com.lorrovia.myorderliness.common.api.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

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

/** Teams are written to the world folder on stop and read back when a new server starts on it. */
class TeamSavedDataTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;

    @BeforeAll
    static void boot() {
        // A dedicated-server host whose world lives in the temporary folder.
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
    }

    private static void run(ServerPlayer p, String command) {
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
    }

    /**
     * Stops the running server first, so its teams are written out before a new server reads the
     * same world folder.
     */
    private static void restart() {
        server.stop();
        server = new MinecraftServer(dir.resolve("world"));
        server.start();
    }

    @Test
    void teamsSurviveRestart() {
        ServerPlayer ann = TestHost.join(server, "Ann"), ben = TestHost.join(server, "Ben"), cid = TestHost.join(server, "Cid");
        // Ann founds Iron Wolves, Ben applies, and Ann approves the first application waiting for
        // her. She then promotes Ben and declares Cid's unnamed team hostile.
        run(ann, "/teamhelper create Iron Wolves");
        run(ben, "/teamhelper apply " + ann.getUUID());
        run(ann, "/teamhelper approve " + TeamManager.applicationsFor(ann.getUUID()).getFirst().id);
        run(ann, "/teamhelper promote " + ben.getUUID() + " confirm");
        run(cid, "/teamhelper create");
        run(ann, "/teamhelper hostile " + cid.getUUID() + " confirm");
        UUID stranger = UUID.randomUUID();
        // A personal hostile can be any UUID, including one that no player has.
        TeamManager.setPersonalHostile(ann, stranger);
        // The team count before the restart. After loading, no team may be lost or duplicated.
        int teams = TeamManager.allTeams().size();

        restart();
        // Loaded with the world, before any change.
        Team wolves = TeamManager.getTeamOf(ben.getUUID());
        assertEquals("Iron Wolves", wolves.getName());
        // Member order survives the load: the leader first, then Ben.
        assertEquals(List.of(ann.getUUID(), ben.getUUID()), List.copyOf(wolves.getMembers()));
        assertEquals("Ben", wolves.memberName(ben.getUUID()));
        assertTrue(wolves.isLeader(ann.getUUID()) && wolves.isSergeant(ben.getUUID()));
        assertEquals(Set.of(cid.getUUID()), wolves.getHostiles());
        assertEquals(Set.of(stranger), wolves.getPersonalHostiles());
        // A team created without a name gets a default name built from its creator's name.
        assertEquals("Cid的队伍", TeamManager.getTeamOf(cid.getUUID()).getName());
        assertEquals(teams, TeamManager.allTeams().size());

        // The first change after the restart joins the loaded teams and is saved with them.
        run(TestHost.join(server, "Dan"), "/teamhelper create Fourth");
        assertEquals(teams + 1, TeamManager.allTeams().size());
        assertEquals("Iron Wolves", TeamManager.getTeamOf(ann.getUUID()).getName());
        restart();
        // The second restart reads back the new team together with the old ones.
        assertEquals(teams + 1, TeamManager.allTeams().size());
        assertTrue(TeamManager.allTeams().stream().anyMatch(t -> t.getName().equals("Fourth")));
    }

    @Test
    void loadKeepsOnlyWhatHolds() throws Exception {
        // lea leads the good team with max as a member, and rex leads the rival. gone's team ends
        // up with no members, and the fourth team loses its Leader key.
        UUID lea = UUID.randomUUID(), max = UUID.randomUUID(), rex = UUID.randomUUID(), gone = UUID.randomUUID(), target = UUID.randomUUID();
        CompoundTag good = team(lea, max), rival = team(rex), noMembers = team(gone), noLeader = team(UUID.randomUUID());
        // max is kept as a sergeant. The random UUID belongs to no member and is dropped.
        good.put("Sergeants", strings(max, UUID.randomUUID()));
        // Only rex survives. lea leads this very team, gone's team is not loaded, and not-a-uuid
        // cannot be parsed.
        good.put("Hostiles", strings(rex, lea, gone, "not-a-uuid"));
        // Only target is kept. lea is a member of this team, and "bad" is not a UUID.
        good.put("HostilePlayers", strings(lea, target, "bad"));
        rival.put("Hostiles", strings(lea));
        noMembers.put("Members", new ListTag());
        noLeader.remove("Leader");
        ListTag teams = new ListTag();
        teams.addAll(List.of(good, rival, noMembers, noLeader));
        // The file's root holds a "data" compound, and the team list is under "Teams" inside it.
        CompoundTag data = new CompoundTag(), root = new CompoundTag();
        data.put("Teams", teams);
        root.put("data", data);

        // The file is written after the old server stops and before the new one starts, so the
        // load reads exactly this data.
        server.stop();
        Files.createDirectories(dir.resolve("world/data"));
        NbtIo.write(root, dir.resolve("world/data/myorderliness_teams.dat"));
        server = new MinecraftServer(dir.resolve("world"));
        server.start();

        // Only good and rival load. The team with an empty member list and the team without a
        // leader are dropped.
        assertEquals(2, TeamManager.allTeams().size());
        Team t = TeamManager.getTeamOf(max);
        assertEquals(lea, t.getLeaderUuid());
        // The stored member name comes back as written: "N" followed by the UUID, from the team
        // helper.
        assertEquals("N" + max, t.memberName(max));
        assertEquals(Set.of(max), t.getSergeants());
        assertEquals(Set.of(rex), t.getHostiles());
        assertEquals(Set.of(target), t.getPersonalHostiles());
        // The rival keeps its hostility toward lea, whose team did load.
        assertTrue(TeamManager.getTeamByLeader(rex).isHostileWith(lea));
        assertNull(TeamManager.getTeamByLeader(gone));
    }

    /**
     * Builds a team tag with the leader listed first among the members. Each member has a UUID and
     * the name "N" plus the UUID, and the team is named "T" plus the leader's UUID.
     */
    private static CompoundTag team(UUID leader, UUID... members) {
        CompoundTag t = new CompoundTag();
        t.putUUID("Leader", leader);
        t.putString("Name", "T" + leader);
        ListTag list = new ListTag();
        for (UUID u : Stream.concat(Stream.of(leader), Stream.of(members)).toList()) {
            CompoundTag m = new CompoundTag();
            m.putUUID("Uuid", u);
            m.putString("Name", "N" + u);
            list.add(m);
        }
        t.put("Members", list);
        return t;
    }

    /**
     * Writes each value's toString as a string tag, so UUIDs and unparsable text can share one
     * list.
     */
    private static ListTag strings(Object... values) {
        ListTag l = new ListTag();
        for (Object v : values) l.add(StringTag.valueOf(v.toString()));
        return l;
    }
}
