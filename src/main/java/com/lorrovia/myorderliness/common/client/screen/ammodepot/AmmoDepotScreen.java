/*
 * Client-side screen for one ammo depot block, identified by its position, that shows the depot's
 * quota, an optional ammo box and per-ammo stock, and lets the player choose quantities to send.
 * Opening the screen asks the server for a snapshot once, and each snapshot arrives through
 * applySnapshot, which stores the counts and rebuilds the whole widget tree. Clicks and typing
 * change only the local quantity text and then send action payloads; the counts shown change only
 * when a new snapshot arrives. The inner element classes read the outer maps and flags directly on
 * each frame, so they always draw the latest snapshot without being rebuilt individually.
 */
package com.lorrovia.myorderliness.common.client.screen.ammodepot;

import com.lorrovia.myorderliness.common.network.ammodepot.AmmoDepotActionPayload;
import com.lorrovia.myorderliness.common.network.ammodepot.AmmoDepotSyncPayload;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.common.register.blocks.ammodepot.AmmoDepotOps;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoData;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraButton;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraElement;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraInput;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraInputState;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraInventoryPicker;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraLabel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraPanel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 弹药仓库界面（基于 TesseraScreen）。
 *
 * <p>左列为代币格、军弹箱格、配额/库存概要以及填充、清空按钮；
 * 右侧为 10×N 弹药图标宫格，单击格子切换选中，格子下方的输入栏填写数量，
 * 右键从背包存入该弹药；底部为「一键存放」按钮与提示。</p>
 */
public final class AmmoDepotScreen extends TesseraScreen {

    // ===== 布局常量 =====
    private static final int COLS = 10;
    /**
     * Grid metrics: each ammo cell is a SLOT-sized square with a quantity input INPUT_H tall
     * beneath it, separated by GAP, and COLS cells per row.
     */
    private static final int SLOT = 24;
    private static final int GAP = 2;
    private static final int INPUT_H = 12;
    private static final int CELL_H = SLOT + GAP + INPUT_H; // 38
    private static final int LEFT_W = 104;
    private static final int BODY_GAP = 8;
    private static final int TITLE_H = 12;
    private static final int BAR_H = 18;
    private static final int PAD = 10;
    private static final int ROW_GAP = 6;

    /**
     * ARGB colours shared by the slot frames, selection tint and corner badges.
     */
    private static final int SLOT_BG = 0xFF1F2937;
    private static final int SLOT_BG_HOV = 0xFF2D3748;
    private static final int SLOT_BORDER = 0xFF374151;
    private static final int SEL_FILL = 0x55F0B27A;
    private static final int ZERO_COLOR = 0xFF9AA4B2;
    private static final int PRICE_COLOR = 0xFFFFC24B;
    private static final int STOCK_COLOR = 0xFF6FB6FF;

    /** 角标底板（数值不叠字）。 */
    private static final int BADGE_PLATE = 0xAA000000;

    // ===== 数据 =====
    private final BlockPos pos;
    /**
     * In-box count per ammo id from the latest snapshot; only ids with a positive count are
     * stored, so readers use getOrDefault(id, 0).
     */
    private final Map<ResourceLocation, Integer> boxCounts = new HashMap<>();
    /** 同步快照中的库存数量。 */
    private final Map<ResourceLocation, Integer> stockCounts = new HashMap<>();
    /** 选中数量（空串/0 = 未选中）。 */
    private final Map<ResourceLocation, String> qtyText = new HashMap<>();
    /**
     * Input states outlive rebuilds: buildGrid reuses an existing state by id, so text and cursor
     * survive each snapshot-driven rebuild. They are cleared only when the first snapshot seeds
     * the selection, so fresh states pick up the seeded text.
     */
    private final Map<ResourceLocation, TesseraInputState> inputStates = new HashMap<>();
    /**
     * Rebuilt on every buildGrid call and used to push text into a cell's input when selection
     * changes outside of typing.
     */
    private final Map<ResourceLocation, TesseraInput> inputs = new HashMap<>();

