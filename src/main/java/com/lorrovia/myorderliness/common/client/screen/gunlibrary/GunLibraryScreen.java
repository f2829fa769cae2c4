package com.lorrovia.myorderliness.common.client.screen.gunlibrary;

import com.lorrovia.myorderliness.common.network.gunlibrary.GunDistributionPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunLibraryActionPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunLibrarySelectionPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunLibrarySyncPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunStorePayload;
import com.lorrovia.myorderliness.common.register.blocks.gunlibrary.GunLibraryData;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraButton;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraElement;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraInventoryPicker;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraLabel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraPanel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Tessera-rendered gun library: a fixed grid of all library guns (empty or filled), a selection
 * set, and a button bar.
 *
 * <p><b>Interaction:</b>
 * <ul>
 *   <li><b>Left-click</b> a <em>filled</em> gun slot to withdraw one of that gun.</li>
 *   <li><b>Right-click</b> a gun slot that is in stock or already selected to toggle it in the
 *       selection; <b>Ctrl</b>+right-click adds to the selection set instead of replacing it.</li>
 *   <li><b>Store</b> opens a player-inventory picker; choose a gun to store one, or hold
 *       <b>Shift</b> to request storing all of it.</li>
 *   <li><b>Give</b> sends the selected guns to the server for distribution.</li>
 *   <li><b>Store Soldier</b> sends a store request for this library to the server.</li>
 * </ul>
 * Empty slots are dimmed with a grey {@code 0} badge; filled slots show the stock count; selected
 * guns are highlighted with a coloured border and fill.
 */
public final class GunLibraryScreen extends TesseraScreen {

    private static final int COLS = 9;
    private static final int SLOT = 26;
    private static final int GAP = 2;
    private static final int BAR_H = 18;
    private static final int MIN_PANEL_W = 340;

    private static final int SLOT_BG = 0xFF1F2937;
    private static final int SLOT_BG_HOV = 0xFF2D3748;

    private static final int SLOT_BORDER = 0xFF374151;
    /** Translucent tint drawn over selected guns. */
    private static final int SEL_FILL = 0x55F0B27A;

    private static final int ZERO_COLOR = 0xFF9AA4B2;


    private final BlockPos pos;

    /** Current stock: count per gun (missing = empty slot). */
    private final Map<ResourceLocation, Integer> counts = new HashMap<>();
    /** Currently selected gun ids (insertion-ordered; persisted to the server on change). */
    private final Set<ResourceLocation> selected = new LinkedHashSet<>();
    /**
     * Whether the selection has been seeded from the first sync. The first sync replaces any local
     * state wholesale; later syncs only prune guns that are no longer in stock.
     */
    private boolean selectionSeeded;

    private TesseraPanel root;
    private final List<GunSlot> slots = new ArrayList<>();
    private boolean requested;

    public GunLibraryScreen(BlockPos pos) {
        super(Component.translatable("block.myorderliness.gun_library"));
        this.pos = pos;
    }

    public BlockPos libraryPos() {
        return pos;
    }

    @Override
    protected void init() {
        if (!requested) {
            requested = true;
            // Request the snapshot only once per screen instance, not on every re-init.
            PacketDistributor.sendToServer(GunLibraryActionPayload.request(pos));
        }
        // init also runs on window resize, so the layout is rebuilt against the new width and
        // height every time.
        rebuild();
    }

    /** Apply an authoritative stock + selection snapshot pushed from the server. */
    public void applySnapshot(List<GunLibrarySyncPayload.Row> rows, List<ResourceLocation> selection) {
        counts.clear();
        for (GunLibrarySyncPayload.Row r : rows) {
            // Only positive counts with a non-null id are kept, so a missing key always means an
            // empty slot.
            if (r.gunId() != null && r.count() > 0) counts.put(r.gunId(), r.count());
        }
        // Selection ids the library no longer knows are discarded on seeding, but stock is not
        // checked until the next snapshot.
        if (!selectionSeeded) {
            selectionSeeded = true;
            selected.clear();
            if (selection != null) {
                for (ResourceLocation id : selection) {
                    if (id != null && GunLibraryData.itemById(id) != null) selected.add(id);
                }
            }
        } else if (selected.removeIf(id -> counts.getOrDefault(id, 0) <= 0)) {
            saveSelectionUpstream();
        }
        // Labels hold their text as built, so the title total and selection summary need a rebuild
        // to change.
        rebuild();
    }

    @Override
    protected TesseraPanel tesseraRoot() {
        // Null until the first init; every caller below checks for that.
        return root;
    }

