/*
 * Shows one slot per known ammo item in a 9-column grid, with stored amounts taken from server
 * snapshots, plus three button rows for storing and taking ammo. On first init it asks the server
 * for a snapshot. Each applySnapshot replaces the counts and rebuilds the whole panel tree. Slot
 * clicks, buttons and the inventory picker only send action payloads. The counts map changes only
 * when a later snapshot arrives, so every displayed number comes from the server.
 */
package com.lorrovia.myorderliness.common.client.screen.ammo;

import com.lorrovia.myorderliness.common.network.ammo.MilitaryAmmoActionPayload;
import com.lorrovia.myorderliness.common.network.ammo.MilitaryAmmoSyncPayload;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoData;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraButton;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraElement;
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public final class MilitaryAmmoScreen extends TesseraScreen {

    /**
     * The grid is always 9 columns of 26-pixel slots with 2-pixel gaps, and each button row is 18
     * pixels tall.
     */
    private static final int COLS = 9;
    private static final int SLOT = 26;
    private static final int GAP = 2;
    private static final int BAR_H = 18;

    private static final int MIN_PANEL_W = 340;

    private static final int ACCENT = 0xFFE0A33A;
    private static final int SLOT_BG = 0xFF2A2118;
    private static final int SLOT_BG_HOV = 0xFF3A2E20;
    private static final int SLOT_BORDER = 0xFF4A3B28;
    private static final int SEL_FILL = 0x55E0A33A;
    private static final int ZERO_COLOR = 0xFF9AA4B2;

    /**
     * Stored amount per ammo id from the last snapshot. Only positive counts are kept, so a
     * missing key reads as zero.
     */
    private final Map<ResourceLocation, Integer> counts = new HashMap<>();

    private TesseraPanel root;
    private final List<AmmoSlot> slots = new ArrayList<>();
    /**
     * Init runs again when the window is resized; this flag makes that rebuild the layout without
     * a second request.
     */
    private boolean requested;

    public MilitaryAmmoScreen() {
        super(Component.translatable("item.myorderliness.military_ammo_box"));
    }

    @Override
    protected void init() {
        if (!requested) {
            requested = true;
            PacketDistributor.sendToServer(MilitaryAmmoActionPayload.request());
        }
        rebuild();
    }

    /**
     * Replaces the counts rather than merging them. Null rows clear everything, and rows with a
     * null id or a count of zero or less are skipped.
     */
    public void applySnapshot(List<MilitaryAmmoSyncPayload.Row> rows) {
        counts.clear();
        if (rows != null) {
            for (MilitaryAmmoSyncPayload.Row r : rows) {
                if (r.ammoId() != null && r.count() > 0) counts.put(r.ammoId(), r.count());
            }
        }
        rebuild();
    }

    @Override
    protected TesseraPanel tesseraRoot() {
        return root;
    }

    /**
     * Throws away the previous root and slots and builds them again from the current screen size
     * and the full ammo list.
     */
    private void rebuild() {
        List<Item> ammo = MilitaryAmmoData.allAmmo();
        // Ceiling division: 10 items give (10 + 8) / 9 = 2 rows. An empty list still reserves one
        // row.
        int rows = Math.max(1, (ammo.size() + COLS - 1) / COLS);
        // 9 * 26 + 8 * 2 = 250 pixels wide. Two rows give 2 * 28 - 2 = 54 pixels tall, since the
        // last row has no trailing gap.
        int gridW = COLS * SLOT + (COLS - 1) * GAP;
        int gridH = rows * (SLOT + GAP) - GAP;

        // 250 + 24 = 274 is below 340, so the minimum width wins. The extra 116 in height is room
        // for the title, three button rows, padding and gaps.
        int pw = Math.max(gridW + 24, MIN_PANEL_W);
        int ph = gridH + 116;
        // Centres the panel but never less than 4 pixels from the top-left edge, so a small window
        // clips the right and bottom instead.
        int px = Math.max(4, (this.width - pw) / 2);
        int py = Math.max(4, (this.height - ph) / 2);

        final int padding = 10;
        final int gap = 6;
        int innerW = pw - padding * 2;

        final int btnW = 92;
        // With pw 340, innerW is 320, and the hint label gets 320 - 92 - 6 = 222 pixels beside its
        // button.
        int labelW = Math.max(0, innerW - btnW - gap);

        root = TesseraPanel.column(px, py, pw, ph)
                .background(0xFF17120D)
                .border(1, ACCENT)
                .padding(padding)
                .gap(gap);

        root.add(new TesseraLabel(0, 0, innerW, 12, titleText())
                .color(ACCENT).fontSize(8).clipOverflow(true));

        TesseraPanel grid = TesseraPanel.grid(COLS, 0, 0, innerW, gridH).gap(GAP);
        // Cleared together with the grid so tooltips only see the slots of the current tree.
        slots.clear();
        for (Item item : ammo) {
            // Each slot keeps its id for count lookups and a stack for its icon and tooltip name.
            AmmoSlot slot = new AmmoSlot(MilitaryAmmoData.idOf(item), new ItemStack(item));
            grid.add(slot);
            slots.add(slot);
        }
        root.add(grid);

        final int btnH = BAR_H;
        final int hintColor = 0xFFC2AD8E;

        TesseraPanel row1 = TesseraPanel.row(0, 0, innerW, btnH).gap(gap);
        row1.add(new TesseraButton(0, 0, btnW, btnH)
                .label(Component.translatable("gui.myorderliness.ammo_box.store").getString())
                .onClick(this::openStorePicker));
        row1.add(new TesseraLabel(0, 0, labelW, btnH,
                Component.translatable("gui.myorderliness.ammo_box.hint").getString())
                .color(hintColor).fontSize(6).clipOverflow(true));
        root.add(row1);
        TesseraPanel row2 = TesseraPanel.row(0, 0, innerW, btnH).gap(gap);
        row2.add(new TesseraButton(0, 0, btnW, btnH)
                .label(Component.translatable("gui.myorderliness.ammo_box.store_all").getString())
                .onClick(this::onDepositAll));
        row2.add(new TesseraLabel(0, 0, labelW, btnH,
                Component.translatable("gui.myorderliness.ammo_box.store_all_hint").getString())
                .color(hintColor).fontSize(6).clipOverflow(true));
        root.add(row2);
        TesseraPanel row3 = TesseraPanel.row(0, 0, innerW, btnH).gap(gap);
        row3.add(new TesseraButton(0, 0, btnW, btnH)
                .label(Component.translatable("gui.myorderliness.ammo_box.take_all").getString())
                .onClick(this::onWithdrawAll));
        row3.add(new TesseraLabel(0, 0, labelW, btnH,
                Component.translatable("gui.myorderliness.ammo_box.take_all_hint").getString())
                .color(hintColor).fontSize(6).clipOverflow(true));
        root.add(row3);

        // Runs after every child is added, so the whole tree is in place before it is laid out.
        root.layout();
    }

    /**
     * Passes the sum of all stored amounts and the number of distinct stocked kinds as the title's
     * format arguments.
     */
    private String titleText() {
        int totalItems = 0;
        for (int n : counts.values()) totalItems += n;
        return Component.translatable("gui.myorderliness.ammo_box.title",
                totalItems, counts.size()).getString();
    }

    /**
     * Sends nothing when nothing is stored. A plain click asks for at most one stack, and `all`
     * asks for everything: with 150 stored and a stack size of 64, the request is 64, or 150 with
     * shift. Ids with no item fall back to 64.
     */
    private void withdraw(ResourceLocation ammoId, boolean all) {
        int stored = counts.getOrDefault(ammoId, 0);
        if (stored <= 0) return;
        Item item = MilitaryAmmoData.itemById(ammoId);
        int perStack = item == null ? 64 : Math.max(1, new ItemStack(item).getMaxStackSize());
        int want = all ? stored : Math.min(stored, perStack);
        PacketDistributor.sendToServer(MilitaryAmmoActionPayload.ammo(
                MilitaryAmmoActionPayload.ACTION_WITHDRAW, ammoId, want));
    }

    /**
     * Sends COUNT_ALL as the amount for this id, not a single item.
     */
    private void depositOne(ResourceLocation ammoId) {
        PacketDistributor.sendToServer(MilitaryAmmoActionPayload.ammo(
                MilitaryAmmoActionPayload.ACTION_DEPOSIT, ammoId, MilitaryAmmoActionPayload.COUNT_ALL));
    }

    private void openStorePicker() {
        // The picker opens at the screen centre. Picks that are not ammo are ignored, and holding
        // shift sends COUNT_ALL instead of 1.
        TesseraInventoryPicker.open(this.width / 2, this.height / 2, stack -> {
            if (!MilitaryAmmoData.isAmmoStack(stack)) return;
            int count = Screen.hasShiftDown() ? MilitaryAmmoActionPayload.COUNT_ALL : 1;
            PacketDistributor.sendToServer(MilitaryAmmoActionPayload.ammo(
                    MilitaryAmmoActionPayload.ACTION_DEPOSIT,
                    MilitaryAmmoData.idOf(stack.getItem()), count));
        });
    }

    /**
     * Bulk actions carry no ammo id, only the action code.
     */
    private void onDepositAll() {
        PacketDistributor.sendToServer(MilitaryAmmoActionPayload.bulk(
                MilitaryAmmoActionPayload.ACTION_DEPOSIT_ALL));
    }

    private void onWithdrawAll() {
        PacketDistributor.sendToServer(MilitaryAmmoActionPayload.bulk(
                MilitaryAmmoActionPayload.ACTION_WITHDRAW_ALL));
    }

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float delta) {
        // Draw order matters: the tooltip goes above the panel, and the Tessera overlays are drawn
        // after it so they cover it.
        this.renderBackground(g, mx, my, delta);
        if (root != null) root.render(g, mx, my);
        drawTooltip(g, mx, my);

        renderTesseraOverlays(g, mx, my);
        super.render(g, mx, my, delta);
    }

    /**
     * Only the first hovered slot draws a tooltip, showing the item name and the stored amount,
     * with 0 when absent.
     */
    private void drawTooltip(GuiGraphics g, int mx, int my) {
        for (AmmoSlot s : slots) {
            if (!s.isHoveredPublic(mx, my)) continue;
            int n = counts.getOrDefault(s.ammoId, 0);
            String line = s.display.getHoverName().getString() + " \u00d7" + n;
            TesseraPanel.renderTooltipBox(g, line, mx, my);
            return;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The panel tree gets input first, and the vanilla handling runs only when the panel does
        // not consume it.
        if (root != null && root.mouseClicked(mx, my, btn)) return true;
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (root != null && root.mouseScrolled(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (root != null && root.keyPressed(key, scan, mods)) return true;
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Inner class so rendering and clicks read the screen's counts and call its withdraw and
     * deposit helpers.
     */
    private final class AmmoSlot extends TesseraElement {
        private final ResourceLocation ammoId;
        private final ItemStack display;

        private AmmoSlot(ResourceLocation ammoId, ItemStack display) {
            super(0, 0, SLOT, SLOT);
            this.ammoId = ammoId;
            this.display = display;
        }

        /**
         * Exposes the protected hover test to the enclosing screen's tooltip code.
         */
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
            int n = counts.getOrDefault(ammoId, 0);
            boolean filled = n > 0;

            // The lighter background appears only when the slot is hovered and stocked.
            g.fill(x, y, x + width, y + height, hovered && filled ? SLOT_BG_HOV : SLOT_BG);
            int border = filled ? ACCENT : SLOT_BORDER;
            // Four 1-pixel strips form the border, drawn in the accent colour when stocked.
            g.fill(x, y, x + width, y + 1, border);
            g.fill(x, y + height - 1, x + width, y + height, border);
            g.fill(x, y, x + 1, y + height, border);
            g.fill(x + width - 1, y, x + width, y + height, border);

            renderScaledItem(g, display);

            // Drawn after the item so the white tint also covers the icon.
            if (hovered && filled) g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x30FFFFFF);

            drawBadge(g, n, filled);
            // Drawn last so it darkens the icon and the zero badge of empty slots.
            if (!filled) {
                g.fill(x, y, x + width, y + height, 0x33000000);
            }
        }

        /**
         * Item models are 16 pixels, so a 24-pixel inner area gives scale 1.5. Exactly 16 draws
         * unscaled, and anything smaller draws no icon.
         */
        private void renderScaledItem(GuiGraphics g, ItemStack stack) {
            int inner = width - 2;
            if (inner < 16) return;
            if (inner == 16) {
                g.renderItem(stack, x + 1, y + 1);
                return;
            }
            float scale = inner / 16f;
            g.pose().pushPose();
            // Translating before scaling keeps the slot offset unscaled, which is why the item is
            // drawn at 0,0.
            g.pose().translate(x + 1, y + 1, 0);
            g.pose().scale(scale, scale, 1f);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
        }

        /**
         * Right-aligns the count 2 pixels inside the right edge and 9 pixels above the bottom.
         */
        private void drawBadge(GuiGraphics g, int n, boolean filled) {
            Font font = Minecraft.getInstance().font;
            String text = String.valueOf(n);
            int tw = font.width(text);
            int tx = x + width - 2 - tw;
            int ty = y + height - 9;
            g.pose().pushPose();
            // Z 250 lifts the text above the item model drawn just before it.
            g.pose().translate(0, 0, 250);
            if (filled) {
                // Only a stocked count gets the dark backing box. Zero is drawn bare in
                // ZERO_COLOR.
                g.fill(tx - 1, ty - 1, tx + tw + 1, ty + 8, 0x88000000);
                g.drawString(font, text, tx, ty, 0xFFFFFFFF, true);
            } else {
                g.drawString(font, text, tx, ty, ZERO_COLOR, true);
            }
            g.pose().popPose();
        }

        @Override
        public boolean mouseClicked(double mx, double my, int btn) {
            // A left click on a stocked slot withdraws, taking everything with shift. A left click
            // on an empty slot stays unconsumed. A right click deposits even if the slot is empty.
            if (!visible || !isHovered((int) mx, (int) my)) return false;
            if (btn == 0) {
                if (counts.getOrDefault(ammoId, 0) > 0) {
                    withdraw(ammoId, Screen.hasShiftDown());
                    return true;
                }
                return false;
            }
            if (btn == 1) {
                depositOne(ammoId);
                return true;
            }
            return false;
        }
    }
}
