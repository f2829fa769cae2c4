/*
 * Builds the /teamhelper command tree and answers each subcommand with chat text, mostly clickable
 * buttons. Each button is a chat component whose click runs another /teamhelper path, so the menus
 * and lists lead back into the tree built in register. Kick, promote, hostile, peace and leave run
 * in two steps. The ask step checks the request and offers [确定]/[取消] buttons that append "confirm"
 * or "cancel" to the same path. The confirm step hands the action to TeamManager, whose error
 * string fail turns into the command result. No state is kept between calls, so every list and
 * check reads TeamManager afresh.
 */
package com.lorrovia.myorderliness.common.command;

import com.lorrovia.myorderliness.common.api.team.Team;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.api.team.TeamSoldiers;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * /teamhelper —— 可点击的组队助手。
 *
 *  所有操作以可点击按钮呈现：[创建队伍] / [队伍列表](点队伍即申请) 等。
 *  仍保留纯文字子命令兜底（create/apply/approve/deny/leave/list）。
 */
public final class TeamHelperCommand {

    /**
     * Private constructor: the class only holds static command handlers and button builders.
     */
    private TeamHelperCommand() {}

    /**
     * Registers one literal root; each branch calls a static handler. Buttons built below
     * hard-code paths such as "/teamhelper kick <uuid> confirm", so renaming a literal here means
     * changing every matching clickable string too.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every handler calls getPlayerOrException, so a non-player source such as the console
        // gets a CommandSyntaxException. Brigadier rejects page values below 1 and approve/deny
        // ids below 1 before any handler runs. greedyString lets a team name contain spaces.
        dispatcher.register(
            Commands.literal("teamhelper")
                // ★ 引导模式：直接 /teamhelper 出可点击菜单
                .executes(ctx -> showMenu(ctx.getSource().getPlayerOrException()))
                // ★ 创建队伍（可选自定义名）
                .then(Commands.literal("create")
                    .executes(ctx -> create(ctx, null))
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> create(ctx, StringArgumentType.getString(ctx, "name")))))
                // ★ 看队伍列表（每个点了就能申请加入）
                .then(Commands.literal("list")
                    .executes(ctx -> sendTeamList(ctx.getSource().getPlayerOrException())))
                // ★ 退出队伍（带二次确认：出提示+可点按钮）
                .then(Commands.literal("leave")
                    .executes(ctx -> askLeave(ctx.getSource().getPlayerOrException()))
                    .then(Commands.literal("confirm")
                        .executes(ctx -> leave(ctx.getSource().getPlayerOrException())))
                    .then(Commands.literal("cancel")
                        .executes(ctx -> cancelLeave(ctx.getSource().getPlayerOrException()))))
                // ★ 队伍成员信息（在队看自己；队长/班长可踢人）
                .then(Commands.literal("info")
                    .executes(ctx -> sendTeamInfo(ctx.getSource().getPlayerOrException())))
                // ★ 队伍士兵列表（分页）
                .then(Commands.literal("soldiers")
                    .executes(ctx -> sendSoldierList(ctx.getSource().getPlayerOrException(), 1))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> sendSoldierList(ctx.getSource().getPlayerOrException(),
                            IntegerArgumentType.getInteger(ctx, "page")))))
                // ★ 踢成员（点名后带二次确认：确定/取消；不能踢队长/非成员）
                .then(Commands.literal("kick")
                    .then(Commands.argument("member", UuidArgument.uuid())
                        .executes(TeamHelperCommand::askKick)
                        .then(Commands.literal("confirm")
                            .executes(TeamHelperCommand::confirmKick))
                        .then(Commands.literal("cancel")
                            .executes(ctx -> cancelAction(ctx.getSource().getPlayerOrException(), "踢出")))))
                // ★ 晋升班长（仅队长；带确认）
                .then(Commands.literal("promote")
                    .then(Commands.argument("member", UuidArgument.uuid())
                        .executes(TeamHelperCommand::askPromote)
                        .then(Commands.literal("confirm")
                            .executes(TeamHelperCommand::confirmPromote))
                        .then(Commands.literal("cancel")
                            .executes(ctx -> cancelAction(ctx.getSource().getPlayerOrException(), "晋升")))))
                // ★ 目标队伍（查看所有队伍 + 设敌/取消，仅队长；红色=已敌对）
                .then(Commands.literal("targets")
                    .executes(ctx -> sendTargetsList(ctx.getSource().getPlayerOrException())))
                // ★ 设为敌对队伍（按队长 UUID 索引；队长专用，带确认）
                .then(Commands.literal("hostile")
                    .then(Commands.argument("leader", UuidArgument.uuid())
                        .executes(TeamHelperCommand::askHostile)
                        .then(Commands.literal("confirm")
                            .executes(TeamHelperCommand::confirmHostile))
                        .then(Commands.literal("cancel")
                            .executes(ctx -> cancelAction(ctx.getSource().getPlayerOrException(), "设为敌对")))))
                // ★ 取消己方对某队伍的敌对宣战（队长专用）
                .then(Commands.literal("peace")
                    .then(Commands.argument("leader", UuidArgument.uuid())
                        .executes(TeamHelperCommand::askPeace)
                        .then(Commands.literal("confirm")
                            .executes(TeamHelperCommand::confirmPeace))
                        .then(Commands.literal("cancel")
                            .executes(ctx -> cancelPeace(ctx.getSource().getPlayerOrException())))))
                // ★ 申请加入（可点名单也可手打）
                .then(Commands.literal("apply")
                    .then(Commands.argument("leader", UuidArgument.uuid())
                        .executes(TeamHelperCommand::apply)))
                .then(Commands.literal("approve")
                    .then(Commands.argument("id", LongArgumentType.longArg(1))
                        .executes(TeamHelperCommand::approve)))
                .then(Commands.literal("deny")
                    .then(Commands.argument("id", LongArgumentType.longArg(1))
                        .executes(TeamHelperCommand::deny))));
    }

    // —— 命令实现（委托 TeamManager）——

    private static int create(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        // A bare "/teamhelper create" reaches here with name null; what name is used then is left
        // entirely to TeamManager.createTeam.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        String err = TeamManager.createTeam(p, name);   // null=成功
        return fail(p, err);
    }

    /**
     * The team is addressed by its leader's UUID, the value the team-list buttons insert; whether
     * the application is allowed is decided by TeamManager.apply.
     */
    private static int apply(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID leader = UuidArgument.getUuid(ctx, "leader");
        String err = TeamManager.apply(p, leader);
        return fail(p, err);
    }

