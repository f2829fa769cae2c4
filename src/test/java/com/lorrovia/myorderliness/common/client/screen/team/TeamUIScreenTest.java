/*
 * Builds teams on the server with /teamhelper commands, then drives /teamui only by reading and
 * clicking what the screen draws through ScreenReader, and checks each outcome against TeamManager
 * and the Team objects. confirm pairs an action button with the OK on the confirmation bar. The
 * single test is one long sequence in which Ann's team, its applicants, its roles and its targets
 * are created by earlier steps and used by later ones, so the steps depend on their order.
 */
package com.lorrovia.myorderliness.common.client.screen.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraInventoryPicker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.ClientCommandHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** /teamui (and the TesseraUI library under it), the tabs built from the synced data, and every action from its buttons. */
class TeamUIScreenTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void boot() {
        // Client distribution, because the test runs the client command teamui and reads
        // mc.screen.
        server = TestHost.boot(dir, Dist.CLIENT);
    }

    static void run(ServerPlayer p, String command) {
        // The command runs with p's own command source, so permission and team checks see p as the
        // sender.
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
    }

    /** A destructive action: its button, then OK on the confirmation bar. */
    static void confirm(String label, String row) {
        // An empty row matches any line, because every drawn string contains the empty string.
        ScreenReader.click(label, row);
        // Without a row, the first drawn 确定 in draw order is clicked.
        ScreenReader.click("确定");
    }

    @Test
    void teamUiDrivesEveryAction() {
        ServerPlayer ben = TestHost.join(server, "Ben"), cal = TestHost.join(server, "Cal"), dee = TestHost.join(server, "Dee"),
                eve = TestHost.join(server, "Eve"), ann = TestHost.join(server, "Ann");
        run(ben, "/teamhelper create Bears");
        run(cal, "/teamhelper create Cats");
        // Ann creates Temp and leaves it with the confirm argument, so she starts without a team.
        run(ann, "/teamhelper create Temp");
        server.tick();
        run(ann, "/teamhelper leave confirm");
        // Ann is connected after the commands, which makes her this client's player, so /teamui
        // opens for her.
        TestHost.connect(ann);

        // runCommand reports whether the client-side dispatcher handled teamui.
        assertTrue(ClientCommandHandler.runCommand("teamui"));
        assertInstanceOf(TeamUIScreen.class, mc.screen);
        // The list tab has a row per team from the synced data; a row's button applies to that row's team.
        ScreenReader.click("队伍列表");
        ScreenReader shown = ScreenReader.read();
        // line joins every string drawn less than 6 units above or below the team name, so each
        // leader's label has to sit on its own team's row.
        assertTrue(shown.line("Bears").contains("队长 Ben") && shown.line("Cats").contains("队长 Cal"));
        // Only Cal's team receives Ann's application and Ben's receives none, which shows the
        // button acts on its own row.
        ScreenReader.click("申请加入", "Cats");
        assertEquals("Ann", TeamManager.applicationsFor(cal.getUUID()).getFirst().applicantName);
        assertTrue(TeamManager.applicationsFor(ben.getUUID()).isEmpty());

        // A name typed into the input, then Enter, creates the team.
        ScreenReader.click("我的队伍");
        // The input is clicked by its placeholder text to focus it, so the typed characters reach
        // it.
        ScreenReader.click("队伍名称");
        "Owls".chars().forEach(c -> mc.screen.charTyped((char) c, 0));
        assertTrue(ScreenReader.read().shows("Owls"));
        // The team is checked right after Enter with no tick, so the submit has to reach
        // TeamManager inside keyPressed.
        mc.screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        Team owls = TeamManager.getTeamOf(ann.getUUID());
        assertEquals("Owls", owls.getName());
        // The status line shows the team name, Ann's role and the member count.
        assertTrue(ScreenReader.read().shows("队伍：Owls    身份：队长    人数：1"));

        // Applications show after a refresh: approve Dee's, deny Eve's.
        run(dee, "/teamhelper apply " + ann.getUUID());
        run(eve, "/teamhelper apply " + ann.getUUID());
        // Switching to the list tab and back rebuilds the my-team tab, which then has rows for Dee
        // and Eve.
        ScreenReader.click("队伍列表");
        ScreenReader.click("我的队伍");
        ScreenReader.click("同意", "Dee");
        ScreenReader.click("拒绝", "Eve");
        assertTrue(owls.isMember(dee.getUUID()) && !owls.isMember(eve.getUUID()));
        assertTrue(TeamManager.applicationsFor(ann.getUUID()).isEmpty());

        // Promote and kick wait for OK.
        confirm("晋升", "Dee");
        assertTrue(owls.isSergeant(dee.getUUID()));
        ScreenReader.click("踢出", "Dee");
        // Cancel on the confirmation bar leaves Dee in the team, showing that nothing runs before
        // OK.
        ScreenReader.click("取消");
        assertTrue(owls.isMember(dee.getUUID()));
        confirm("踢出", "Dee");
        assertFalse(owls.isMember(dee.getUUID()));

        // Targets: declare on Bears and withdraw; mark Eve as a target and clear her.
        ScreenReader.click("目标队伍");
        confirm("设为敌对", "Bears");
        // Team hostility is looked up through the other team's leader, Ben.
        assertTrue(owls.isHostileWith(ben.getUUID()));
        assertTrue(ScreenReader.read().line("Bears").contains("你已宣战"));
        confirm("取消敌对", "Bears");
        assertFalse(owls.isHostileWith(ben.getUUID()));
        // Eve was denied and has no team, so she is targeted as a single player and lands in the
        // personal hostiles set.
        confirm("设为打击目标", "Eve");
        assertEquals(Set.of(eve.getUUID()), owls.getPersonalHostiles());
        confirm("取消打击", "Eve");
        assertTrue(owls.getPersonalHostiles().isEmpty());

        // The soldiers tab lists the team's soldiers from every level.
        for (ServerLevel level : List.of(server.overworld(), server.getLevel(Level.NETHER))) {
            AbstractSoldier s = ModEntities.ARMY.get().create(level);
            s.setCommander(ann);
            level.addFreshEntity(s);
        }
        ScreenReader.click("队伍士兵");
        shown = ScreenReader.read();
        assertTrue(shown.shows("队伍士兵：2 名"));
        assertEquals(2, shown.drawn.stream().filter(t -> t.text().equals("Ann（队长）")).count());
        // The row begins with the soldier's name, Army, and the assertion message prints the whole
        // row when it does not.
        assertTrue(shown.line("Ann（队长）").startsWith("Army | "), shown.line("Ann（队长）"));

        // The inventory picker over the screen hands on the clicked stack, and null when Escape cancels it.
        mc.player.getInventory().setItem(12, new ItemStack(Items.EMERALD, 5));
        List<ItemStack> picked = new ArrayList<>();
        // picked::add records each result in order: first the clicked stack, then null from
        // Escape.
        TesseraInventoryPicker.open(mc.screen.width / 2, mc.screen.height / 2, picked::add);
        ScreenReader.Shown slot = ScreenReader.read().drawn.stream().filter(t -> !t.item().isEmpty()).findFirst().orElseThrow();
        mc.screen.mouseClicked(slot.x(), slot.y(), 0);
        TesseraInventoryPicker.open(mc.screen.width / 2, mc.screen.height / 2, picked::add);
        mc.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertTrue(picked.getFirst().is(Items.EMERALD) && picked.getFirst().getCount() == 5);
        assertNull(picked.get(1));
        // Escape closes only the picker, and TeamUIScreen stays open underneath.
        assertInstanceOf(TeamUIScreen.class, mc.screen);

        // A tab whose template is missing shows the fallback message.
        ResourceManager assets = mc.getResourceManager();
        // This wrapper hides only ui/team_tab1.json and passes every other lookup to the real
        // manager, and opening the list tab is then expected to show the warning.
        mc.setResourceManager(new ResourceManager() {
            public Optional<Resource> getResource(ResourceLocation id) {
                return id.getPath().equals("ui/team_tab1.json") ? Optional.empty() : assets.getResource(id);
            }

            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                return assets.listResources(path, filter);
            }
        });
        ScreenReader.click("队伍列表");
        assertTrue(ScreenReader.read().shows("⚠ 页面模板构建失败，请查日志 [TesseraUI]"));
        // The real manager is put back so later tabs build normally.
        mc.setResourceManager(assets);

        // Leaving, once confirmed, dissolves the team.
        ScreenReader.click("我的队伍");
        // Dee has been kicked, so Ann is the only member, and leaving as leader dissolves Owls.
        confirm("退出队伍", "");
        assertNull(TeamManager.getTeamOf(ann.getUUID()));
        assertTrue(ScreenReader.read().shows("你还没有队伍"));
    }
}
