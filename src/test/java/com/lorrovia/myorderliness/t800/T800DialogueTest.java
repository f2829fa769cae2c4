/*
 * Checks that the robot's chat lines come from the bundled dialogue resource, that an edited
 * config file takes their place after a server restart, and that malformed dialogue is refused.
 * Both tests boot a dedicated server in the shared directory through start. start also writes the
 * server and overworld into T800Test's static fields, so T800Test's player, deploy and tick
 * helpers act on this server. The first test stops and restarts the server between its halves, so
 * the second boot runs with the edited file.
 */
package com.lorrovia.myorderliness.t800;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.t800.ai.CombatRobitDialogueLibrary;
import com.lorrovia.myorderliness.t800.ai.CombatRobitDialogueLibrary.Event;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** X9: the robot's lines come from the bundled dialogue, and the config file replaces them at server start. */
class T800DialogueTest {
    /**
     * Static, so both tests share one directory, and a config file written during one boot is
     * still there for the next boot.
     */
    @TempDir
    static Path dir;

    /**
     * Compares each received message's plain text with the whole line, so a message that only
     * contains the text does not count.
     */
    static boolean heard(ServerPlayer player, String line) {
        return player.getReceivedMessages().stream().map(Component::getString).anyMatch(line::equals);
    }

    /**
     * The T800Test helpers read T800Test.server and T800Test.level, so this must run before
     * player, deploy or tick.
     */
    static void start() {
        T800Test.server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        T800Test.level = T800Test.server.overworld();
    }

    @Test
    void linesFromBundledFileThenOverride() throws Exception {
        start();
        ServerPlayer owner = T800Test.player("x9", 0, 0);
        var brain = T800Test.deploy(owner, 0, 0);
        T800Test.tick(21);
        // On failure the message lists everything the owner received.
        assertTrue(heard(owner, "<T800> T800 online."), owner.getReceivedMessages().toString());
        brain.setFollowing(false);
        // With following turned off, the robot must say its hold line within 620 ticks.
        T800Test.tick(620);
        assertTrue(heard(owner, "<T800> Holding position."));

        // The first boot has already written the dialogue file under the temp directory's config
        // folder; the test checks that it exists before replacing it.
        Path config = dir.resolve("config/myorderliness/t800_dialogue.json");
        assertTrue(Files.exists(config));
        Files.writeString(config, "{\"version\": 1, \"events\": {\"online\": {\"chance\": 1, \"lines\": [\"{owner}, {robot} ready.\"]}}}");
        T800Test.server.stop();
        start();
        ServerPlayer again = T800Test.player("x9b", 100, 0);
        var second = T800Test.deploy(again, 100, 0);
        T800Test.tick(21);
        assertTrue(heard(again, "<T800> x9b, T800 ready."), again.getReceivedMessages().toString());
        second.setFollowing(false);
        T800Test.tick(620);
        // Only the online line arrives this time: the hold line heard in the first half is not in
        // the replacement file.
        assertEquals(1, again.getReceivedMessages().stream().filter(m -> m.getString().startsWith("<T800>")).count());
    }

    @Test
    void dialoguePolicy() throws Exception {
        byte[] bundled = CombatRobitDialogueLibrary.class.getResourceAsStream("/data/myorderliness/dialogue/t800.json").readAllBytes();
        var library = CombatRobitDialogueLibrary.parse(bundled);
        // The bundled file parses to a public radius of 64 and has one entry for each Event
        // constant.
        assertEquals(64, library.publicRadius());
        assertEquals(Event.values().length, library.events().size());
        // Each input must be refused: version 2, no events, a fractional cooldown, a chance above
        // 1, an empty line list, a line with a newline, and a number where a line belongs.
        for (String bad : new String[] {
                "{\"version\": 2, \"events\": {}}",
                "{\"version\": 1}",
                "{\"version\": 1, \"global_cooldown_ticks\": 20.5, \"events\": {}}",
                "{\"version\": 1, \"events\": {\"idle\": {\"chance\": 1.5, \"lines\": [\"a\"]}}}",
                "{\"version\": 1, \"events\": {\"idle\": {\"chance\": 1, \"lines\": []}}}",
                "{\"version\": 1, \"events\": {\"idle\": {\"chance\": 1, \"lines\": [\"a\\nb\"]}}}",
                "{\"version\": 1, \"events\": {\"idle\": {\"chance\": 1, \"lines\": [3]}}}"})
            assertThrows(RuntimeException.class, () -> CombatRobitDialogueLibrary.parse(bad.getBytes(StandardCharsets.UTF_8)), bad);
        // Input one byte over MAX_BYTES must fail with IllegalArgumentException in particular.
        assertThrows(IllegalArgumentException.class, () -> CombatRobitDialogueLibrary.parse(new byte[CombatRobitDialogueLibrary.MAX_BYTES + 1]));

        start();
        Path config = CombatRobitDialogueLibrary.path();
        // A chance of 2 is out of range, so this file is invalid; after the reload the active
        // library equals the bundled library parsed above.
        Files.writeString(config, "{\"version\": 1, \"events\": {\"idle\": {\"chance\": 2, \"lines\": [\"x\"]}}}");
        CombatRobitDialogueLibrary.reload();
        assertEquals(library, CombatRobitDialogueLibrary.get());
        T800Test.server.stop();
    }
}
