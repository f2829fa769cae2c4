/*
 * Runs /teamhelper as several players on a dedicated-server host and checks both the chat each
 * player receives and the resulting state in TeamManager and Team. run clears the player's
 * received messages, runs the command and returns a copy of what arrived, so each result holds
 * only that command's output. command finds the command behind a clickable chat button, and click
 * runs it as a player, which is how a chat click is reproduced. Each test creates its own fresh
 * players and teams on the server booted once for the class.
 */
package com.lorrovia.myorderliness.common.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.register.ModEntities;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /teamhelper typed and clicked by players, read from their chat and from TeamManager. */
class TeamHelperCommandTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;

    @BeforeAll
    static void boot() {
        // No client is booted: buttons are tested by reading click events off chat components.
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
    }

    static List<Component> run(ServerPlayer p, String command) {
        // Clearing first limits the result to this command's output; messages that later commands
        // send to p are read with last.
        p.getReceivedMessages().clear();
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
        // The copy keeps the result fixed when later commands clear or add to p's messages.
        return List.copyOf(p.getReceivedMessages());
    }

    static String text(List<Component> chat) {
        // getString flattens each component and its siblings, so the § codes written into literal
        // text show up in the expected strings.
        return chat.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    static String last(ServerPlayer p) {
        // Newest message only; getLast throws when p has received nothing.
        return p.getReceivedMessages().getLast().getString();
    }

    /** The command of the button labelled label in the first chat line containing line, or null. */
    static String command(List<Component> chat, String line, String label) {
        // With an empty line every chat line matches, and lines are searched in the order they
        // arrived.
        for (Component c : chat) {
            if (!c.getString().contains(line)) continue;
            // Only the line itself and its direct siblings are searched, and the first with both a
            // click event and the label's text wins; deeper children are not searched.
            for (Component b : Stream.concat(Stream.of(c), c.getSiblings().stream()).toList()) {
                ClickEvent e = b.getStyle().getClickEvent();
                // The value is the command the button would run, for example /teamhelper targets
                // for the 目标队伍 button.
                if (e != null && b.getString().contains(label)) return e.getValue();
            }
        }
        return null;
    }

    /** Clicks the button as p does: its command runs as p. */
    static List<Component> click(ServerPlayer p, List<Component> chat, String line, String label) {
        String cmd = command(chat, line, label);
        // When the button is missing, the failure message prints the whole chat.
        assertNotNull(cmd, label + " in " + text(chat));
        return run(p, cmd);
    }

    static void assertRed(List<Component> chat, String error) {
        // An error has to arrive as the only line.
        assertEquals(1, chat.size(), text(chat));
        Component c = chat.getFirst();
        // Red counts either as a leading §c code or as a red style colour on the root component.
        assertTrue(c.getString().startsWith("§c") || TextColor.fromLegacyFormat(ChatFormatting.RED).equals(c.getStyle().getColor()), c.getString());
        assertTrue(c.getString().contains(error), c.getString());
    }

    @Test
    void teamHelperBranches() {
        ServerPlayer alice = TestHost.join(server, "Alice"), bob = TestHost.join(server, "Bob"), carol = TestHost.join(server, "Carol");
        // With no arguments the command answers with a menu whose buttons point to other commands.
        List<Component> menu = run(alice, "/teamhelper");
        assertEquals("/teamhelper targets", command(menu, "", "[目标队伍]"));
        assertEquals("/teamui", command(menu, "", "[组队界面]"));

        // The name takes the rest of the line, so Red Army keeps its space.
        assertEquals("§a队伍 [§eRed Army§a] 创建成功！你是队长。", text(run(alice, "/teamhelper create Red Army")));
        Team red = TeamManager.getTeamOf(alice.getUUID());
        assertEquals("Red Army", red.getName());
        int teams = TeamManager.allTeams().size();
        assertRed(run(alice, "/teamhelper create Second"), "你已经在队伍中了");
        // Counting teams before and after the refused create shows it made nothing.
        assertEquals(teams, TeamManager.allTeams().size());

        // Bob and Carol apply from the list; Alice gets a card for each and answers on it.
        alice.getReceivedMessages().clear();
        List<Component> list = run(bob, "/teamhelper list");
        assertTrue(text(list).contains("§e[Red Army] §7队长: Alice §8· 0 名队员"));
        // The team entry's click command is the apply, so running it as Bob files his application,
        // and his second apply by UUID is refused.
        click(bob, list, "[Red Army]", "Red Army");
        assertRed(run(bob, "/teamhelper apply " + alice.getUUID()), "你已向该队伍发送过申请");
        click(carol, run(carol, "/teamhelper list"), "[Red Army]", "Red Army");
        List<Component> cards = List.copyOf(alice.getReceivedMessages());
        // cards keeps the original buttons, so a card can be clicked again after it has been
        // answered, as Carol's is below.
        click(alice, cards, "Bob", "[通过]");
        assertSame(red, TeamManager.getTeamOf(bob.getUUID()));
        assertTrue(last(bob).contains("你的申请已通过"));
        click(alice, cards, "Carol", "[拒绝]");
        assertTrue(last(carol).contains("的申请被§c拒绝"));
        // The denied application is gone, so its approve button now fails.
        assertRed(click(alice, cards, "Carol", "[通过]"), "该申请不存在或已过期");
        assertFalse(red.isMember(carol.getUUID()));
        // Without a name, the team is named after its leader.
        run(carol, "/teamhelper create");
        Team blue = TeamManager.getTeamOf(carol.getUUID());
        assertEquals("Carol的队伍", blue.getName());

        // Info lists Bob with his buttons; promoting asks first and cancel changes nothing.
        List<Component> info = run(alice, "/teamhelper info");
        assertTrue(text(info).contains("§7队名：§eRed Army §8(队员 1 人)"));
        assertEquals("/teamhelper kick " + bob.getUUID(), command(info, "Bob", "[踢出]"));
        // Promote answers with a prompt carrying 取消 and 确定; both are clicked on that same prompt,
        // cancel first, which shows the prompt still works after a cancel.
        List<Component> ask = click(alice, info, "Bob", "[晋升]");
        assertEquals("§7已取消晋升操作", text(click(alice, ask, "", "[取消]")));
        assertFalse(red.isSergeant(bob.getUUID()));
        click(alice, ask, "", "[确定]");
        assertTrue(red.isSergeant(bob.getUUID()));

        // Hostility is declared by each side for itself: Alice declares, Carol sees it and answers, Alice makes peace.
        click(alice, click(alice, run(alice, "/teamhelper targets"), "[Carol的队伍]", "[设为敌对]"), "", "[确定]");
        // Declaring is one-sided: only Red marks Blue.
        assertTrue(red.isHostileWith(carol.getUUID()) && !blue.isHostileWith(alice.getUUID()));
        assertTrue(last(carol).contains("队伍 [§eRed Army§c] 已经将你们设置为目标"));
        List<Component> seen = run(carol, "/teamhelper targets");
        assertTrue(text(seen).contains("§c[敌对] §c[Red Army] §7队长: Alice §8· 1 名队员 §c· 该队将你设为敌对"), text(seen));
        // On Carol's Red Army line no clickable part ends in 敌对], because the [敌对] tag is plain
        // text, so her answer is typed as a command.
        assertNull(command(seen, "Red Army", "敌对]"));
        click(carol, run(carol, "/teamhelper hostile " + alice.getUUID()), "", "[确定]");
        click(alice, click(alice, run(alice, "/teamhelper targets"), "Carol的队伍", "[取消敌对]"), "", "[确定]");
        // Peace is one-sided as well: Red drops Carol while Blue keeps its own declaration.
        assertTrue(!red.isHostileWith(carol.getUUID()) && blue.isHostileWith(alice.getUUID()));
        // Bob belongs to Red, which has no soldiers.
        assertEquals("§7队伍名下当前没有任何存活士兵", text(run(bob, "/teamhelper soldiers")));

        // Leaving asks first; the leader leaving dissolves the team and tells its members.
        List<Component> leave = run(bob, "/teamhelper leave");
        assertEquals("§7已取消退出，你仍在队伍中", text(click(bob, leave, "", "[取消]")));
        assertTrue(red.isMember(bob.getUUID()));
        leave = run(alice, "/teamhelper leave");
        assertTrue(text(leave).contains("你是队长，退出将解散整个队伍"));
        click(alice, leave, "", "[确定]");
        // The leader's confirmed leave removes Alice and Bob from their team.
        assertNull(TeamManager.getTeamOf(alice.getUUID()));
        assertNull(TeamManager.getTeamOf(bob.getUUID()));
        // Blue's declaration against the dissolved team is cleared as well.
        assertFalse(blue.isHostileWith(alice.getUUID()));
        assertEquals("§e队长退出了队伍，队伍已解散", last(bob));
        // Bob has no team after the dissolve, so even the confirmed form fails.
        assertRed(run(bob, "/teamhelper leave confirm"), "你不在任何队伍中");
    }

    @Test
    void teamRules() {
        ServerPlayer lee = TestHost.join(server, "Lee"), sam = TestHost.join(server, "Sam"), sid = TestHost.join(server, "Sid"),
                mo = TestHost.join(server, "Mo"), ray = TestHost.join(server, "Ray"), kit = TestHost.join(server, "Kit");
        run(lee, "/teamhelper create Wolves");
        // Ray leads a second team, used later as another leader and as the target of hostility.
        run(ray, "/teamhelper create");
        Team team = TeamManager.getTeamOf(lee.getUUID());

        // Each card carries its applicant's own id, and only the team's leader may answer it.
        lee.getReceivedMessages().clear();
        // Lee receives one card per applicant, four in all.
        for (ServerPlayer p : List.of(sam, sid, mo, kit)) run(p, "/teamhelper apply " + lee.getUUID());
        List<Component> cards = List.copyOf(lee.getReceivedMessages());
        // An applicant who logs out takes the application along; those who stay online keep theirs.
        server.getPlayerList().remove(kit);
        assertRed(click(lee, cards, "Kit", "[通过]"), "该申请不存在或已过期");
        // Every application still pending has its own id in the approve button found by its
        // applicant's name.
        for (TeamManager.Application a : TeamManager.applicationsFor(lee.getUUID()))
            assertEquals("/teamhelper approve " + a.id, command(cards, a.applicantName, "[通过]"));
        // The cards' commands are run by people other than the leader: Sam, not yet a member, and
        // Ray, leader of another team.
        assertRed(run(sam, command(cards, "Sam", "[通过]")), "只有该队伍的队长才能处理此申请");
        assertRed(run(ray, command(cards, "Sid", "[拒绝]")), "只有该队伍的队长才能处理此申请");
        // getMembers counts Lee too, so Lee plus Sam, Sid and Mo make 4.
        for (String name : List.of("Sam", "Sid", "Mo")) click(lee, cards, name, "[通过]");
        assertEquals(4, team.getMembers().size());

        // Only the leader promotes, members only, once.
        assertRed(run(sam, "/teamhelper promote " + sid.getUUID() + " confirm"), "只有队长才能晋升班长");
        // Adding confirm skips the prompt and applies the promotion at once.
        run(lee, "/teamhelper promote " + sam.getUUID() + " confirm");
        run(lee, "/teamhelper promote " + sid.getUUID() + " confirm");
        assertRed(run(lee, "/teamhelper promote " + sam.getUUID() + " confirm"), "该玩家已经是班长了");
        // Ray leads another team and is not one of Lee's members.
        assertRed(run(lee, "/teamhelper promote " + ray.getUUID() + " confirm"), "该玩家不在你的队伍中");
        assertTrue(team.isSergeant(sam.getUUID()) && team.isSergeant(sid.getUUID()) && !team.isSergeant(ray.getUUID()));

        // Only the leader declares, on another team's leader, once.
        assertRed(run(sam, "/teamhelper hostile " + ray.getUUID() + " confirm"), "只有队长才能设置敌对队伍");
        // Targets are given by leader UUID: Lee's own UUID names his own team.
        assertRed(run(lee, "/teamhelper hostile " + lee.getUUID() + " confirm"), "不能把自己的队伍设为敌对");
        // Sam is a member but not a leader, so his UUID names no valid team; this is checked even
        // without confirm, before any prompt.
        assertRed(run(lee, "/teamhelper hostile " + sam.getUUID()), "该队伍不存在或无效");
        run(lee, "/teamhelper hostile " + ray.getUUID() + " confirm");
        assertRed(run(lee, "/teamhelper hostile " + ray.getUUID() + " confirm"), "已经与该队伍敌对了");
        // Ray never declared on Wolves, so his peace is refused.
        assertRed(run(ray, "/teamhelper peace " + lee.getUUID() + " confirm"), "你没有将该队伍设为敌对");
        // Hostile teams are stored by their leader's UUID.
        assertEquals(java.util.Set.of(ray.getUUID()), team.getHostiles());

        // Leader or sergeant kicks; a sergeant kicks plain members only; nobody kicks the leader.
        assertRed(run(mo, "/teamhelper kick " + sid.getUUID()), "只有队长或班长才能踢人");
        // Sid is a sergeant too, so the sergeant Sam cannot kick him.
        assertRed(run(sam, "/teamhelper kick " + sid.getUUID() + " confirm"), "班长只能踢普通队员");
        assertRed(run(sam, "/teamhelper kick " + lee.getUUID() + " confirm"), "不能对队长进行操作");
        assertEquals(4, team.getMembers().size());
        // Sam, as a sergeant, kicks the plain member Mo by way of the prompt.
        click(sam, run(sam, "/teamhelper kick " + mo.getUUID()), "", "[确定]");
        assertNull(TeamManager.getTeamOf(mo.getUUID()));
        assertTrue(last(mo).contains("你被队长踢出了队伍 [§eWolves§c]"));
        run(lee, "/teamhelper kick " + sid.getUUID() + " confirm");
        // Kicking a sergeant removes the sergeant role along with the membership.
        assertFalse(team.isMember(sid.getUUID()) || team.isSergeant(sid.getUUID()));

        // A member leaves on confirm and the leader hears of it.
        run(sam, "/teamhelper leave confirm");
        assertNull(TeamManager.getTeamOf(sam.getUUID()));
        assertEquals("§7成员 §eSam§7 退出了队伍 [§eWolves§7]", last(lee));
        // Only Lee is left.
        assertEquals(1, team.getMembers().size());
    }

    @Test
    void soldiersAcrossLevelsInPages() {
        // Vic never joins Ninth.
        ServerPlayer pat = TestHost.join(server, "Pat"), quinn = TestHost.join(server, "Quinn"), vic = TestHost.join(server, "Vic");
        run(pat, "/teamhelper create Ninth");
        run(quinn, "/teamhelper apply " + pat.getUUID());
        run(pat, "/teamhelper approve " + TeamManager.applicationsFor(pat.getUUID()).getFirst().id);
        ServerLevel overworld = server.overworld(), nether = server.getLevel(Level.NETHER);
        for (int i = 0; i < 6; i++) spawn(pat, overworld);
        for (int i = 0; i < 3; i++) spawn(quinn, nether);
        spawn(vic, overworld);
        // Nine living team soldiers are expected: six of Pat's in the overworld and three of
        // Quinn's in the Nether, while Vic's soldier is outside the team and Pat's Nether soldier
        // is killed at once with health 0.
        spawn(pat, nether).setHealth(0);

        // Quinn is a plain member, yet he is shown the whole team's soldiers.
        List<Component> first = run(quinn, "/teamhelper soldiers");
        assertEquals("§6==== 队伍士兵 §7(共 9 名 · 第 1/2 页) ====", first.getFirst().getString());
        // The first page sends 10 components including its header, and the second sends 3;
        // together they cover the 9 soldiers.
        assertEquals(10, first.size());
        List<Component> second = click(quinn, first, "", "[下一页]");
        assertEquals("§6==== 队伍士兵 §7(共 9 名 · 第 2/2 页) ====", second.getFirst().getString());
        assertEquals(3, second.size());
        // Pages are numbered from 1, so page 2 points back to soldiers 1.
        assertEquals("/teamhelper soldiers 1", command(second, "", "[上一页]"));
        String all = text(first) + text(second);
        // Pieces minus one counts matches, and the limit -1 keeps trailing empty pieces so a match
        // at the very end still counts. Pat's six soldiers list Pat as both owner and superior,
        // and Quinn's three list Quinn as owner with Pat, the leader, as superior.
        assertEquals(6, all.split("兵属:Pat§8\\(队长\\) §7上级:Pat§8\\(队长\\)", -1).length - 1);
        assertEquals(3, all.split("兵属:Quinn§8\\(队员\\) §7上级:Pat§8\\(队长\\)", -1).length - 1);
        // A page past the end falls back to the last page.
        assertTrue(run(quinn, "/teamhelper soldiers 7").getFirst().getString().contains("第 2/2 页"));
        // Page 0 is refused, and the red error has to quote the command back.
        assertRed(run(quinn, "/teamhelper soldiers 0"), "teamhelper soldiers 0");
    }

    private static AbstractSoldier spawn(ServerPlayer commander, ServerLevel level) {
        // The commander is set before the entity is added to the level, at (0, 64, 0).
        AbstractSoldier s = ModEntities.ARMY.get().create(level);
        s.setCommander(commander);
        s.setPos(0, 64, 0);
        level.addFreshEntity(s);
        return s;
    }
}
