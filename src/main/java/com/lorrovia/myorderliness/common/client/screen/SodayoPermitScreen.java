/*
 * Client-side permit screen that lets the player pick one vehicle from a list built from the
 * menu's soldiers, then send go-to, patrol, return or deauthorize packets carrying the menu's
 * container id. rebuild() discards and recreates the whole panel tree from a template, filling
 * per-row bindings and pick_<id> click handlers from menu.groupByVehicle(). tick() compares a
 * roster signature and rebuilds only when vehicles, their navigation/patrol flags or the selection
 * change; otherwise it just refreshes the status line. Coordinate text lives in inputStates, which
 * is passed to the template renderer and read back by id. After each command, a timed flash
 * message overrides the status line for FLASH_MS.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.client.menu.SodayoPermitMenu;
import com.lorrovia.myorderliness.common.network.SodayoDeauthorizePayload;
import com.lorrovia.myorderliness.common.network.SodayoGoToPayload;
import com.lorrovia.myorderliness.common.network.SodayoPatrolPayload;
import com.lorrovia.myorderliness.common.network.SodayoReturnPayload;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraFocusManager;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraInputState;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraLabel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraModel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraPanel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraScreen;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraTemplate;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraTemplateRenderer;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * X-SODA.yo 配车许可证 GUI —— TesseraUI 实现。
 *
 * <h3>两层输入模型</h3>
 * <ol>
 *   <li><b>选车</b>：点击列表里的车整行 → 设定 {@link #selectedVehicleId}。
 *       带 {@code selected} 标记，再次点击取消。</li>
 *   <li><b>下命令</b>：选好车后在坐标框输入 X/Z → 点“前往”下发
 *       {@link SodayoGoToPayload}。</li>
 * </ol>
 * “召回”只需选中车后点击，无需坐标框。
 *
 * <h3>交互</h3>
 * <ul>
 *   <li>选中行：左侧 “»” 标记 + 选中样式类</li>
 *   <li>每次命令后状态条即时反馈</li>
 * </ul>
 */