    /**
     * Root of the widget tree, replaced on each rebuild; null until init first runs, which the
     * render and input methods check for.
     */
    private TesseraPanel root;
    /**
     * Grid slots from the current build, scanned by drawTooltip for hover.
     */
    private final List<AmmoSlot> slots = new ArrayList<>();
    /**
     * Kept so updateHeadline can retext the header without rebuilding the tree.
     */
    private TesseraLabel headSelLabel;

    private int quota;
    private boolean boxPresent;
    private int boxRounds;
    /**
     * Guards the snapshot request so it is sent once per screen instance even if init runs again,
     * for example on window resize.
     */
    private boolean requested;
    /** 选中是否已从首包种子化（之后不再用快照覆盖本地选择）。 */
    private boolean selectionSeeded;

    /**
     * The screen is built with only a position; all displayed data stays at defaults until the
     * first snapshot arrives.
     */
    public AmmoDepotScreen(BlockPos pos) {
        super(Component.translatable("block.myorderliness.ammo_depot"));
        this.pos = pos;
    }

    /** 所在仓库位置。 */
    public BlockPos depotPos() {
        return pos;
    }

    // ===== 初始化 / 同步 =====

    @Override
    protected void init() {
        // The first init sends the request and then builds a layout with empty counts, which the
        // reply later replaces.
        if (!requested) {
            requested = true;
            PacketDistributor.sendToServer(AmmoDepotActionPayload.request(pos));
        }
        rebuild();
    }

    /** 收到快照：刷新各元数据；选中只在首包种子化一次。 */
    public void applySnapshot(AmmoDepotSyncPayload p) {
        // Quota, box state and counts are always overwritten, because these belong to the server.
        this.quota = p.quota();
        this.boxPresent = p.boxPresent();
        this.boxRounds = p.boxRounds();
        this.boxCounts.clear();
        // Rows with a null id or a count of zero or less are dropped, so both count maps hold only
        // positive entries.
        if (p.boxRows() != null) {
            for (AmmoDepotSyncPayload.Row r : p.boxRows()) {
                if (r.ammoId() != null && r.count() > 0) boxCounts.put(r.ammoId(), r.count());
            }
        }
        this.stockCounts.clear();
        if (p.stockRows() != null) {
            for (AmmoDepotSyncPayload.Row r : p.stockRows()) {
                if (r.ammoId() != null && r.count() > 0) stockCounts.put(r.ammoId(), r.count());
            }
        }
        // Later snapshots leave qtyText alone, so edits the player has made locally are not
        // overwritten by a snapshot that was sent before those edits reached the server.
        if (!selectionSeeded) {
            selectionSeeded = true;
            qtyText.clear();
            inputStates.clear();
            if (p.selRows() != null) {
                for (AmmoDepotSyncPayload.Row r : p.selRows()) {
                    // Selection rows are kept only for ids that still resolve to an ammo item, and
                    // counts are capped at 9999 to match parseQty's range, for example a count of
                    // 12000 is seeded as "9999".
                    if (r.ammoId() != null && r.count() > 0 && MilitaryAmmoData.itemById(r.ammoId()) != null) {
                        qtyText.put(r.ammoId(), String.valueOf(Math.min(r.count(), 9999)));
                    }
                }
            }
        }
        // The full rebuild recreates every label, so quota, stock and selection text reflect the
        // new values.
        rebuild();
    }

    // ===== TesseraScreen =====

    @Override
    protected TesseraPanel tesseraRoot() {
        return root;
    }