    /**
     * The id is only parsed here as a long of at least 1; what it refers to and who may approve it
     * are handled by TeamManager.approve.
     */
    private static int approve(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        long id = LongArgumentType.getLong(ctx, "id");
        String err = TeamManager.approve(p, id);
        return fail(p, err);
    }

    /**
     * Same shape as approve: parse the id, delegate, and report any error string through fail.
     */
    private static int deny(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        long id = LongArgumentType.getLong(ctx, "id");
        String err = TeamManager.deny(p, id);
        return fail(p, err);
    }

    /**
     * Reached only from "leave confirm"; no membership check runs here, so the outcome and any
     * error text come from TeamManager.leave.
     */
    private static int leave(ServerPlayer p) {
        return fail(p, TeamManager.leave(p));
    }

    /** 二次确认：/teamhelper leave → 提示是否要退出队伍 + 确认/取消可点。 */
    private static int askLeave(ServerPlayer p) {
        // Returns 0 when the player has no team, so no buttons are offered. Nothing is stored, so
        // "/teamhelper leave confirm" typed directly still leaves without this prompt.
        Team t = TeamManager.getTeamOf(p.getUUID());
        if (t == null) { p.sendSystemMessage(Component.literal("§c你不在任何队伍中")); return 0; }
        // A leader gets the warning that leaving disbands the team; any other member is told they
        // must apply again to return.
        String tip = t.isLeader(p.getUUID())
            ? "你是队长，退出将解散整个队伍！"
            : "退出后想回来需要重新申请。";
        p.sendSystemMessage(Component.literal("§6[退出确认]§f 确定要退出队伍 §e[" + t.getName() + "]§f 吗？§7" + tip));
        // Both buttons run subpaths under "leave": confirm reaches leave(p) and cancel reaches
        // cancelLeave.
        p.sendSystemMessage(Component.empty()
            .append(clickable("§a[确定]", "/teamhelper leave confirm", "点击确定退出"))
            .append(Component.literal("  "))
            .append(clickable("§c[取消]", "/teamhelper leave cancel", "点击取消，不做任何操作")));
        return 1;
    }

