/*
 * Client screen for the robot menu. It draws a flat-colored 340 × 291 panel, a dark frame behind
 * every menu slot, section labels, the synced durability and a live preview of the robot that
 * follows the mouse. The three toggle buttons send click ids 0, 1 and 2 to the server. Their
 * labels are rebuilt each container tick from the menu's synced flags, so a label changes only
 * after the server's new value arrives.
 */
package com.lorrovia.myorderliness.t800.gui;

import com.lorrovia.myorderliness.t800.client.CombatRobitRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class T800Screen extends AbstractContainerScreen<T800Menu> {
    private Button follow, self, speech;

    public T800Screen(T800Menu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 340;
        imageHeight = 291;
        inventoryLabelY = 187;
    }

    /**
     * Builds a translated line from the key suffix, with the translated on or off word as its
     * argument.
     */
    private Component label(String key, boolean enabled) {
        return Component.translatable("gui.myorderliness.t800." + key,
                Component.translatable(enabled ? "options.on" : "options.off"));
    }

    private void action(int id) {
        // Skips the send when the client or its game mode is absent.
        if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        // Positions depend on leftPos and topPos, which super.init sets, so that call must come
        // first.
        follow = addRenderableWidget(Button.builder(label("follow", menu.following()), b -> action(0)).bounds(leftPos + 164, topPos + 28, 79, 20).build());
        self = addRenderableWidget(Button.builder(label("self_destruct", menu.selfDestruct()), b -> action(1)).bounds(leftPos + 247, topPos + 28, 79, 20).build());
        speech = addRenderableWidget(Button.builder(label("speech", menu.speech()), b -> action(2)).bounds(leftPos + 16, topPos + 257, 132, 20).build());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        follow.setMessage(label("follow", menu.following()));
        self.setMessage(label("self_destruct", menu.selfDestruct()));
        speech.setMessage(label("speech", menu.speech()));
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF101923);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFF243241);
        g.fill(x + 10, y + 26, x + 154, y + 249, 0xFF111D29);
        g.fill(x + 10, y + 26, x + 154, y + 28, 0xFF50ACBC);
        for (Slot slot : menu.slots) {
            // An 18-pixel dark square frames each 16-pixel slot face; slot coordinates are
            // relative to the panel's top-left corner.
            g.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF080F17);
            g.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF3C4B5A);
        }
        g.drawString(font, Component.translatable("gui.myorderliness.t800.left_gun"), x + 164, y + 83, 0xFFBECFDA, false);
        g.drawString(font, Component.translatable("gui.myorderliness.t800.right_gun"), x + 254, y + 83, 0xFFBECFDA, false);
        // Shows the synced 0–3000 health value, not the robot's raw health.
        g.drawString(font, Component.translatable("gui.myorderliness.t800.durability", menu.durability()), x + 164, y + 99, 0xFF83D6DF, false);
        g.drawString(font, Component.translatable("gui.myorderliness.t800.backpack"), x + 164, y + 108, 0xFFBECFDA, false);
        g.drawString(font, Component.translatable("container.inventory"), x + 164, y + 188, 0xFFBECFDA, false);
        // The renderer flag is raised only while the preview draws and restored in finally, so an
        // exception cannot leave it in preview mode.
        boolean old = CombatRobitRenderer.guiPreview;
        CombatRobitRenderer.guiPreview = true;
        try {
            // Draws the robot inside the 136 × 210 box at the panel's left at scale 61, turned
            // toward the mouse position.
            InventoryScreen.renderEntityInInventoryFollowsMouse(g, x + 14, y + 32, x + 150, y + 242, 61, .0625f, mouseX, mouseY, menu.robot);
        } finally {
            CombatRobitRenderer.guiPreview = old;
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Only the title is drawn here; the player inventory label is drawn in renderBg instead.
        g.drawString(font, title, 12, 10, 0xFFE0F1F5, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // Tooltips are drawn after super.render so they appear above the slots and widgets.
        renderTooltip(g, mouseX, mouseY);
    }
}