    /**
     * Sizes the panel from the ammo count and centres it on screen. With 23 ammo types: rows = (23
     * + 9) / 10 = 3, gridW = 10*24 + 9*2 = 258, gridH = 3*38 + 2*2 = 118, innerW = 104 + 8 + 258 =
     * 370, panel 390 wide and 20 + 12 + 6 + 118 + 6 + 18 = 180 tall.
     */
    private void rebuild() {
        List<Item> all = MilitaryAmmoData.allAmmo();
        // Ceiling division, with at least one row so an empty ammo list still yields a positive
        // grid height.
        int rows = Math.max(1, (all.size() + COLS - 1) / COLS);
        int gridW = COLS * SLOT + (COLS - 1) * GAP;
        int gridH = rows * CELL_H + (rows - 1) * GAP;
        int innerW = LEFT_W + BODY_GAP + gridW;
        int pw = innerW + PAD * 2;
        int ph = PAD * 2 + TITLE_H + ROW_GAP + gridH + ROW_GAP + BAR_H;
        // Clamped to 4 so an oversized panel pins to the top-left corner instead of going off
        // screen, for example screen width 320 gives (320 - 390) / 2 = -35, which becomes 4.
        int px = Math.max(4, (this.width - pw) / 2);
        int py = Math.max(4, (this.height - ph) / 2);

        root = TesseraPanel.column(px, py, pw, ph)
                .background(0xFF17120D).border(1, 0xFFA0642C).padding(PAD).gap(ROW_GAP);

        // 头部：标题 + 已选 X 批
        TesseraPanel head = TesseraPanel.row(0, 0, innerW, TITLE_H).gap(6);
        // The title takes whatever width the 96-pixel selection label and the 6-pixel gap leave,
        // 268 pixels at innerW 370.
        head.add(new TesseraLabel(0, 0, Math.max(0, innerW - 96 - 6), TITLE_H,
                Component.translatable("block.myorderliness.ammo_depot").getString())
                .color(0xFFF0B27A).fontSize(8.0F).clipOverflow(true));
        headSelLabel = new TesseraLabel(0, 0, 96, TITLE_H, selectionText())
                .color(selectedCount() > 0 ? 0xFF8FB96B : 0xFF7A6A55).fontSize(6.0F)
                .textAlign("right").clipOverflow(true);
        head.add(headSelLabel);
        root.add(head);

        // 主体：左竖列 + 弹药宫格（填满剩余空间）
        TesseraPanel body = TesseraPanel.row(0, 0, innerW, gridH).gap(BODY_GAP);
        body.add(buildLeftColumn(gridH));
        body.add(buildGrid(all, gridW, gridH));
        root.add(body);

        // 底部：一键存放 + 提示
        int fillW = 86;
        TesseraPanel bar = TesseraPanel.row(0, 0, innerW, BAR_H).gap(6);
        bar.add(new TesseraButton(0, 0, fillW, BAR_H)
                .label(tr("gui.myorderliness.ammo_depot.deposit_all"))
                .bgColor(0xFF5A3A1C).hoverBgColor(0xFFA0642C)
                .onClick(AmmoDepotScreen.this::onDepositAllClicked));
        bar.add(new TesseraLabel(0, 0, Math.max(0, innerW - fillW - 6), BAR_H,
                tr("gui.myorderliness.ammo_depot.hint"))
                .color(0xFFC2AD8E).fontSize(6.0F).clipOverflow(true));
        root.add(bar);

        // Layout runs once after all children are added, so positions given as 0 on children are
        // assigned here.
        root.layout();
    }