    /** 二次确认取消：/teamhelper leave cancel → 直接给提示，不退出。 */
    private static int cancelLeave(ServerPlayer p) {
        // Only prints a message and returns 1; it does not check whether the player is actually in
        // a team.
        p.sendSystemMessage(Component.literal("§7已取消退出，你仍在队伍中"));
        return 1;
    }

    /**
     * Turns TeamManager's convention (null on success, message on failure) into a Brigadier
     * result. For example, an error "xxx" shows "§cxxx" in red and returns 0, while null sends
     * nothing and returns 1.
     */
    private static int fail(ServerPlayer p, String err) {
        if (err != null) {
            p.sendSystemMessage(Component.literal("§c" + err));
            return 0;                           // 失败：向玩家显示原因
        }
        return 1;
    }

    // —— 可点击列表 ——

    /** 主菜单：所有操作都是按钮。 */
    private static int showMenu(ServerPlayer p) {
        // The menu is static: three rows of coloured buttons, each running a subcommand of this
        // tree. The exception is [组队界面], which runs /teamui, a command not registered in this
        // class.
        p.sendSystemMessage(Component.literal("§6======== 队伍助手 ========"));
        p.sendSystemMessage(Component.empty()
            .append(clickable("[创建队伍]", ChatFormatting.YELLOW, "/teamhelper create",
                "点击创建新队伍（默认以你的游戏名命名）"))
            .append(Component.literal("  "))
            .append(clickable("[队伍列表]", ChatFormatting.LIGHT_PURPLE, "/teamhelper list",
                "点击查看所有已存在的队伍，点击队伍名可发送加入申请")));
        p.sendSystemMessage(Component.empty()
            .append(clickable("[退出队伍]", ChatFormatting.RED, "/teamhelper leave",
                "点击退出当前队伍（队长退出将解散队伍）"))
            .append(Component.literal("  "))
            .append(clickable("[查看队伍]", ChatFormatting.GREEN, "/teamhelper info",
                "点击查看当前队伍信息（含踢出/晋升，队长专用）"))
            .append(Component.literal("  "))
            .append(clickable("[队伍士兵]", ChatFormatting.AQUA, "/teamhelper soldiers",
                "点击查看队伍名下所有存活士兵")));
        p.sendSystemMessage(Component.empty()
            .append(clickable("[目标队伍]", ChatFormatting.DARK_RED, "/teamhelper targets",
                "点击查看所有队伍并设置敌对目标（仅队长可操作）"))
            .append(Component.literal("  "))
            .append(clickable("[组队界面]", ChatFormatting.GOLD, "/teamui",
                "点击打开图形化组队界面")));
        // The hint refers to the underline that both clickable builders add to every button.
        p.sendSystemMessage(Component.literal("§7提示：带下划线的选项可以直接点击"));
        return 1;
    }

    /** 队伍列表：每个队伍一行，可点击发送加入申请。 */
    private static int sendTeamList(ServerPlayer p) {
        // With no teams at all, the player gets a hint and a result of 1. Otherwise each team gets
        // one line. The member figure is getMembers().size() - 1, leaving out the leader, so a
        // leader plus two members shows "2 名队员".
        if (TeamManager.allTeams().isEmpty()) {
            p.sendSystemMessage(Component.literal("§7当前没有任何队伍，你可以点 [创建队伍] 建立第一支"));
            return 1;
        }
        p.sendSystemMessage(Component.literal("§6======== 队伍列表（点击申请加入）========"));
        for (Team t : TeamManager.allTeams()) {
            // The whole line is one button whose click runs "apply <leader UUID>", which is how
            // clicking a team name sends an application.
            p.sendSystemMessage(clickable(
                "§e[" + t.getName() + "] §7队长: " + t.memberName(t.getLeaderUuid())
                    + " §8· " + (t.getMembers().size() - 1) + " 名队员",
                "/teamhelper apply " + t.getLeaderUuid(),
                "点击向队长 " + t.memberName(t.getLeaderUuid()) + " 发送加入申请"));
        }
        return 1;
    }

