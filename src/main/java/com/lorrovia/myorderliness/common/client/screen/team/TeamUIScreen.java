/*
 * Shows a client team-management screen. accept receives each server TeamDataSyncPayload,
 * toSnapshot flattens it into string bindings plus per-list id lists, and the result is cached in
 * a static volatile field shared by all instances. rebuild lays out a tab strip and renders the
 * current tab's template against that snapshot, using click handlers from buildHandlers. Simple
 * actions send a TeamActionPayload at once, while destructive ones store a "label|action|param"
 * string in pending, which rebuild shows as a confirm bar. Opening the screen and switching tabs
 * each request a fresh snapshot, and input text survives rebuilds.
 */
package com.lorrovia.myorderliness.common.client.screen.team;

import com.lorrovia.myorderliness.common.network.team.TeamActionPayload;
import com.lorrovia.myorderliness.common.network.team.TeamDataRequestPayload;
import com.lorrovia.myorderliness.common.network.team.TeamDataSyncPayload;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraButton;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraFocusManager;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraInputState;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraLabel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraPanel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraScreen;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraTemplate;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraTemplateRenderer;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 组队助手客户端 UI（Tessera 外壳 + template 工具页）。
 *
 * <p>四个 tab 的内容由 {@code myorderliness:ui/team_tab0~3} 模板构建，
 * 数据是 name→value 字符串绑定，由服务端 {@link TeamDataSyncPayload} 快照填充；
 * 按钮回调由 {@link #buildHandlers} 按快照生成。
 */
public class TeamUIScreen extends TesseraScreen {
    // ===== 快照/模板数据层 =====
    private static final String[] TAB_NAMES = {"我的队伍", "队伍列表", "目标队伍", "队伍士兵"};

    /** name→value 快照，供 TesseraTemplateRenderer 绑定与动态列表生成索引模板后缀 */
    public static final class Snapshot {
        /**
         * Row data uses "prefix.field.i" keys next to a count key holding the list size, and
         * booleans are stored as "true"/"false": two members give "members"="2" with "m.name.0"
         * and "m.name.1".
         */
        public final Map<String, String> bindings = new LinkedHashMap<>();
        /** 我的队伍成员 uuid，用于生成踢出/晋升回调 */
        public final List<String> memberUuids = new ArrayList<>();
        /**
         * These lists keep payload row order, so index i matches the row keys with suffix i;
         * buildHandlers turns each entry into handler names.
         */
        public final List<String> teamLeaderUuids = new ArrayList<>();
        public final List<String> targetLeaderUuids = new ArrayList<>();
        public final List<String> playerUuids = new ArrayList<>();
        public final List<String> personalTargetUuids = new ArrayList<>();
        public final List<Long> appIds = new ArrayList<>();
    }

    /** 快照缓存（服务端 payload 到达后写入） */
    private static volatile Snapshot cache = null;

    /**
     * Replaced by every rebuild; it stays null until init first runs, which render and the input
     * methods check for.
     */
    private TesseraPanel root;

    /**
     * The cache is replaced even when the screen is closed; an open instance rebuilds through
     * execute so widget changes run on the client main thread.
     */
    public static void accept(TeamDataSyncPayload p) {
        cache = toSnapshot(p);
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof TeamUIScreen s) {
            mc.execute(s::rebuild);
        }
    }

    private static Snapshot toSnapshot(TeamDataSyncPayload p) {
        Snapshot s = new Snapshot();
        Map<String, String> b = s.bindings;

        b.put("hasTeam", bool(p.hasTeam()));
        b.put("noTeam", bool(!p.hasTeam()));
        b.put("isLeader", bool(p.isLeader()));
        b.put("teamName", p.teamName());
        b.put("myRole", p.myRole());
        b.put("memberCount", p.memberCount());

        // 我的队伍成员列表
        b.put("members", String.valueOf(p.members().size()));
        for (int i = 0; i < p.members().size(); i++) {
            TeamDataSyncPayload.MemberRow m = p.members().get(i);
            s.memberUuids.add(m.uuid());
            b.put("m.tag." + i, m.tag());
            b.put("m.name." + i, m.name());
            b.put("m.roleName." + i, m.roleName());
            b.put("m.onlineMark." + i, m.onlineMark());
            b.put("m.uuid." + i, m.uuid());
            b.put("m.canKick." + i, bool(m.canKick()));
            b.put("m.canPromote." + i, bool(m.canPromote()));
        }

        // 入队申请
        b.put("hasApps", bool(!p.apps().isEmpty()));
        b.put("appsCount", String.valueOf(p.apps().size()));
        // "apps" and "appsCount" both carry the list size.
        b.put("apps", String.valueOf(p.apps().size()));
        for (int i = 0; i < p.apps().size(); i++) {
            TeamDataSyncPayload.AppRow a = p.apps().get(i);
            s.appIds.add(a.id());
            b.put("a.id." + i, String.valueOf(a.id()));
            b.put("a.name." + i, a.name());
        }

        // 队伍列表
        b.put("hasTeams", bool(!p.teams().isEmpty()));
        b.put("teams", String.valueOf(p.teams().size()));
        for (int i = 0; i < p.teams().size(); i++) {
            TeamDataSyncPayload.TeamRow t = p.teams().get(i);
            s.teamLeaderUuids.add(t.leader());
            b.put("t.name." + i, t.name());
            b.put("t.leaderName." + i, t.leaderName());
            b.put("t.memberCount." + i, String.valueOf(t.memberCount()));
            b.put("t.leader." + i, t.leader());
            b.put("t.canApply." + i, bool(t.canApply()));
            b.put("t.isOwn." + i, bool(t.isOwn()));
        }

        // 目标队伍（敌对状态）
        b.put("hasTargets", bool(!p.targets().isEmpty()));
        b.put("targets", String.valueOf(p.targets().size()));
        for (int i = 0; i < p.targets().size(); i++) {
            TeamDataSyncPayload.TargetRow t = p.targets().get(i);
            s.targetLeaderUuids.add(t.leader());
            b.put("tg.name." + i, t.name());
            b.put("tg.leaderName." + i, t.leaderName());
            b.put("tg.hostile." + i, bool(t.hostile()));
            b.put("tg.stateText." + i, t.stateText());
            b.put("tg.leader." + i, t.leader());
            b.put("tg.canHostile." + i, bool(t.canHostile()));
            b.put("tg.canPeace." + i, bool(t.canPeace()));
        }

        // 玩家列表
        b.put("hasPlayers", bool(!p.players().isEmpty()));
        b.put("players", String.valueOf(p.players().size()));
        for (int i = 0; i < p.players().size(); i++) {
            TeamDataSyncPayload.PlayerRow pl = p.players().get(i);
            s.playerUuids.add(pl.uuid());
            b.put("p.name." + i, pl.name());
            b.put("p.uuid." + i, pl.uuid());
            b.put("p.canTarget." + i, bool(pl.canTarget()));
            b.put("p.targeted." + i, bool(pl.alreadyTargeted()));
        }

        // 个人打击名单
        b.put("hasPersonal", bool(!p.personalTargets().isEmpty()));
        b.put("noPersonal", bool(p.personalTargets().isEmpty()));
        b.put("personal", String.valueOf(p.personalTargets().size()));
        for (int i = 0; i < p.personalTargets().size(); i++) {
            TeamDataSyncPayload.PersonalTargetRow ph = p.personalTargets().get(i);
            s.personalTargetUuids.add(ph.uuid());
            b.put("ph.name." + i, ph.name());
            b.put("ph.uuid." + i, ph.uuid());
        }

        // 队伍士兵
        b.put("hasSoldiers", bool(!p.soldiers().isEmpty()));
        // Unlike hasSoldiers, noSoldiers is true only for a player in a team whose soldier list is
        // empty, so a player with no team gets false for both.
        b.put("noSoldiers", bool(p.hasTeam() && p.soldiers().isEmpty()));
        b.put("soldierCount", String.valueOf(p.soldiers().size()));
        b.put("soldiers", String.valueOf(p.soldiers().size()));
        for (int i = 0; i < p.soldiers().size(); i++) {
            TeamDataSyncPayload.SoldierRow sol = p.soldiers().get(i);
            // The soldier type is translated on the client at snapshot time by looking up
            // "soldier.type." plus the raw type, so the binding holds display text.
            b.put("s.type." + i, I18n.get("soldier.type." + sol.type()));
            b.put("s.name." + i, sol.name());
            b.put("s.owner." + i, sol.owner());
            b.put("s.ownerRole." + i, sol.ownerRole());
            b.put("s.leader." + i, sol.leaderName());
        }
        return s;
    }

    private static String bool(boolean v) { return v ? "true" : "false"; }

    // ===== 屏内 UI =====
    private int tab = 0;
    /**
     * Holds "label|action|param" for a destructive action awaiting confirmation; null means no
     * confirm bar is shown.
     */
    private String pending;

    /** 输入框状态单独保存：rebuild 会重建 widget，否则输入文字会在重建时丢失 */
    private final Map<String, TesseraInputState> inputStates = new HashMap<>();

    public TeamUIScreen() {
        super(Component.literal("组队助手"));
    }

    /**
     * Runs on first open and again whenever the screen is resized, each time sending a data
     * request and then building from whatever is already cached.
     */
    @Override
    protected void init() {
        // 打开时向服务端请求最新快照
        PacketDistributor.sendToServer(TeamDataRequestPayload.INSTANCE);
        rebuild();
    }

    /** 重建整个 UI（切换 tab、快照到达、确认/取消等场景，输入状态保持） */
    private void rebuild() {
        // Read once so the whole build uses one snapshot even if accept swaps the cache meanwhile.
        Snapshot s = cache;
        // 根据屏幕尺寸计算 UI 面板尺寸和位置
        int pw = Math.min(width - 40, 440);
        int ph = Math.min(height - 40, 320);
        int px = (width - pw) / 2;
        int py = (height - ph) / 2;
        // The inner width removes the 1-pixel border and 6-pixel padding on both sides: a 500x300
        // screen gives pw 440, ph 260, px 30, py 20 and iw 426.
        int iw = pw - 14;

        root = TesseraPanel.column(px, py, pw, ph).background(0xFF17120D).border(1, 0xFFA0642C).padding(6).gap(6);
        root.add(new TesseraLabel(0, 0, iw, 10, "组队助手   (ESC 关闭)").color(0xFFF0B27A).fontSize(8));

        // tab 标签条
        TesseraPanel tabs = TesseraPanel.row(0, 0, iw, 16);
        // Integer division shares iw among the four tabs: with iw 426 each tab slot is 106 wide
        // and its button 104.
        int tabW = iw / TAB_NAMES.length;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final int idx = i;
            final TesseraButton btn = new TesseraButton(0, 0, tabW - 2, 15).label(TAB_NAMES[i]);
            if (i == tab) btn.bgColor(0xFF5A3A1A);
            btn.onClick(() -> {
                // Switching tab drops any pending confirmation, so it cannot be confirmed from
                // another page.
                tab = idx; pending = null; rebuild();
                // 切换 tab 时向服务端请求最新数据
                PacketDistributor.sendToServer(TeamDataRequestPayload.INSTANCE);
            });
            tabs.add(btn);
        }
        root.add(tabs);

        // No snapshot has arrived yet, so only a waiting label is shown until accept rebuilds.
        if (s == null) {
            root.add(new TesseraLabel(0, 0, iw, 12, "正在从服务器获取队伍数据…").color(0xFFC2AD8E).fontSize(7));
        } else {
            Map<String, Runnable> handlers = new HashMap<>();
            buildHandlers(s, handlers);
            // The template is chosen by tab index, team_tab0 to team_tab3; missing binding keys
            // come back as null from Map.get, and the 100 height is a starting size replaced below
            // when the content reports a positive height.
            TesseraPanel content = TesseraTemplateRenderer.build(
                    TesseraTemplate.load("myorderliness:ui/team_tab" + tab),
                    s.bindings::get, handlers, null, inputStates, 0, 0, iw, 100);
            if (content == null) {
                root.add(new TesseraLabel(0, 0, iw, 12, "⚠ 页面模板构建失败，请查日志 [TesseraUI]")
                        .color(0xFFC9533D).fontSize(7));
            } else {
                // 根据内容自适应高度
                int ch = content.fitContentHeight();
                if (ch > 0) {
                    // Caps content height at ph - 60, which is 200 when ph is 260; the rest of the
                    // column holds the title, tab strip and confirm bar.
                    content.setSize(iw, Math.min(ch, ph - 60));
                    content.layout();
                }
                root.add(content);
            }
        // 破坏性操作二次确认：在内容下方追加确认条
        if (pending != null) {
            // The confirm bar is built only inside the snapshot branch, so it appears once data
            // exists. A limit of 3 keeps a trailing empty param: "…|1|" splits into the label, "1"
            // and "".
            String[] parts = pending.split("\\|", 3);
            TesseraPanel confirm = TesseraPanel.row(0, 0, iw, 16);
            confirm.add(new TesseraLabel(0, 0, iw - 90, 14, "确定要" + parts[0] + "吗？")
                    .color(0xFFF0B27A).fontSize(7));
            TesseraButton ok = new TesseraButton(0, 0, 42, 15).label("确定").bgColor(0xFF2A4A22);
            // Confirming sends the stored action code and param, then clears pending and rebuilds
            // without the bar.
            ok.onClick(() -> { send(Integer.parseInt(parts[1]), parts[2]); pending = null; rebuild(); });
            confirm.add(ok);
            TesseraButton no = new TesseraButton(0, 0, 42, 15).label("取消").bgColor(0xFF4A2222);
            no.onClick(() -> { pending = null; rebuild(); });
            confirm.add(no);
            root.add(confirm);
            }
        }
        // Layout runs after every child has been added, so the column positions them all in one
        // pass.
        root.layout();
    }

    /**
     * 为当前快照构建按钮回调表：name → Runnable。
     * send(action, param) 在回调触发时调用。
     */
    private void buildHandlers(Snapshot s, Map<String, Runnable> handlers) {
        // A missing input state sends an empty name; the field's state is reset before sending, so
        // the next rebuild shows it empty.
        handlers.put("doCreate", () -> {
            var st = inputStates.get("createName");
            String name = st != null ? st.text : "";
            inputStates.put("createName", new TesseraInputState());
            send(TeamActionPayload.ACTION_CREATE, name);
        });
        // Leaving goes through confirmation and carries an empty param.
        handlers.put("doLeave", () -> { pending = "退出队伍（队长退出将解散全队）|1|"; rebuild(); });

        // 我的队伍——踢出 / 晋升（需二次确认）
        for (String uuid : s.memberUuids) {
            // Handler names join an action prefix to the member uuid, one pair per member; the
            // number inside the pending string is the action code parsed on confirmation.
            handlers.put("kick_" + uuid, () -> { pending = "将其踢出队伍|5|" + uuid; rebuild(); });
            handlers.put("promote_" + uuid, () -> { pending = "将其晋升为班长|6|" + uuid; rebuild(); });
        }
        // 申请审批（按申请 id 定位）
        for (Long id : s.appIds) {
            // Approve and deny skip confirmation and send the application id as a decimal string.
            handlers.put("approve_" + id, () -> send(TeamActionPayload.ACTION_APPROVE, String.valueOf(id)));
            handlers.put("deny_" + id, () -> send(TeamActionPayload.ACTION_DENY, String.valueOf(id)));
        }
        // 队伍列表——申请加入
        for (String uuid : s.teamLeaderUuids) {
            // Applying also sends straight away, with the leader uuid as its param.
            handlers.put("apply_" + uuid, () -> send(TeamActionPayload.ACTION_APPLY, uuid));
        }
        // 目标队伍——设为敌对 / 取消敌对（需二次确认）
        for (String uuid : s.targetLeaderUuids) {
            handlers.put("hostile_" + uuid, () -> { pending = "将该队伍设为敌对（对方全队将收到通知）|7|" + uuid; rebuild(); });
            handlers.put("peace_" + uuid, () -> { pending = "取消对该队的敌对宣战|8|" + uuid; rebuild(); });
        }
        // 玩家——个人打击（需二次确认）
        for (String uuid : s.playerUuids) {
            handlers.put("tp_" + uuid, () -> { pending = "将该玩家（含其麾下士兵）设为打击目标|9|" + uuid; rebuild(); });
        }
        // 个人打击名单——取消（需二次确认）
        for (String uuid : s.personalTargetUuids) {
            handlers.put("ph_" + uuid, () -> { pending = "取消对该玩家的打击目标|10|" + uuid; rebuild(); });
        }
    }

    private void send(int action, String param) {
        // A null param is sent as an empty string.
        PacketDistributor.sendToServer(new TeamActionPayload(action, param == null ? "" : param));
    }

    @Override
    protected TesseraPanel tesseraRoot() { return root; }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // Drawing order puts the background under the panel, then Tessera overlays above the
        // panel, and the superclass render last.
        renderBackground(g, mx, my, delta);
        if (root != null) root.render(g, mx, my);
        // Tessera overlays (dropdowns etc.)
        renderTesseraOverlays(g, mx, my);
        super.render(g, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Dispatch to tesseraRoot first
        if (root != null && root.mouseClicked(mx, my, btn)) return true;
        // Clicks the panel does not consume fall through to the default screen handling.
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Dispatch to focused widget first, then root tree
        TesseraWidget focused = TesseraFocusManager.focused();
        if (focused != null && focused.charTyped(c, mods)) return true;
        if (root != null && root.charTyped(c, mods)) return true;
        return super.charTyped(c, mods);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The panel sees keys first, so Escape and other keys reach the superclass only if the
        // panel does not consume them.
        if (root != null && root.keyPressed(key, scan, mods)) return true;
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