    /**
     * Elements stack top to bottom in insertion order, so moving an add call moves that element in
     * the column.
     */
    private TesseraPanel buildLeftColumn(int gridH) {
        TesseraPanel left = TesseraPanel.column(0, 0, LEFT_W, gridH).gap(4);

        left.add(sectionLabel("gui.myorderliness.ammo_depot.emerald"));
        left.add(new EmeraldSlot());
        left.add(sectionLabel("gui.myorderliness.ammo_depot.box"));
        left.add(new BoxSlot());

        // 配额与库存概要。
        left.add(new TesseraLabel(0, 0, LEFT_W, 14, quotaText())
                .color(0xFFF0B27A).fontSize(7.0F).clipOverflow(true));
        left.add(new TesseraLabel(0, 0, LEFT_W, 14, stockText())
                .color(STOCK_COLOR).fontSize(7.0F).clipOverflow(true));

        left.add(new TesseraButton(0, 0, LEFT_W, 20)
                .label(tr("gui.myorderliness.ammo_depot.fill"))
                .bgColor(0xFF5A3A1C).hoverBgColor(0xFFA0642C)
                .onClick(AmmoDepotScreen.this::onFillClicked));
        left.add(new TesseraButton(0, 0, LEFT_W, 18)
                .label(tr("gui.myorderliness.ammo_depot.clear"))
                .onClick(AmmoDepotScreen.this::onClearClicked));

        left.add(new TesseraLabel(0, 0, LEFT_W, 26,
                tr("gui.myorderliness.ammo_depot.left_hint"))
                .color(0xFF7A6A55).fontSize(6.0F).clipOverflow(true).wrap(true));
        return left;
    }

    /**
     * Each ammo item becomes a column cell of its slot above its quantity input, added to a
     * COLS-wide grid in the order allAmmo returns them.
     */
    private TesseraPanel buildGrid(List<Item> all, int gridW, int gridH) {
        TesseraPanel grid = TesseraPanel.grid(COLS, 0, 0, gridW, gridH).gap(GAP);
        // Both lists are cleared because the old elements belong to the discarded tree and would
        // otherwise still be tested for hover and updated.
        slots.clear();
        inputs.clear();

        for (Item ammo : all) {
            ResourceLocation id = MilitaryAmmoData.idOf(ammo);
            TesseraPanel cell = TesseraPanel.column(0, 0, SLOT, CELL_H).gap(GAP);

            AmmoSlot slot = new AmmoSlot(id, new ItemStack(ammo));
            cell.add(slot);
            slots.add(slot);

            // A new state starts with the seeded or typed text and places the cursor and selection
            // anchor at its end.
            TesseraInputState st = inputStates.computeIfAbsent(id, k -> {
                TesseraInputState s = new TesseraInputState();
                s.text = qtyText.getOrDefault(k, "");
                s.cursor = s.text.length();
                s.selStart = s.cursor;
                return s;
            });
            // maxLength(4) keeps typed values within 9999, the same cap parseQty applies.
            TesseraInput input = new TesseraInput(0, 0, SLOT, INPUT_H).state(st)
                    .inputId(id.toString()).maxLength(4).padding(2, 2)
                    .font(null, 6.0F)
                    .placeholder("0")
                    .onChange(text -> onQtyChanged(id, text));
            cell.add(input);
            inputs.put(id, input);
            grid.add(cell);
        }
        return grid;
    }

    private TesseraLabel sectionLabel(String key) {
        return new TesseraLabel(0, 0, LEFT_W, 10, tr(key))
                .color(0xFFC2AD8E).fontSize(6.0F).clipOverflow(true);
    }

    private String quotaText() {
        return tr("gui.myorderliness.ammo_depot.quota", quota);
    }

    /** 总库存（所有型号 count 之和）。 */
    private String stockText() {
        // Totals the positive per-ammo stock counts from the snapshot; an empty map gives 0.
        int total = 0;
        for (int n : stockCounts.values()) total += n;
        return tr("gui.myorderliness.ammo_depot.stock_line", total);
    }

    private String selectionText() {
        return tr("gui.myorderliness.ammo_depot.selected", selectedCount());
    }