    /** 成员信息：查看自己所在队伍的成员名单。队长/班长可踢人，队长可晋升班长。 */
    private static int sendTeamInfo(ServerPlayer p) {
        // Without a team this prints a pointer back to the menu and returns 1, not 0, unlike the
        // soldier and target lists.
        Team t = TeamManager.getTeamOf(p.getUUID());
        if (t == null) {
            p.sendSystemMessage(Component.literal(
                "§7你当前不在任何队伍中。输入 §e/teamhelper §7打开队伍助手"));
            return 1;
        }
        boolean isLeader = t.isLeader(p.getUUID());
        p.sendSystemMessage(Component.literal("§6======== 队伍信息 ========"));
        p.sendSystemMessage(Component.literal("§7队名：§e" + t.getName()
            + " §8(队员 " + (t.getMembers().size() - 1) + " 人)"));
        p.sendSystemMessage(Component.literal("§6★ 队长：§6" + t.memberName(t.getLeaderUuid()) + onlineMark(p, t.getLeaderUuid())));
        // 排序：经验等级高→低（同级按名字排）；离线视为 -1
        java.util.List<UUID> others = new java.util.ArrayList<>();
        // Collects every member except the leader; the leader is printed separately above, so the
        // loop below never offers buttons against the leader.
        for (UUID m : t.getMembers()) if (!t.isLeader(m)) others.add(m);
        // Levels are read once into this map before sorting, so the comparator sees fixed values.
        // Offline players get -1 so they sort below every online player, even one at level 0.
        java.util.Map<UUID, Integer> lv = new java.util.HashMap<>();
        for (UUID m : others) {
            ServerPlayer sp = p.server.getPlayerList().getPlayer(m);
            lv.put(m, sp != null ? sp.experienceLevel : -1);
        }
        // Sorts by level, highest first, then by memberName using String.compareTo. For example,
        // levels 30, 5 and offline (-1) print in that order, and two members at level 5 print in
        // name order.
        others.sort((a, b) -> {
            int c = Integer.compare(lv.get(b), lv.get(a));   // 经验降序：高级在前
            return c != 0 ? c : t.memberName(a).compareTo(t.memberName(b));
        });
        // Only the empty-roster note is printed here; the loop below then sends nothing.
        if (others.isEmpty()) p.sendSystemMessage(Component.literal("§7队员：§8（暂无队员，可在 [队伍列表] 发申请招人）"));
        // Managers are the leader or a sergeant; everyone else sees the roster with no buttons.
        boolean canManage = isLeader || t.isSergeant(p.getUUID());   // 队长/班长都能管理
        for (UUID m : others) {
            boolean sgt = t.isSergeant(m);
            String name = t.memberName(m);
            net.minecraft.network.chat.MutableComponent line = Component.empty()
                .append(Component.literal(sgt ? "§9◆ 班长：§b" : "§7○ 队员：§f"))
                .append(Component.literal(name))
                .append(Component.literal(onlineMark(p, m)));
            // 队长、班长都能踢人（目标非自己；班长不能踢班长，只能踢队员）
            if (canManage && !m.equals(p.getUUID())) {
                // The leader may kick any listed member. A sergeant may kick only non-sergeants,
                // and never themself because of the equals check above. This matches the rules
                // askKick enforces.
                boolean canKick = isLeader || !sgt;
                if (canKick) {
                    line.append(Component.literal(" "))
                        .append(clickable("§c[踢出]", "/teamhelper kick " + m, "点击将 " + name + " 踢出队伍"));
                }
                // 晋升班长：仅队长，且目标还不是班长
                if (isLeader && !sgt) {
                    // Only the leader gets [晋升], and only beside members who are not yet
                    // sergeants, matching the checks in askPromote.
                    line.append(Component.literal(" "))
                        .append(clickable("§6[晋升]", "/teamhelper promote " + m, "点击晋升 " + name + " 为班长"));
                }
            }
            // Each member's line is sent as its own message, with their buttons attached at the
            // end.
            p.sendSystemMessage(line);
        }
        return 1;
    }

    /** 在线标记：在线/离线（均为灰色）。 */
    private static String onlineMark(ServerPlayer viewer, UUID uuid) {
        // Online means the UUID is currently in the server's player list, and that list is read on
        // every call. Both marks are dark grey and differ only in their text.
        return viewer.server.getPlayerList().getPlayer(uuid) != null ? " §8(在线)" : " §8(离线)";
    }

