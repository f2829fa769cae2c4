/*
 * Runs one server and this process's client side by side through the team-entry flow, advancing
 * both with tick and reading the client's screen through ScreenReader. login builds a player whose
 * UUID comes from the name, connects it through TestHost and places it in the player list, then
 * ticks once so the screen is already open when it returns. The single test takes Alice, Bob and
 * Carol in turn, and each step starts from the teams the previous step left behind, so the steps
 * only work in this order.
 */
package com.lorrovia.myorderliness.common.client.screen.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.api.team.TeamOnboarding;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player without a team is held at login until they create or join one in TeamEntryScreen. */
class TeamEntryScreenTest {
    /**
     * JUnit fills this static directory before boot runs, so the server keeps its files in it for
     * the whole class.
     */
    @TempDir
    static Path dir;
    static MinecraftServer server;
    /**
     * tick steps this client together with the server, and the assertions read its current screen.
     */
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void boot() {
        // Booted with the client distribution because the test opens, reads and clicks mc.screen.
        server = TestHost.boot(dir, Dist.CLIENT);
    }

    /** Logs in at (0.5, 100, 0.5) in the air, with this process's client playing as the player. */
    static ServerPlayer login(String name) {
        // nameUUIDFromBytes is deterministic, so logging in again as "Bob" gives the same UUID and
        // so the same team membership.
        ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name),
                ClientInformation.createDefault());
        p.setPos(0.5, 100, 0.5);
        TestHost.connect(p);
        server.getPlayerList().placeNewPlayer(p);
        // The single tick is what lets callers assert on mc.screen as soon as login returns.
        tick(1);
        return p;
    }

    static void tick(int n) {
        // Each round ticks the server and then the client, so a change made on the server gets a
        // client tick to show up before the caller checks it.
        for (int i = 0; i < n; i++) {
            server.tick();
            mc.tick();
        }
    }

    @Test
    void newPlayersChooseATeamBeforeTheyMove() {
        // Alice logs in first, so the entry screen has no teams to offer her.
        ServerPlayer alice = login("Alice");
        assertInstanceOf(TeamEntryScreen.class, mc.screen);
        assertTrue(alice.isNoGravity() && TeamOnboarding.pending(alice));
        // She is moved and given downward speed, yet five ticks later she is back at the login
        // point, so the hold undoes both the position change and the motion.
        alice.setPos(3, 90, 3);
        alice.setDeltaMovement(0, -1, 0);
        tick(5);
        assertEquals(new Vec3(0.5, 100, 0.5), alice.position());
        assertTrue(ScreenReader.read().shows("There are no teams to join yet"));
        ScreenReader.click("Create team");
        assertNull(mc.screen);
        Team team = TeamManager.getTeamOf(alice.getUUID());
        // Without a typed name, the team is named after the player.
        assertEquals("Alice的队伍", team.getName());
        assertTrue(!alice.isNoGravity() && TeamOnboarding.completed(alice));
        // Once she is released, the same move survives a tick, unlike the held case above.
        alice.setPos(3, 90, 3);
        tick(1);
        assertEquals(3, alice.getX());

        // The next one picks Alice's team from the list and joins it.
        ServerPlayer bob = login("Bob");
        assertTrue(bob.isNoGravity());
        // The row label holds the team name, the leader and the member count, which is 1 with only
        // Alice; the open circle marks the row as unselected, and the click turns it into the
        // filled circle checked next.
        ScreenReader.click("○ Alice的队伍  ·  Alice  (1)");
        assertTrue(ScreenReader.read().shows("● Alice的队伍"));
        ScreenReader.click("Join team");
        assertNull(mc.screen);
        assertSame(team, TeamManager.getTeamOf(bob.getUUID()));
        assertFalse(bob.isNoGravity() || TeamOnboarding.pending(bob));

        // With a team, logging in again holds nothing.
        server.getPlayerList().remove(bob);
        // Same name means same UUID, so Bob comes back as a member of Alice's team and nothing
        // holds him.
        bob = login("Bob");
        assertFalse(bob.isNoGravity() || TeamOnboarding.pending(bob));
        assertNull(mc.screen);

        // Joining a team that is gone keeps the player held and says why; creating one then releases them.
        ServerPlayer carol = login("Carol");
        ScreenReader.click("○ Alice的队伍");
        // Alice, the leader, leaves after Carol has selected her team, so the team is gone by the
        // time Carol presses join, although the screen still lists it.
        server.getCommands().performPrefixedCommand(alice.createCommandSourceStack(), "/teamhelper leave confirm");
        ScreenReader.click("Join team");
        // The failed join keeps the screen open with a message instead of closing it.
        assertTrue(ScreenReader.read().shows("该队伍已不存在，请重新选择"));
        assertTrue(carol.isNoGravity() && TeamOnboarding.pending(carol));
        ScreenReader.click("Create team");
        assertNull(mc.screen);
        assertFalse(carol.isNoGravity() || TeamOnboarding.pending(carol));
    }
}