    /**
     * Resolves a translation key to a plain string right away, so labels hold fixed text until the
     * next rebuild.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    // ===== 选择 / 输入 / 网络 =====

    private boolean isSelected(ResourceLocation id) {
        // A cell counts as selected only when its text parses to a positive number, so "" or "0"
        // are unselected.
        return parseQty(qtyText.get(id)) > 0;
    }

    private int selectedCount() {
        int n = 0;
        for (String s : qtyText.values()) {
            if (parseQty(s) > 0) n++;
        }
        return n;
    }

    /** 单击切换选中（填充 1 ↔ 清空）。 */
    private void toggleSelect(ResourceLocation id) {
        TesseraInput input = inputs.get(id);
        if (isSelected(id)) {
            qtyText.remove(id);
            if (input != null) input.text("");
            sendSetQty(id, 0);
        } else {
            qtyText.put(id, "1");
            if (input != null) input.text("1");
            sendSetQty(id, 1);
        }
        updateHeadline();
    }

    /**
     * Called on each edit of a cell input. Non-digits are stripped ("1a2" becomes "12"), and a
     * result equal to the stored text returns before anything is sent, so repeated identical
     * values send no packet.
     */
    private void onQtyChanged(ResourceLocation id, String text) {
        String raw = text == null ? "" : text;
        String clean = raw.replaceAll("[^0-9]", "");
        String prev = qtyText.getOrDefault(id, "");
        if (clean.equals(prev)) return;
        qtyText.put(id, clean);
        // The input is rewritten only when characters were stripped, so ordinary digit typing does
        // not reset its text.
        if (!clean.equals(raw)) {
            TesseraInput input = inputs.get(id);
            if (input != null) input.text(clean);
        }
        // Leading zeros are sent as their value, so "007" sends 7, and "0" sends 0, which
        // deselects the cell.
        sendSetQty(id, parseQty(clean));
        updateHeadline();
    }

    private void updateHeadline() {
        // Guards calls made before the first rebuild has created the label.
        if (headSelLabel == null) return;
        headSelLabel.text(selectionText());
        headSelLabel.color(selectedCount() > 0 ? 0xFF8FB96B : 0xFF7A6A55);
    }

    private void sendSetQty(ResourceLocation id, int qty) {
        PacketDistributor.sendToServer(AmmoDepotActionPayload.setQty(pos, id, qty));
    }

    private void depositFromInventory(ResourceLocation id, int count) {
        PacketDistributor.sendToServer(AmmoDepotActionPayload.depositAmmo(pos, id, count));
    }