    /** 每页显示的士兵数 */
    private static final int SOLDIER_PAGE_SIZE = 8;

    /** 队伍士兵列表（分页）：所有存活士兵，可翻页。 */
    private static int sendSoldierList(ServerPlayer p, int page) {
        // A player with no team gets a red error and a result of 0. The soldiers come from
        // TeamSoldiers.collect on every call, so the pages reflect the world as it is now.
        Team t = TeamManager.getTeamOf(p.getUUID());
        if (t == null) {
            p.sendSystemMessage(Component.literal("§c你不在任何队伍中"));
            return 0;
        }
        java.util.List<com.lorrovia.myorderliness.common.api.AbstractSoldier> soldiers =
                TeamSoldiers.collect(p.server, t);
        // With zero soldiers, a notice is printed and no header or page buttons are built.
        int total = soldiers.size();
        if (total == 0) {
            p.sendSystemMessage(Component.literal("§7队伍名下当前没有任何存活士兵"));
            return 1;
        }
        // Rounds up: 17 soldiers with a page size of 8 gives (17 + 7) / 8 = 3 pages.
        int pages = (total + SOLDIER_PAGE_SIZE - 1) / SOLDIER_PAGE_SIZE;
        // A page past the end, typed by hand or clicked on a list that has since shrunk, is
        // clamped. For example, page 5 with 3 pages shows page 3, and the header then reports 3/3.
        page = Math.clamp(page, 1, pages);
        p.sendSystemMessage(Component.literal("§6==== 队伍士兵 §7(共 " + total + " 名 · 第 " + page + "/" + pages + " 页) ===="));
        // Page 3 of 17 starts at index 16, and the loop bound is min(24, 17) = 17, so a single
        // soldier is shown.
        int from = (page - 1) * SOLDIER_PAGE_SIZE;
        for (int i = from; i < Math.min(from + SOLDIER_PAGE_SIZE, total); i++) {
            com.lorrovia.myorderliness.common.api.AbstractSoldier s = soldiers.get(i);
            // The role label comes from the commanding player's rank in this team: leader, then
            // sergeant, and otherwise 队员. An owner who is not a sergeant or the leader also falls
            // into 队员.
            java.util.UUID owner = s.getCommanderUuid();
            String role = t.isLeader(owner) ? "队长" : (t.isSergeant(owner) ? "班长" : "队员");
            // The type label is a translation key made from the lower-cased enum name, such as
            // "soldier.type." plus the name, so each enum constant needs a matching language
            // entry. Every soldier's superior is shown as the team leader.
            p.sendSystemMessage(Component.empty()
                .append(Component.literal("§7[")).append(Component.translatable(
                    "soldier.type." + s.getSoldierType().name().toLowerCase()))
                .append(Component.literal("] §f" + s.getName().getString()))
                .append(Component.literal(" §7兵属:" + t.memberName(owner) + "§8(" + role + ")"))
                .append(Component.literal(" §7上级:" + t.memberName(t.getLeaderUuid()) + "§8(队长)")));
        }
        // The navigation row holds only buttons. On a single page it stays empty and is not sent.
        net.minecraft.network.chat.MutableComponent nav = Component.empty();
        if (page > 1)
            nav.append(clickable("§e[上一页]", "/teamhelper soldiers " + (page - 1), "上一页"));
        // The two-space gap is added only when both [上一页] and [下一页] are present, that is, on a
        // middle page.
        if (page > 1 && page < pages) nav.append(Component.literal("  "));
        if (page < pages)
            nav.append(clickable("§e[下一页]", "/teamhelper soldiers " + (page + 1), "下一页"));
        if (!nav.getSiblings().isEmpty()) p.sendSystemMessage(nav);
        return 1;
    }