public class SodayoPermitScreen extends TesseraScreen
        implements MenuAccess<SodayoPermitMenu> {

    // ===================== 布局常量 =====================

    private static final int PANEL_W = 300;
    /**
     * Used both as the root column gap and in the height sum inside rebuild, so changing it
     * resizes the window.
     */
    private static final int GAP = 5;

    /**
     * ARGB colours, with the high byte as alpha; 0xC0 makes the window background partly
     * transparent.
     */
    private static final int WINDOW_BG        = 0xC0101010;
    private static final int TITLE_COLOR      = 0xFFFFFFFF;
    private static final int HINT_COLOR       = 0xFFA0A0A0;
    private static final int OK_COLOR         = 0xFF7FD06A;
    private static final int ERR_COLOR        = 0xFFE07A6A;

    /**
     * sanitize keeps at most MAX_COORD_LEN - 1 = 9 digits plus an optional minus sign, matching
     * readCoord's \d{1,9}. Nine digits (up to 999,999,999) always fit in an int.
     */
    private static final int MAX_COORD_LEN    = 10;
    /**
     * Flash lifetime in wall-clock milliseconds, checked against System.currentTimeMillis() in
     * applyStatus.
     */
    private static final long FLASH_MS        = 1500L;

    /**
     * Sentinel meaning no selection, compared with == everywhere a selection is required.
     */
    private static final int VEHICLE_NONE     = -1;

    /** 行样式类名。 */
    private static final String ROW_CLASS     = "vrow";
    /**
     * Passed to the template through the v.cls.<row> binding for the selected row only.
     */
    private static final String ROW_CLASS_SEL = "vrow-sel";
    /** 选中行左侧“»”前缀。 */
    private static final String ROW_MARK      = "» ";

    // ===================== 运行时字段 =====================

    private final SodayoPermitMenu menu;

    /**
     * Replaced on every rebuild and null until the first one, which is why render and the input
     * handlers check it.
     */
    private TesseraPanel root;
    /**
     * Null before the first rebuild; applyStatus returns early in that case.
     */
    private TesseraLabel statusLabel;

    /**
     * The same map instance is handed to every template build, and readCoord/sanitize look up
     * entries by the ids "x" and "z".
     */
    private final java.util.Map<String, TesseraInputState> inputStates = new java.util.HashMap<>();

    /** 当前选中车；VEHICLE_NONE 表示未选。 */
    private int selectedVehicleId = VEHICLE_NONE;

    /** 上次 rebuild 时的车辆/状态签名 —— 变化才重构。 */
    private String rosterSig = "";

    /**
     * Null means no message is pending; applyStatus resets it once flashUntil has passed.
     */
    private String flash;
    private boolean flashError;
    private long flashUntil;

    // ===================== 构造 =====================

    public SodayoPermitScreen(SodayoPermitMenu menu, Inventory playerInv, Component title) {
        super(title);
        this.menu = menu;
    }

    // ===================== TesseraScreen 钩子 =====================

    @Override
    protected void init() {
        // 先走 beforeInit() 钩子清旧状态，再 rebuild
        beforeInit();
        // width and height are already set when init runs, and rebuild derives the panel size from
        // them.
        rebuild();
    }

    // ===================== 构建 =====================

    private void rebuild() {
        // The old widget tree is about to be thrown away, so focus is dropped first; otherwise
        // charTyped would keep routing keys to a widget that is no longer shown.
        com.lorrovia.myorderliness.lib.TesseraUI.TesseraFocusManager.clear();
        // The 12 subtracted for iw is the root's padding(6) on both sides. For example, width 280
        // gives pw = min(240, 300) = 240 and iw = 228.
        int pw = Math.min(this.width - 40, PANEL_W);
        int iw = pw - 12; // 内部可用宽度

        // 模板引用的按钮回调
        java.util.Map<String, Runnable> handlers = new java.util.HashMap<>();
        // Keys are the action names the template refers to; buildRoster adds pick_<id> entries to
        // this same map.
        handlers.put("doGo",     this::onGo);
        handlers.put("doPatrol", this::onPatrol);
        handlers.put("doReturn", this::onReturn);
        handlers.put("doDeauth", this::onDeauthorize);

        java.util.Map<String, Consumer<String>> inputHandlers = new java.util.HashMap<>();
        // The callbacks ignore the string they receive and re-clean the stored input state by id.
        inputHandlers.put("onX",     s -> sanitize("x"));
        inputHandlers.put("onZ",     s -> sanitize("z"));
        // Submitting the input behaves exactly like pressing Go, including its selection and
        // coordinate checks.
        inputHandlers.put("submitGo", s -> onGo());

        // 动态车辆列表绑定（v.text / v.id / v.cls）
        java.util.LinkedHashMap<String, String> bindings = new java.util.LinkedHashMap<>();
        // Must run before the template build, because it fills both the row bindings and the
        // per-vehicle pick handlers the template binds to.
        buildRoster(bindings, handlers);

        // 载入 + 绑定内容模板
        var tpl = TesseraTemplate.load("myorderliness:ui/sodayo_permit");
        // The height of 100 is only a starting value; the real height is measured with
        // fitContentHeight below.
        TesseraPanel content = TesseraTemplateRenderer.build(
                tpl, TesseraModel.of(bindings),
                handlers, inputHandlers, inputStates, 0, 0, iw, 100);
        // A null result falls back to a single error label, so the window is not left empty.
        if (content == null) {
            // 模板构建失败 → 退成文本提示，避免整屏空白
            content = TesseraPanel.column(0, 0, iw, 10);
            content.add(new TesseraLabel(0, 0, iw, 10, "⚠ 页面模板构建失败，请查日志 [TesseraUI]")
                    .color(ERR_COLOR).fontSize(7));
        }
        // Clamped to at least 10 so an empty template still takes up a row.
        int contentH = Math.max(content.fitContentHeight(), 10);
        content.setSize(iw, contentH);
        content.layout();

        // 根面板：标题 + 内容 + 状态 —— 高=headerH + contentH + gap + statusH
        int inner = 15 + contentH + GAP + 10; // 标题行+contentH+状态行
        // Example: contentH 60 gives inner = 15 + 60 + 5 + 10 = 90 and ph = min(height - 40, 102).
        // On short windows ph is capped and the panel stays centred by px/py.
        int ph = Math.min(this.height - 40, inner + 12);
        int px = (this.width - pw) / 2;
        int py = (this.height - ph) / 2;
        this.root = TesseraPanel.column(px, py, pw, ph)
                .background(WINDOW_BG)
                .padding(6)
                .gap(GAP);

        this.root.add(new TesseraLabel(0, 0, iw, 10, this.getTitle().getString())
                .color(TITLE_COLOR).fontSize(8));
        this.root.add(content);

        // Starts empty; applyStatus fills in the text and colour.
        this.statusLabel = new TesseraLabel(0, 0, iw, 10, "")
                .color(HINT_COLOR).fontSize(7);
        this.root.add(statusLabel);

        // The status text is set before layout, so the final layout pass includes it.
        applyStatus();
        this.root.layout();
        // Taken after the build, so the next tick sees no change and does not rebuild again.
        this.rosterSig = rosterSignature();
    }

    /**
     * 为模板填车辆行绑定 + 注册点击 handler；
     * 同时校验 {@link #selectedVehicleId} 仍存在，否则清 selection。
     */
    private void buildRoster(java.util.Map<String, String> bindings,
                             java.util.Map<String, Runnable> handlers) {
        // Maps each vehicle id to a list of soldier indices, which are later passed to
        // isNavigating/isPatrolling.
        var groups = menu.groupByVehicle();

        // 选中车已不在列表 → 自动清。
        if (selectedVehicleId != VEHICLE_NONE && !groups.containsKey(selectedVehicleId)) {
            // A vehicle that has left the roster is deselected before the rows are built, so no
            // row is marked and commands are not sent for it.
            selectedVehicleId = VEHICLE_NONE;
        }

        List<Integer> vehicleIds = new ArrayList<>(groups.keySet());
        // The row count the template repeats over; rows are bound by index 0..n-1 and displayed
        // numbered from 1.
        bindings.put("vehicles", Integer.toString(vehicleIds.size()));

        for (int i = 0; i < vehicleIds.size(); i++) {
            final int vid = vehicleIds.get(i);
            List<Integer> crew = groups.get(vid);
            final boolean selected = (vid == selectedVehicleId);
            // A vehicle is shown as navigating or patrolling if at least one crew member is.
            boolean navAny = anyOf(crew, menu::isNavigating);
            boolean patAny = anyOf(crew, menu::isPatrolling);
            bindings.put("v.text." + i, rowText(i + 1, vid, crew.size(), navAny, patAny, selected));
            bindings.put("v.id."  + i, Integer.toString(vid));
            bindings.put("v.cls." + i, selected ? ROW_CLASS_SEL : ROW_CLASS);
            final int target = vid;
            // The handler key uses the vehicle id, not the row index, so a click still targets the
            // same vehicle if row order changes.
            handlers.put("pick_" + vid, () -> onPickVehicle(target));
        }
    }

    /**
     * Returns false for an empty crew list.
     */
    private static boolean anyOf(List<Integer> crew, java.util.function.IntPredicate pred) {
        for (int i : crew) if (pred.test(i)) return true;
        return false;
    }

    private void onPickVehicle(int vehicleId) {
        // Toggles the selection. With 7 selected, clicking 7 clears it; clicking 9 selects 9.
        selectedVehicleId = (selectedVehicleId == vehicleId) ? VEHICLE_NONE : vehicleId;
        // Rebuilding right away shows the » mark at once instead of waiting for tick to notice the
        // signature change.
        rebuild();
        flash(selectedVehicleId == VEHICLE_NONE
                        ? I18n.get("gui.myorderliness.sodayo_permit.unselect")
                        : I18n.get("gui.myorderliness.sodayo_permit.selected", vehicleId),
                false);
    }

    /**
     * When both flags are set, the patrol suffix wins and the going suffix is skipped.
     */
    private String rowText(int rowNumber, int vehicleId, int count, boolean navigating, boolean patrolling, boolean selected) {
        String label = I18n.get("gui.myorderliness.sodayo_permit.vehicle_row",
                rowNumber, vehicleName(vehicleId), count);
        if (patrolling) label += I18n.get("gui.myorderliness.sodayo_permit.vehicle_row_patrol");
        else if (navigating) label += I18n.get("gui.myorderliness.sodayo_permit.vehicle_row_going");
        return selected ? ROW_MARK + label : label;
    }

    /** 车在客户端 level 里按 entityId 拿名字；找不到就回退 “#id”。 */
    private String vehicleName(int vehicleId) {
        // Falls back to #id when there is no client level or the entity is not loaded there.
        if (minecraft == null || minecraft.level == null) return "#" + vehicleId;
        Entity e = minecraft.level.getEntity(vehicleId);
        return e != null ? e.getName().getString() : "#" + vehicleId;
    }

    /** 生成签名 —— 变化才重构（车辆增减/选中变化/前往或巡逻状态变化）。 */
    private String rosterSignature() {
        // Example: selection 7, vehicle 7 navigating and vehicle 9 idle gives "7|7:go-;9:--;".
        // Crew counts and names are not part of the signature.
        StringBuilder sb = new StringBuilder();
        for (var e : menu.groupByVehicle().entrySet()) {
            boolean nav = anyOf(e.getValue(), menu::isNavigating);
            boolean patrol = anyOf(e.getValue(), menu::isPatrolling);
            sb.append(e.getKey()).append(nav ? ":go" : ":-").append(patrol ? "p" : "-").append(';');
        }
        return selectedVehicleId + "|" + sb;
    }

    // ===================== 每 tick：签名比对 + 状态过期 =====================

    @Override
    public void tick() {
        super.tick();
        // Rebuild already calls applyStatus, so the method returns early to avoid doing it twice.
        if (!rosterSignature().equals(rosterSig)) {
            // 车辆或状态变了 → 整屏重构
            rebuild();
            return;
        }
        applyStatus();
    }

    /**
     * A live flash takes priority over the summary; once it expires, the summary is recomputed on
     * every call.
     */
    private void applyStatus() {
        if (statusLabel == null) return;
        long now = System.currentTimeMillis();
        if (flash != null && now < flashUntil) {
            statusLabel.text(flash).color(flashError ? ERR_COLOR : OK_COLOR);
            return;
        }
        flash = null;
        int total = menu.getSoldiers().size();
        int crew  = menu.getCrewCount();
        int navCount = 0, patrolCount = 0;
        // Patrolling is checked first, so each soldier adds to at most one of the two counts.
        for (int i = 0; i < total; i++) {
            if (menu.isPatrolling(i)) patrolCount++;
            else if (menu.isNavigating(i)) navCount++;
        }
        // Messages are tried in order: no crew, any patrolling, any navigating, then idle.
        // Example: crew 4 with 1 patrolling and 2 navigating shows the patrol message with (1, 4).
        if (crew <= 0) statusLabel.text(I18n.get("gui.myorderliness.sodayo_permit.status_empty")).color(HINT_COLOR);
        else if (patrolCount > 0) statusLabel.text(I18n.get("gui.myorderliness.sodayo_permit.status_patrol", patrolCount, crew)).color(OK_COLOR);
        else if (navCount > 0) statusLabel.text(I18n.get("gui.myorderliness.sodayo_permit.status_going", navCount, crew)).color(OK_COLOR);
        else statusLabel.text(I18n.get("gui.myorderliness.sodayo_permit.status_idle", crew)).color(HINT_COLOR);
    }

    // ===================== 业务按钮 =====================

    private void onGo() {
        int[] xz = requireSelectionAndXZ();
        if (xz == null) return;
        // Sends the container id, the selected vehicle and the parsed X/Z, then confirms with a
        // non-error flash.
        PacketDistributor.sendToServer(new SodayoGoToPayload(menu.containerId, selectedVehicleId, xz[0], xz[1]));
        flash(I18n.get("gui.myorderliness.sodayo_permit.command_sent", xz[0], xz[1]), false);
    }

    private void onPatrol() {
        int[] xz = requireSelectionAndXZ();
        if (xz == null) return;
        PacketDistributor.sendToServer(new SodayoPatrolPayload(menu.containerId, selectedVehicleId, xz[0], xz[1]));
        flash(I18n.get("gui.myorderliness.sodayo_permit.patrol_sent", xz[0], xz[1]), false);
    }

    /**
     * Return needs a selection but no coordinates.
     */
    private void onReturn() {
        if (selectedVehicleId == VEHICLE_NONE) {
            flash(I18n.get("gui.myorderliness.sodayo_permit.no_select"), true);
            return;
        }
        PacketDistributor.sendToServer(new SodayoReturnPayload(menu.containerId, selectedVehicleId));
        flash(I18n.get("gui.myorderliness.sodayo_permit.return_sent"), false);
    }

    /** 校验所选车 + 坐标，供 GO/PATROL 共用；未通过返回 null（已提示）。 */
    private @Nullable int[] requireSelectionAndXZ() {
        if (selectedVehicleId == VEHICLE_NONE) {
            flash(I18n.get("gui.myorderliness.sodayo_permit.no_select"), true);
            return null;
        }
        Integer x = readCoord("x");
        Integer z = readCoord("z");
        if (x == null || z == null) {
            flash(I18n.get("gui.myorderliness.sodayo_permit.bad_input"), true);
            return null;
        }
        return new int[]{x, z};
    }

    /**
     * Needs no vehicle selection; only the container id is sent.
     */
    private void onDeauthorize() {
        PacketDistributor.sendToServer(new SodayoDeauthorizePayload(menu.containerId));
        flash(I18n.get("gui.myorderliness.sodayo_permit.deauth_sent"), false);
    }

    /**
     * Accepts an optional minus sign and 1 to 9 digits after trimming: "-0" parses to 0, while ""
     * or "-" gives null. With 9 digits at most, parseInt cannot overflow.
     */
    private Integer readCoord(String id) {
        TesseraInputState st = inputStates.get(id);
        if (st == null || st.text == null) return null;
        String s = st.text.trim();
        if (!s.matches("-?\\d{1,9}")) return null;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Keeps a minus sign only when it is the first character, strips every other non-digit and
     * truncates to 9 digits. For example, "-12a3-4" becomes "-1234". The cursor and selection
     * start are clamped to the new length.
     */
    private void sanitize(String id) {
        TesseraInputState st = inputStates.get(id);
        if (st == null || st.text == null) return;
        boolean neg = st.text.startsWith("-");
        String digits = st.text.replaceAll("[^0-9]", "");
        if (digits.length() > MAX_COORD_LEN - 1) digits = digits.substring(0, MAX_COORD_LEN - 1);
        String clean = (neg ? "-" : "") + digits;
        if (!clean.equals(st.text)) {
            st.text = clean;
            if (st.cursor > clean.length()) st.cursor = clean.length();
            if (st.selStart > clean.length()) st.selStart = clean.length();
        }
    }

    /**
     * Sets the deadline and applies it immediately, so the message appears without waiting for the
     * next tick.
     */
    private void flash(String text, boolean error) {
        this.flash = text;
        this.flashError = error;
        this.flashUntil = System.currentTimeMillis() + FLASH_MS;
        applyStatus();
    }

    // ===================== 基础设施 =====================

    @Override @NotNull
    public SodayoPermitMenu getMenu() { return menu; }

    @Override
    protected TesseraPanel tesseraRoot() { return root; }

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float pt) {
        // The panel is drawn first, then the library overlays, then super.render for anything the
        // base screen adds on top.
        renderBackground(g, mx, my, pt);
        if (root != null) root.render(g, mx, my);
        renderTesseraOverlays(g, mx, my);
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The panel gets the click first; super only sees clicks the panel did not consume.
        if (root != null && root.mouseClicked(mx, my, btn)) return true;
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // The focused widget gets typed characters before the tree does, so text inputs receive
        // keys wherever they sit.
        TesseraWidget focused = TesseraFocusManager.focused();
        if (focused != null && focused.charTyped(c, mods)) return true;
        if (root != null && root.charTyped(c, mods)) return true;
        return super.charTyped(c, mods);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (root != null && root.keyPressed(key, scan, mods)) return true;
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        // 关闭玩家当前容器
        if (this.minecraft != null && this.minecraft.player != null) {
            // Closes the player's open container menu before the screen itself is dismissed.
            this.minecraft.player.closeContainer();
        }
        super.onClose();
    }

    /**
     * Returning false keeps single-player running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