    // ─── Build ─────────────────────────────────────────────────────────────────

    private void rebuild() {
        List<Item> guns = GunLibraryData.allGuns();
        // Ceiling division with at least one row, e.g. 20 guns gives (20 + 8) / 9 = 3 rows; no
        // guns still gives 1.
        int rows = Math.max(1, (guns.size() + COLS - 1) / COLS);

        // 9 * 26 + 8 * 2 = 250px; with padding that is 274, so MIN_PANEL_W (340) sets the width.
        int gridW = COLS * SLOT + (COLS - 1) * GAP;
        // The last row has no trailing gap, e.g. 3 rows give 3 * 28 - 2 = 82px.
        int gridH = rows * (SLOT + GAP) - GAP;

        int padding = 10;
        // Panel sized to fit the full grid at a fixed slot size.
        int pw = Math.max(gridW + padding * 2 + 4, MIN_PANEL_W);
        // Title, grid and three button rows plus 6px gaps, e.g. 3 grid rows give 20 + 12 + 6 + 82
        // + 6 + 72 = 198px.
        int ph = padding * 2 + 12 + 6 + gridH + 6
                + (BAR_H + 6) * 3;

        // Centred, but never closer than 4px to the top-left edge on a small window.
        int px = Math.max(4, (this.width - pw) / 2);
        int py = Math.max(4, (this.height - ph) / 2);

        int innerW = pw - padding * 2;
        // Reserve room for the button so each status label has the rest of the row.
        int textW = Math.max(0, innerW - 98);

        root = TesseraPanel.column(px, py, pw, ph)
                .background(0xFF17120D).border(1, 0xFFA0642C).padding(padding).gap(6);

        root.add(new TesseraLabel(0, 0, innerW, 12, titleText())
                .color(0xFFF0B27A).fontSize(8).clipOverflow(true));

        TesseraPanel grid = TesseraPanel.grid(COLS, 0, 0, innerW, gridH).gap(GAP);
        // Cleared on each rebuild so the tooltip lookup only sees slots that are in the current
        // panel.
        slots.clear();
        for (Item gun : guns) {
            ResourceLocation id = GunLibraryData.idOf(gun);
            // The one-item stack only supplies the icon and hover name; the stock shown comes from
            // counts.
            GunSlot slot = new GunSlot(id, new ItemStack(gun));
            grid.add(slot);
            slots.add(slot);
        }
        root.add(grid);

        // Row 1: Store + (right) how-to-store / shift hint.
        TesseraPanel row1 = TesseraPanel.row(0, 0, innerW, BAR_H).gap(6);
        row1.add(new TesseraButton(0, 0, 92, BAR_H)
                .label(Component.translatable("gui.myorderliness.gun_library.store").getString())
                .onClick(this::openStorePicker));
        row1.add(new TesseraLabel(0, 0, textW, BAR_H,
                Component.translatable("gui.myorderliness.gun_library.hint").getString())
                .color(0xFFC2AD8E).fontSize(6).clipOverflow(true));
        root.add(row1);

        // Row 2: Give + (right) selection summary.
        TesseraPanel row2 = TesseraPanel.row(0, 0, innerW, BAR_H).gap(6);
        row2.add(new TesseraButton(0, 0, 92, BAR_H)
                .label(Component.translatable("gui.myorderliness.gun_library.give").getString())
                .onClick(this::onGiveClicked));
        // Greyed when the selection is empty.
        row2.add(new TesseraLabel(0, 0, textW, BAR_H, selectionText())
                .color(selected.isEmpty() ? 0xFF7A6A55 : 0xFF8FB96B)
                .fontSize(6).clipOverflow(true));
        root.add(row2);

        // Row 3: Store Soldier + (right) how-to.
        TesseraPanel row3 = TesseraPanel.row(0, 0, innerW, BAR_H).gap(6);
        row3.add(new TesseraButton(0, 0, 92, BAR_H)
                .label(Component.translatable("gui.myorderliness.gun_library.store_soldier").getString())
                .onClick(this::onStoreClicked));
        row3.add(new TesseraLabel(0, 0, textW, BAR_H,
                Component.translatable("gui.myorderliness.gun_library.store_soldier_hint").getString())
                .color(0xFFC2AD8E).fontSize(6).clipOverflow(true));
        root.add(row3);

        root.layout();
    }

    // ─── Dynamic text ──────────────────────────────────────────────────────────

    private String titleText() {
        int total = 0;
        // The sum of all positive counts, shown in the title.
        for (int c : counts.values()) total += c;
        return Component.translatable("gui.myorderliness.gun_library.title", total).getString();
    }