    /**
     * 踢人二次确认（第一步）：/teamhelper kick <uuid> → 校验权限 + 给提示与确定/取消可点按钮。
     * 不立即踢，避免误操作。提示中带目标名字与队伍名。
     */
    private static int askKick(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Runs the checks behind the [踢出] buttons before showing the confirmation. confirmKick
        // does not repeat them, so at confirm time the outcome rests on TeamManager.kick alone.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID target = UuidArgument.getUuid(ctx, "member");
        Team t = TeamManager.getTeamOf(p.getUUID());
        // When t is null this is false and the method returns just below, so the t uses further
        // down never see null.
        boolean canManage = t != null && (t.isLeader(p.getUUID()) || t.isSergeant(p.getUUID()));
        if (!canManage) { p.sendSystemMessage(Component.literal("§c只有队长或班长才能踢人")); return 0; }
        // 不能踢自己/队长；目标须是当前成员
        if (!t.isMember(target) || target.equals(p.getUUID()) || t.isLeader(target)) {
            p.sendSystemMessage(Component.literal("§c不能对该玩家进行操作"));
            return 0;
        }
        // 班长只能踢普通队员（不能踢班长）
        if (!t.isLeader(p.getUUID()) && t.isSergeant(target)) {
            // Reached when the caller is a sergeant, not the leader, and the target is also a
            // sergeant.
            p.sendSystemMessage(Component.literal("§c班长只能踢普通队员"));
            return 0;
        }
        // Names both the target and the team, so the player can see whom the click will affect.
        p.sendSystemMessage(Component.literal("§6[踢出确认]§f 确定将 §e" + t.memberName(target) + "§f 踢出队伍 §e[" + t.getName() + "]§f 吗？"));
        // The buttons repeat the target UUID so that confirm and cancel resolve under the same
        // kick <member> argument node.
        p.sendSystemMessage(Component.empty()
            .append(clickable("§a[确定]", "/teamhelper kick " + target + " confirm", "点击确定踢出"))
            .append(Component.literal("  "))
            .append(clickable("§c[取消]", "/teamhelper kick " + target + " cancel", "点击取消，不做任何操作")));
        return 1;
    }

    /** 踢人二次确认（第二步）：…confirm → 真正执行踢出（TeamManager.kick）。 */
    private static int confirmKick(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Reads the UUID again from the confirm path and passes the decision to TeamManager.kick;
        // any error text is shown through fail.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID target = UuidArgument.getUuid(ctx, "member");
        String err = TeamManager.kick(p, target);
        return fail(p, err);
    }

    /**
     * 晋升二次确认（第一步）：/teamhelper promote <uuid> → 校验队长 + 给提示与确定/取消可点按钮。
     * 提示中带目标名字与队伍名。
     */
    private static int askPromote(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The checks are: the caller leads a team; the target is a member and not the caller; and
        // the target is not already a sergeant. Each failure sends its own message and returns 0.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID target = UuidArgument.getUuid(ctx, "member");
        Team t = TeamManager.getTeamOf(p.getUUID());
        if (t == null || !t.isLeader(p.getUUID())) { p.sendSystemMessage(Component.literal("§c只有队长才能晋升班长")); return 0; }
        if (!t.isMember(target) || target.equals(p.getUUID())) { p.sendSystemMessage(Component.literal("§c不能对该玩家进行操作")); return 0; }
        if (t.isSergeant(target)) { p.sendSystemMessage(Component.literal("§c该玩家已经是班长了")); return 0; }
        p.sendSystemMessage(Component.literal("§6[晋升确认]§f 确定将 §e" + t.memberName(target) + "§f 晋升为队伍 §e[" + t.getName() + "]§f 的班长吗？"));
        p.sendSystemMessage(Component.empty()
            .append(clickable("§a[确定]", "/teamhelper promote " + target + " confirm", "点击确定晋升"))
            .append(Component.literal("  "))
            .append(clickable("§c[取消]", "/teamhelper promote " + target + " cancel", "点击取消，不做任何操作")));
        return 1;
    }

    /** 晋升二次确认（第二步）：…confirm → 真正执行晋升（TeamManager.promote）。 */
    private static int confirmPromote(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Like confirmKick, this skips the ask-step checks and relies on TeamManager.promote's
        // result.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID target = UuidArgument.getUuid(ctx, "member");
        String err = TeamManager.promote(p, target);
        return fail(p, err);
    }

    /** 取消动作通用：提示"已取消…操作"。 */
    private static int cancelAction(ServerPlayer p, String action) {
        // Shared by the cancel branches of kick, promote and hostile; the action word fills the
        // message, for example "已取消踢出操作".
        p.sendSystemMessage(Component.literal("§7已取消" + action + "操作"));
        return 1;
    }

