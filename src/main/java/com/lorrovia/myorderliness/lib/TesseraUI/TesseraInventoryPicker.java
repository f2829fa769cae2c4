/*
 * A modal overlay for choosing one stack from the local player's main inventory. open() clears
 * keyboard focus and pushes a new picker onto TesseraOverlays, which routes all clicks and keys to
 * it. finish() removes it from the overlay list before calling the callback, so the callback may
 * open another overlay. The slotX and slotY geometry lays out three main rows above a hotbar row
 * and drives drawing, hover and hit testing alike.
 */
package com.lorrovia.myorderliness.lib.TesseraUI;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Overlay showing the player's 36 inventory slots (main rows, then the hotbar). A left click on a slot
 * closes it and hands a copy of that stack (empty for an empty slot) to the callback; a click outside
 * or Escape closes it and hands null.
 */
public final class TesseraInventoryPicker extends TesseraWidget {
    /**
     * Sizes in GUI pixels: 18-pixel slots, 6-pixel padding, a 12-pixel title strip and a 4-pixel
     * gap above the hotbar.
     */
    private static final int SLOT = 18, PAD = 6, TITLE = 12, HOTBAR_GAP = 4;
    /**
     * Nine slots plus padding give a 174 by 100 box: W = 162 + 12 and H = 6 + 12 + 72 + 4 + 6.
     */
    private static final int W = 9 * SLOT + 2 * PAD;
    private static final int H = PAD + TITLE + 4 * SLOT + HOTBAR_GAP + PAD;

    private final Inventory inventory;
    private final Consumer<ItemStack> callback;

    private TesseraInventoryPicker(int cx, int cy, Inventory inventory, Consumer<ItemStack> callback) {
        // Stored as the top-left corner, so the box is centred on the given point.
        super(cx - W / 2, cy - H / 2, W, H);
        this.inventory = inventory;
        this.callback = callback;
    }

    /** Opens the picker centred on (x, y). Without a player the callback gets null at once. */
    public static void open(int x, int y, Consumer<ItemStack> callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            callback.accept(null);
            return;
        }
        TesseraFocusManager.clear();
        TesseraOverlays.open(new TesseraInventoryPicker(x, y, player.getInventory(), callback));
    }

    private int slotX(int i) {
        return x + PAD + (i % 9) * SLOT;
    }

    /** Hotbar (0-8) goes below the three main rows (9-35). */
    private int slotY(int i) {
        // Slot 20 sits in row 20 / 9 - 1 = 1, the second main row; slots 0 to 8 all share the row
        // below the gap.
        return i < 9 ? y + PAD + TITLE + 3 * SLOT + HOTBAR_GAP : y + PAD + TITLE + (i / 9 - 1) * SLOT;
    }

    private int slotAt(double mx, double my) {
        for (int i = 0; i < 36; i++) {
            // Returns the matching index, or -1 when the point lies outside every slot, including
            // on the frame or the title.
            if (mx >= slotX(i) && mx < slotX(i) + SLOT && my >= slotY(i) && my < slotY(i) + SLOT) return i;
        }
        return -1;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        g.fill(x, y, x + width, y + height, 0xF017120D);
        TesseraPanel.frame(g, x, y, width, height, 1, 0xFFA0642C);
        g.drawString(font, "选择背包物品 (Esc 取消)", x + PAD, y + PAD, 0xFFF0B27A, false);
        int hovered = slotAt(mx, my);
        for (int i = 0; i < 36; i++) {
            int sx = slotX(i), sy = slotY(i);
            // The one-pixel inset leaves a dark gap between slot cells.
            g.fill(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, i == hovered ? 0xFF3A2E20 : 0xFF2A2118);
            ItemStack stack = inventory.items.get(i);
            if (stack.isEmpty()) continue;
            g.renderItem(stack, sx + 1, sy + 1);
            if (stack.getCount() > 1) {
                String n = String.valueOf(stack.getCount());
                g.pose().pushPose();
                // Raised in z so the count draws over the item.
                g.pose().translate(0f, 0f, 200f);
                g.drawString(font, n, sx + SLOT - 1 - font.width(n), sy + SLOT - 9, 0xFFFFFFFF, true);
                g.pose().popPose();
            }
        }
        // A tooltip shows only for a non-empty hovered slot, drawn after all slots so it stays on
        // top.
        if (hovered >= 0 && !inventory.items.get(hovered).isEmpty()) {
            TesseraPanel.renderTooltipBox(g, inventory.items.get(hovered).getHoverName().getString(), mx, my);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        int slot = slotAt(mx, my);
        if (slot >= 0) {
            // A non-left click on a slot is swallowed without closing; the stack is copied so the
            // callback cannot change the inventory through it.
            if (btn == 0) finish(inventory.items.get(slot).copy());
        } else if (!isHovered((int) mx, (int) my)) {
            finish(null);
        }
        // Always true: as a modal overlay it takes every click, including clicks inside the frame
        // that hit no slot.
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Every key is consumed; only Escape closes the picker, handing null.
        if (key == GLFW.GLFW_KEY_ESCAPE) finish(null);
        return true;
    }

    private void finish(ItemStack picked) {
        TesseraOverlays.close(this);
        callback.accept(picked);
    }
}