    private String selectionText() {
        if (selected.isEmpty()) {
            return Component.translatable("gui.myorderliness.gun_library.no_selection").getString();
        }
        return Component.translatable("gui.myorderliness.gun_library.selection", selected.size()).getString();
    }

    // ─── Actions ───────────────────────────────────────────────────────────────

    /** Withdraw one of a gun (single packet). */
    private void withdraw(ResourceLocation gunId) {
        PacketDistributor.sendToServer(GunLibraryActionPayload.gun(
                GunLibraryActionPayload.ACTION_WITHDRAW, pos, gunId, 1));
    }

    /**
     * Toggle a gun's selection from a right-click. Default = exclusive select (clears other guns),
     * with Ctrl held = add-to-selection / remove-from-selection.
     */
    private void toggleSelect(ResourceLocation gunId, boolean additive) {
        boolean was = selected.contains(gunId);
        // Restricted to guns in stock or already selected (so a 0-count, never-picked slot can't be
        // added).
        if (!was && counts.getOrDefault(gunId, 0) <= 0) return;
        if (additive) {
            if (was) selected.remove(gunId); else selected.add(gunId);
        } else {
            // In exclusive mode, right-clicking the only selected gun leaves the selection empty.
            selected.clear();
            if (!was) selected.add(gunId);
        }
        // Every toggle sends the whole selection, then rebuilds so the summary label and its
        // colour follow.
        saveSelectionUpstream();
        rebuild();
    }

    /** Persist the selection so it survives closing and reopening the screen. */
    private void saveSelectionUpstream() {
        // An immutable copy, so later local edits do not change the sent list.
        PacketDistributor.sendToServer(new GunLibrarySelectionPayload(pos, List.copyOf(selected)));
    }

    /** Opens the player-inventory picker; the clicked gun is stored with count 1, or -1 when Shift is held. */
    private void openStorePicker() {
        TesseraInventoryPicker.open(width / 2, height / 2, stack -> {
            // Non-gun stacks picked from the inventory are ignored with no message.
            if (!GunLibraryData.isGunStack(stack)) return;
            int amount = hasShiftDown() ? GunLibraryActionPayload.COUNT_ALL : 1;
            PacketDistributor.sendToServer(GunLibraryActionPayload.gun(
                    GunLibraryActionPayload.ACTION_DEPOSIT, pos, GunLibraryData.idOf(stack.getItem()), amount));
        });
    }