    /**
     * 目标队伍列表：所有其他队伍 + 敌对状态标注。
     *   队长可点 [设为敌对] → /teamhelper hostile <队长uuid>，或对已宣战的队伍点 [取消敌对]。
     */
    private static int sendTargetsList(ServerPlayer p) {
        // Every player in a team can view this list; only leaders get action buttons, and other
        // players see a note at the end.
        Team mine = TeamManager.getTeamOf(p.getUUID());
        if (mine == null) { p.sendSystemMessage(Component.literal("§c你不在任何队伍中，先创建或加入一支队伍")); return 0; }
        boolean isLeader = mine.isLeader(p.getUUID());
        p.sendSystemMessage(Component.literal("§6======== 目标队伍（§c红色=敌对§6）========"));
        boolean any = false;
        for (Team t : TeamManager.allTeams()) {
            // Teams are compared by leader UUID, which is how this class identifies a team
            // everywhere, including the hostile and peace arguments.
            if (t.getLeaderUuid().equals(mine.getLeaderUuid())) continue;   // 跳过自己
            any = true;
            // Hostility is one-way: each team keeps its own declarations, so both directions are
            // checked separately.
            boolean mineDeclared = mine.isHostileWith(t.getLeaderUuid());   // 我对它宣战
            boolean theyDeclared = t.isHostileWith(mine.getLeaderUuid());   // 它对我宣战
            // The red "[敌对]" prefix appears when either side has declared. The suffix then tells
            // apart mutual hostility, a declaration only by them, and a declaration only by us; a
            // team with neither gets the plain yellow line.
            String base = "§c[敌对] §c[" + t.getName() + "] §7队长: " + t.memberName(t.getLeaderUuid())
                + " §8· " + (t.getMembers().size() - 1) + " 名队员";
            net.minecraft.network.chat.MutableComponent line;
            if (mineDeclared && theyDeclared)
                line = Component.literal(base + " §c· 互相敌对");                  // 双方宣战
            else if (theyDeclared)
                line = Component.literal(base + " §c· 该队将你设为敌对");             // 仅它对我宣战
            else if (mineDeclared)
                line = Component.literal(base);                                    // 仅我单方宣战
            else
                line = Component.literal("§e[" + t.getName() + "] §7队长: " + t.memberName(t.getLeaderUuid())
                    + " §8· " + (t.getMembers().size() - 1) + " 名队员");
            // 操作按钮（仅队长）：我已宣战 → [取消敌对]（对方若也宣战过，其宣战不受影响）
            if (mineDeclared && isLeader) {
                // [取消敌对] appears when we have declared, and [设为敌对] only when neither side has.
                // When only the other team has declared, no button appears, though askHostile
                // checks only our own declaration and would accept that case if typed.
                line.append(Component.literal(" "))
                    .append(clickable("§a[取消敌对]", "/teamhelper peace " + t.getLeaderUuid(),
                        "点击取消你对该队伍的敌对宣战（对方若也宣战过，其宣战不受影响）"));
            } else if (!mineDeclared && !theyDeclared && isLeader) {
                // 只有队长能宣战；双方皆未宣战才提供 [设为敌对]
                line.append(Component.literal(" "))
                    .append(clickable("§c[设为敌对]", "/teamhelper hostile " + t.getLeaderUuid(),
                        "点击将该队伍设为敌对目标（对方全队会收到通知）"));
            }
            // Each other team is sent as its own message, with any button already appended.
            p.sendSystemMessage(line);
        }
        // any stays false when the only team is the caller's own, since that team is skipped
        // above.
        if (!any) p.sendSystemMessage(Component.literal("§7当前没有其他队伍"));
        // The note is sent at the end, after the list, to explain why the lines have no buttons.
        if (!isLeader) p.sendSystemMessage(Component.literal("§7只有队长才能设置/取消敌对"));
        return 1;
    }