    /**
     * Returns 0 for null, empty or unparseable text, including digit strings too large for an int,
     * and otherwise clamps into 0..9999.
     */
    private static int parseQty(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            return Math.max(0, Math.min(Integer.parseInt(s), 9999));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private void onFillClicked() {
        // Refuses locally when no cell has a positive quantity and shows the message on the action
        // bar instead of sending action 6.
        if (selectedCount() <= 0) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "message.myorderliness.ammo_depot.nothing_selected"), true);
            }
            return;
        }
        PacketDistributor.sendToServer(AmmoDepotActionPayload.simple(6, pos));
    }

    /**
     * Clears local selection and every visible input before sending action 5, so the grid empties
     * without waiting for a snapshot.
     */
    private void onClearClicked() {
        qtyText.clear();
        for (TesseraInput input : inputs.values()) input.text("");
        updateHeadline();
        PacketDistributor.sendToServer(AmmoDepotActionPayload.simple(5, pos));
    }

    /** 一键存放：请求把背包里的弹药存入仓库。 */
    private void onDepositAllClicked() {
        PacketDistributor.sendToServer(AmmoDepotActionPayload.simple(8, pos));
    }

    // ===== 取放特别格（Tessera 背包选取）=====

    /** 打开背包选取器放入军区代币或绿宝石。 */
    private void openEmeraldPicker() {
        // The callback receives the stack the player picks: a voucher sends a vouchers payload
        // with -1, emeralds send the picked stack's count, and any other item sends nothing.
        TesseraInventoryPicker.open(this.width / 2, this.height / 2, stack -> {
            if (stack == null || stack.isEmpty()) return;
            if (stack.is(ModItems.MARCH_VOUCHER.get())) {
                PacketDistributor.sendToServer(AmmoDepotActionPayload.vouchers(pos, -1));
            } else if (stack.is(Items.EMERALD)) {
                PacketDistributor.sendToServer(AmmoDepotActionPayload.emeralds(pos, stack.getCount()));
            }
        });
    }

    /** 打开背包选取器放入一个军弹箱。 */
    private void openBoxPicker() {
        // Only a picked military ammo box sends action 2; other picks are ignored.
        TesseraInventoryPicker.open(this.width / 2, this.height / 2, stack -> {
            if (stack == null || stack.isEmpty()) return;
            if (stack.is(ModItems.MILITARY_AMMO_BOX.get())) {
                PacketDistributor.sendToServer(AmmoDepotActionPayload.simple(2, pos));
            }
        });
    }

    // ===== 渲染 =====

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float delta) {
        // Draw order sets layering: the widget tree, then the hover tooltip over it, then Tessera
        // overlays above the tooltip.
        renderBackground(g, mx, my, delta);
        if (root != null) root.render(g, mx, my);
        drawTooltip(g, mx, my);
        renderTesseraOverlays(g, mx, my);
        super.render(g, mx, my, delta);
    }

    /** 悬停格子的提示：价格/库存/箱内 + 操作说明。 */
    private void drawTooltip(GuiGraphics g, int mx, int my) {
        // Shows a tooltip for the first hovered slot only and then stops; an id that no longer
        // resolves to an item shows a cost of 1.
        for (AmmoSlot s : slots) {
            if (!s.isHoveredPublic(mx, my)) continue;
            Item item = MilitaryAmmoData.itemById(s.ammoId);
            int cost = item == null ? 1 : AmmoDepotOps.quotaCost(item);
            String line = s.display.getHoverName().getString()
                    + " · " + tr("gui.myorderliness.ammo_depot.tip_cost", cost)
                    + " · " + tr("gui.myorderliness.ammo_depot.tip_stock", stockCounts.getOrDefault(s.ammoId, 0))
                    + " · " + tr("gui.myorderliness.ammo_depot.tip_in_box", boxCounts.getOrDefault(s.ammoId, 0))
                    + " · " + tr("gui.myorderliness.ammo_depot.tip_deposit");
            TesseraPanel.renderTooltipBox(g, line, mx, my);
            return;
        }
    }

    // ===== 输入转发 =====

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Each input event goes to the widget tree first and reaches the vanilla handler only if
        // no element consumed it.
        if (root != null && root.mouseClicked(mx, my, btn)) return true;
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only the vertical scroll amount is passed to the tree.
        if (root != null && root.mouseScrolled(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (root != null && root.keyPressed(key, scan, mods)) return true;
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (root != null && root.charTyped(c, mods)) return true;
        return super.charTyped(c, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer world running while the screen is open.
        return false;
    }

    // ===== 绘制工具 =====

    /** 统一方块外框：选中亮框 / 悬停加亮底 / 默认灰框。 */
    private static void drawFrame(GuiGraphics g, int x, int y, int w, int h, boolean hovered, boolean selected) {
        // Fills the background first and then draws four 1-pixel border strips over its edges, so
        // the border stays inside the given w by h box.
        g.fill(x, y, x + w, y + h, hovered ? SLOT_BG_HOV : SLOT_BG);
        int border = selected ? 0xFFF0B27A : SLOT_BORDER;
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, border);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, border);
    }

    /** 把物品图标缩放到目标像素（用于非 16 的图标）。 */
    private static void drawIcon(GuiGraphics g, ItemStack stack, int x, int y, int size) {
        // 16 is the native item size and renders directly; other sizes scale around the target
        // corner, for example size 20 gives a scale of 1.25.
        if (size <= 0) return;
        if (size == 16) {
            g.renderItem(stack, x, y);
            return;
        }
        float scale = size / 16.0F;
        g.pose().pushPose();
        g.pose().translate(x, y, 0.0F);
        g.pose().scale(scale, scale, 1.0F);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }

    /** 在格子的指定角绘制一个缩小的角标，带暗底板防叠字。 */
    private static void drawCornerNumber(GuiGraphics g, int x, int y, int w, int h, String text,
                                         int color, boolean right, boolean bottom) {
        // The badge is sized in scaled units: a text 12 pixels wide at 0.75 becomes tw = 9 and th
        // = round(6) = 6, so in a 24-wide slot the right-aligned badge starts at x + 24 - 1 - 9 =
        // x + 14.
        if (text == null || text.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        float scale = 0.75F;
        int fullW = font.width(text);
        int tw = Math.max(1, Math.round(fullW * scale));
        int th = Math.max(1, Math.round(8.0F * scale));
        int bx = right ? x + w - 1 - tw : x + 1;
        int by = bottom ? y + h - 1 - th : y + 1;
        g.pose().pushPose();
        // The z offset of 250 lifts the plate and text above the item icon drawn earlier in the
        // same slot.
        g.pose().translate(bx, by, 250.0F);
        g.pose().scale(scale, scale, 1.0F);
        // The plate is drawn in unscaled text coordinates, one pixel wider than the text on every
        // side, and shrinks with it under the same scale.
        g.fill(-1, -1, fullW + 1, 8, BADGE_PLATE);
        g.drawString(font, text, 0, 0, color, true);
        g.pose().popPose();
    }

    // ===== 弹药格子（单击多选 / 右键存放）=====

    private final class AmmoSlot extends TesseraElement {
        private final ResourceLocation ammoId;
        private final ItemStack display;

        private AmmoSlot(ResourceLocation ammoId, ItemStack display) {
            super(0, 0, SLOT, SLOT);
            this.ammoId = ammoId;
            this.display = display;
        }

        private boolean isHoveredPublic(int mx, int my) {
            return isHovered(mx, my);
        }

        @Override
        public boolean hasClickHandler() {
            return true;
        }

        @Override
        public void render(GuiGraphics g, int mx, int my) {
            if (!visible) return;
            boolean hovered = isHovered(mx, my);
            boolean sel = isSelected(ammoId);
            drawFrame(g, x, y, width, height, hovered, sel);
            // Centres the 16-pixel icon, an offset of (24 - 16) / 2 = 4 on each axis.
            drawIcon(g, display, x + (width - 16) / 2, y + (height - 16) / 2, 16);

            // The selection or hover tint is drawn after the icon and inside the 1-pixel border,
            // so it tints the icon but leaves the frame colour visible.
            if (sel) {
                g.fill(x + 1, y + 1, x + width - 1, y + height - 1, SEL_FILL);
            } else if (hovered) {
                g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x30_FFFFFF);
            }

            // 配额成本（右上，金色）。
            int cost = AmmoDepotOps.quotaCost(display.getItem());
            // The cost badge is always drawn, unlike the stock and in-box badges, which appear
            // only for positive counts.
            drawCornerNumber(g, x, y, width, height, String.valueOf(cost), PRICE_COLOR, true, false);
            // 库存（右下；0 不显示，避免噪声）。
            int stock = stockCounts.getOrDefault(ammoId, 0);
            if (stock > 0) {
                drawCornerNumber(g, x, y, width, height, String.valueOf(stock), STOCK_COLOR, true, true);
            }
            // 箱内数量（左上；0 不显示）。
            int inBox = boxCounts.getOrDefault(ammoId, 0);
            if (inBox > 0) {
                drawCornerNumber(g, x, y, width, height, String.valueOf(inBox), 0xFFFFFFFF, false, false);
            }
        }

        @Override
        public boolean mouseClicked(double mx, double my, int btn) {
            // Clicks outside the slot, or with any button other than left or right, return false
            // so the event can reach other elements.
            if (!visible || !isHovered((int) mx, (int) my)) return false;
            if (btn == 0) {
                // Left click toggles selection, which also sends the new quantity.
                toggleSelect(ammoId);
                return true;
            }
            if (btn == 1) {
                // 右键：从背包存入此弹药；按住 Shift 时数量参数为 1，否则为 -1。
                depositFromInventory(ammoId, Screen.hasShiftDown() ? 1 : -1);
                return true;
            }
            return false;
        }
    }

    // ===== 特别格：代币 / 绿宝石（放入）=====

    private final class EmeraldSlot extends TesseraElement {
        /** 军区代币图标，点击从背包选取放入。 */
        private final ItemStack icon = new ItemStack(ModItems.MARCH_VOUCHER.get());

        private EmeraldSlot() {
            // Width matches the left column and the height of 26 fits the 20-pixel icon inset by 3
            // with the two text lines beside it.
            super(0, 0, LEFT_W, 26);
        }

        @Override
        public boolean hasClickHandler() {
            return true;
        }

        @Override
        public void render(GuiGraphics g, int mx, int my) {
            if (!visible) return;
            boolean hovered = isHovered(mx, my);
            drawFrame(g, x, y, width, height, hovered, false);

            drawIcon(g, icon, x + 3, y + 3, 20);

            Font font = Minecraft.getInstance().font;
            g.drawString(font, tr("gui.myorderliness.ammo_depot.emerald_put"),
                    x + 28, y + 5, 0xFFF3E7D3, false);
            g.drawString(font, tr("gui.myorderliness.ammo_depot.emerald_rate", 64),
                    x + 28, y + 16, 0xFF7A6A55, false);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int btn) {
            // Only a left click inside the cell opens the picker.
            if (!visible || btn != 0 || !isHovered((int) mx, (int) my)) return false;
            openEmeraldPicker();
            return true;
        }
    }

    // ===== 特别格：军弹箱（放入/取出）=====

    private final class BoxSlot extends TesseraElement {
        private final ItemStack icon = new ItemStack(ModItems.MILITARY_AMMO_BOX.get());

        private BoxSlot() {
            super(0, 0, LEFT_W, 26);
        }

        @Override
        public boolean hasClickHandler() {
            return true;
        }

        @Override
        public void render(GuiGraphics g, int mx, int my) {
            if (!visible) return;
            boolean hovered = isHovered(mx, my);
            // The frame uses the selected border style while a box is loaded.
            drawFrame(g, x, y, width, height, hovered, boxPresent);

            drawIcon(g, icon, x + 3, y + 3, 20);
            if (!boxPresent) {
                // The darkening rectangle covers exactly the 20-pixel icon area drawn at x + 3, y
                // + 3.
                g.fill(x + 3, y + 3, x + 23, y + 23, 0x66000000); // 空箱半透明压暗
            }

            Font font = Minecraft.getInstance().font;
            g.drawString(font, boxPresent
                            ? tr("gui.myorderliness.ammo_depot.box_loaded", boxRounds)
                            : tr("gui.myorderliness.ammo_depot.box_empty"),
                    x + 28, y + 5, boxPresent ? 0xFFF3E7D3 : 0xFFC2AD8E, false);
            g.drawString(font, boxPresent
                            ? tr("gui.myorderliness.ammo_depot.box_take")
                            : tr("gui.myorderliness.ammo_depot.box_put"),
                    x + 28, y + 16, 0xFF7A6A55, false);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int btn) {
            if (!visible || btn != 0 || !isHovered((int) mx, (int) my)) return false;
            // With a box loaded the click sends action 3 at once; otherwise it opens the picker,
            // which sends action 2 only for a box.
            if (boxPresent) {
                PacketDistributor.sendToServer(AmmoDepotActionPayload.simple(3, pos));
            } else {
                openBoxPicker();
            }
            return true;
        }
    }

}