    /** Send the selected guns to the server for distribution. */
    private void onGiveClicked() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player there is nowhere to show feedback, so nothing is sent.
        if (player == null) return;
        if (selected.isEmpty()) {
            player.displayClientMessage(Component.translatable("gui.myorderliness.gun_library.give_no_selection"), true);
            return;
        }
        PacketDistributor.sendToServer(new GunDistributionPayload(pos, List.copyOf(selected)));
    }

    /** Send the store-soldier request for this library to the server. */
    private void onStoreClicked() {
        PacketDistributor.sendToServer(new GunStorePayload(pos));
    }

    // ─── Render ────────────────────────────────────────────────────────────────

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float delta) {
        // The tooltip goes after the panel but before the Tessera overlays, so an open picker
        // draws over it.
        renderBackground(g, mx, my, delta);
        if (root != null) root.render(g, mx, my);
        drawTooltip(g, mx, my);
        renderTesseraOverlays(g, mx, my);
        super.render(g, mx, my, delta);
    }

    /** Custom tooltip (gun name + stock count), drawn after the panel so it isn't hidden under widgets. */
    private void drawTooltip(GuiGraphics g, int mx, int my) {
        for (GunSlot s : slots) {
            // Only the first hovered slot gets a tooltip.
            if (s.isHoveredPublic(mx, my)) {
                int count = counts.getOrDefault(s.gunId, 0);
                String line = s.display.getHoverName().getString() + " ×" + count;
                TesseraPanel.renderTooltipBox(g, line, mx, my);
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The Tessera tree gets the event first; vanilla handling only sees clicks it did not
        // consume.
        if (root != null && root.mouseClicked(mx, my, btn)) return true;
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only the vertical scroll amount is passed to the panel; the horizontal one reaches only
        // the vanilla handler.
        if (root != null && root.mouseScrolled(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (root != null && root.keyPressed(key, scan, mods)) return true;
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Keeps a singleplayer world running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    // ─── Gun slot ──────────────────────────────────────────────────────────────

    private final class GunSlot extends TesseraElement {

        private final ResourceLocation gunId;

        private final ItemStack display;

        private GunSlot(ResourceLocation gunId, ItemStack display) {
            super(0, 0, SLOT, SLOT);
            this.gunId = gunId;
            this.display = display;
        }

        /** Exposes the hover test to the enclosing screen's tooltip code. */
        private boolean isHoveredPublic(int mx, int my) { return isHovered(mx, my); }

        @Override public boolean hasClickHandler() { return true; }

        @Override
        public void render(GuiGraphics g, int mx, int my) {
            if (!visible) return;
            boolean hovered = isHovered(mx, my);
            int snapshot = counts.getOrDefault(gunId, 0);
            boolean filled = snapshot > 0;
            boolean sel = selected.contains(gunId);

            // Always show the subtle background so empty slots stay visible and identifiable.
            int bg = hovered && filled ? SLOT_BG_HOV : SLOT_BG;
            g.fill(x, y, x + width, y + height, bg);

            // 1px border — highlighted when selected, subtle slot-grey otherwise.
            int border = sel ? 0xFFF0B27A : SLOT_BORDER;
            g.fill(x, y, x + width, y + 1, border);
            g.fill(x, y + height - 1, x + width, y + height, border);
            g.fill(x, y, x + 1, y + height, border);
            g.fill(x + width - 1, y, x + width, y + height, border);

            // Gun, inset 1px from the border and scaled to that inner rect so it never bleeds over
            // the border.
            renderScaledItem(g, display);

            // Selection fill (sits above the gun so it's visibly tinted).
            if (sel) {
                g.fill(x + 1, y + 1, x + width - 1, y + height - 1, SEL_FILL);
            } else if (hovered && filled) {
                g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x30FFFFFF);
            }

            drawBadge(g, snapshot, filled);

            // Dim every empty (0-count) gun with a translucent dark overlay — drawn last so it
            // covers the item, highlight and badge alike.
            if (!filled) {
                g.fill(x, y, x + width, y + height, 0x33000000);
            }
        }

        /**
         * Renders the display item fitted to the slot's inner rect: drawn as-is at 16px, scaled up
         * for larger slots, and skipped when the slot is too small.
         */
        private void renderScaledItem(GuiGraphics g, ItemStack stack) {
            int target = width - 2;
            // With SLOT = 26 the target is 24px, so the icon is scaled by 1.5.
            if (target < 16) return; // slot too small to fit a 16px icon without clipping it
            if (target == 16) {
                g.renderItem(stack, x + 1, y + 1);
                return;
            }
            float s = target / 16.0f;
            // Push and pop keep the scale from leaking into later slots.
            g.pose().pushPose();
            g.pose().translate(x + 1, y + 1, 0.0f);
            g.pose().scale(s, s, 1.0f);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
        }

        /**
         * Stock-count badge in the bottom-right corner, rendered above the item and its
         * hover/selection tint. In-stock counts are white on a translucent dark box; empty slots
         * show a grey count without the box.
         */
        private void drawBadge(GuiGraphics g, int count, boolean filled) {
            Font f = Minecraft.getInstance().font;
            String num = String.valueOf(count);
            int w = f.width(num);
            // Right-aligned 2px from the edge and 9px up from the bottom, e.g. a 12px-wide count
            // in a slot at x gives bx = x + 12.
            int bx = x + width - w - 2;
            int by = y + height - 9;
            g.pose().pushPose();
            g.pose().translate(0, 0, 250); // Pin above items + tint within this frame only
            if (filled) {
                g.fill(bx - 1, by - 1, bx + w + 1, by + 8, 0x88000000);
                g.drawString(f, num, bx, by, 0xFFFFFFFF, true);
            } else {
                g.drawString(f, num, bx, by, ZERO_COLOR, true);
            }
            g.pose().popPose();
        }

        @Override
        public boolean mouseClicked(double mx, double my, int btn) {
            // Hidden or non-hovered slots return false so the click can reach other elements.
            if (!visible || !isHovered((int) mx, (int) my)) return false;
            if (btn == 0) {
                if (counts.getOrDefault(gunId, 0) > 0) {
                    withdraw(gunId);
                    return true;
                }
                // Unconsumed so the click can fall through to other handlers.
                return false; // empty slot — nothing to withdraw with left-click
            }
            if (btn == 1) {
                // Right-click toggles the selection. Ctrl = additive, otherwise exclusive.
                toggleSelect(gunId, Screen.hasControlDown());
                return true;
            }
            // Other mouse buttons are left to other handlers.
            return false;
        }
    }
}