    /** 设敌二次确认（第一步）：/teamhelper hostile <队长uuid> → 校验队长 + 提示 + 确定/取消可点。 */
    private static int askHostile(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The checks are: the caller is a leader; the target UUID leads an existing team that is
        // not ours; and we have not already declared. The other side's declaration does not block
        // this.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID target = UuidArgument.getUuid(ctx, "leader");
        Team mine = TeamManager.getTeamOf(p.getUUID());
        if (mine == null || !mine.isLeader(p.getUUID())) {
            p.sendSystemMessage(Component.literal("§c只有队长才能设置敌对队伍")); return 0; }
        // The lookup goes only by leader UUID, so a member's UUID finds no team and is reported as
        // invalid.
        Team t = TeamManager.getTeamByLeader(target);
        if (t == null || target.equals(mine.getLeaderUuid())) { p.sendSystemMessage(Component.literal("§c该队伍不存在或无效")); return 0; }
        if (mine.isHostileWith(target)) { p.sendSystemMessage(Component.literal("§c已经与该队伍敌对了")); return 0; }
        p.sendSystemMessage(Component.literal("§6[敌对确认]§f 确定将队伍 §e[" + t.getName() + "]§f 设为§c敌对§f吗？对方全队将收到通知！"));
        p.sendSystemMessage(Component.empty()
            .append(clickable("§a[确定]", "/teamhelper hostile " + target + " confirm", "点击确定设为敌对"))
            .append(Component.literal("  "))
            .append(clickable("§c[取消]", "/teamhelper hostile " + target + " cancel", "点击取消，不做任何操作")));
        return 1;
    }

    /** 设敌二次确认（第二步）：…confirm → 真正设敌对（TeamManager.setHostile）。 */
    private static int confirmHostile(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The confirm step calls TeamManager.setHostile directly, without the checks made in
        // askHostile.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID target = UuidArgument.getUuid(ctx, "leader");
        String err = TeamManager.setHostile(p, target);
        return fail(p, err);
    }

    /**
     * 取消敌对二次确认（第一步）：/teamhelper peace <对方队长uuid> → 校验队长及己方宣战 + 提示 + 确定/取消可点。
     */
    private static int askPeace(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Requires only that we lead a team and have declared against the target team; whether
        // they have declared against us plays no part here.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID target = UuidArgument.getUuid(ctx, "leader");
        Team mine = TeamManager.getTeamOf(p.getUUID());
        if (mine == null || !mine.isLeader(p.getUUID())) {
            p.sendSystemMessage(Component.literal("§c只有队长才能取消敌对")); return 0; }
        Team t = TeamManager.getTeamByLeader(target);
        if (t == null || !mine.isHostileWith(target)) {
            p.sendSystemMessage(Component.literal("§c你没有将该队伍设为敌对")); return 0; }
        p.sendSystemMessage(Component.literal(
            "§6[和解确认]§f 确定取消对队伍 §e[" + t.getName() + "]§f 的敌对宣战吗？§7（若对方也宣战过你，其宣战不受影响）"));
        p.sendSystemMessage(Component.empty()
            .append(clickable("§a[确定]", "/teamhelper peace " + target + " confirm", "点击确定取消敌对"))
            .append(Component.literal("  "))
            .append(clickable("§c[取消]", "/teamhelper peace " + target + " cancel", "点击取消，敌对关系保持不变")));
        return 1;
    }

    /** 和解二次确认（第二步）：…confirm → 取消己方宣战（TeamManager.cancelHostile）。 */
    private static int confirmPeace(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only our own declaration is withdrawn, so the other team's declaration, if any, still
        // applies afterwards.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        UUID target = UuidArgument.getUuid(ctx, "leader");
        String err = TeamManager.cancelHostile(p, target);   // 只撤回自己那方
        return fail(p, err);
    }

    /** 取消和解：不做任何操作。 */
    private static int cancelPeace(ServerPlayer p) {
        // Kept separate from cancelAction so the message can say that the hostility remains
        // unchanged.
        p.sendSystemMessage(Component.literal("§7已取消，敌对关系保持不变"));
        return 1;
    }

    // —— 可点击文本 builder ——
    public static MutableComponent clickable(String text, ChatFormatting color, String command, String hover) {
        // Underlines the text and applies one colour. A click runs the command as the clicking
        // player, and hovering shows the hint. Used by showMenu.
        return Component.literal(text).withStyle(s -> s.withColor(color).withUnderlined(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /**
     * The variant without a colour: the colour comes from § codes inside the text, as in "§c[踢出]".
     * The underline and click behaviour are the same as above.
     */
    public static MutableComponent clickable(String text, String command, String hover) {
        return Component.literal(text).withStyle(s -> s.withUnderlined(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

}
