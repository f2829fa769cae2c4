/*
 * Container screen for a soldier's inventory that draws a centred background texture, a frame
 * under each soldier-inventory slot, the soldier model following the cursor, and the commander's
 * name. render stores the current mouse position in xMouse/yMouse before calling super.render, so
 * renderBg, which runs inside it, can aim the model. Tooltips are drawn last so they appear above
 * everything else.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.client.menu.SoldierMenu;
import com.lorrovia.myorderliness.utils.GuiTextureRenderer;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

public class SoldierScreen extends AbstractContainerScreen<SoldierMenu> {
    /**
     * Kept as floats because that is the form the entity-rendering call takes.
     */
    private float xMouse;
    private float yMouse;

    public SoldierScreen(SoldierMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        GuiTextureRenderer.renderCentered(guiGraphics, "soldier_slot", width, height, imageWidth, imageHeight);

        SoldierMenu menu = (SoldierMenu) this.menu;
        // Soldier slots form a contiguous block starting at getSoldierInvStart in the menu's slot
        // list.
        for (int i = 0; i < menu.getSoldierInvSize(); i++) {
            Slot slot = menu.getSlot(menu.getSoldierInvStart() + i);
            // slot 图标画在 (slot.x-1, slot.y-1) 处
            GuiTextureRenderer.renderImage(guiGraphics, "slot",
                    leftPos + slot.x - 1, topPos + slot.y - 1);
        }

        AbstractSoldier soldier = ((SoldierMenu) this.menu).getSoldier();
        if (soldier != null) {
            // The model is fitted into the box from (leftPos+26, topPos+8) to (leftPos+74,
            // topPos+77) at scale 30, facing the stored mouse position.
            InventoryScreen.renderEntityInInventoryFollowsMouse(guiGraphics, leftPos + 26, topPos + 8, leftPos + 74, topPos + 77, 30, 0.0625F, xMouse, yMouse, soldier);
        }
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.xMouse = (float) mouseX;
        this.yMouse = (float) mouseY;
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void renderLabels(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        AbstractSoldier soldier = ((SoldierMenu) menu).getSoldier();
        // With no soldier there is no name to show, so nothing is drawn.
        if (soldier == null) return;
        String name = soldier.getCommanderName();
        if (name != null) {
            // Because this override does not call super, the default title and inventory labels
            // are never drawn; 4210752 is 0x404040, the dark grey used for container labels.
            guiGraphics.drawString(font, Component.translatable("gui.myorderliness.commander", name), 8, 72, 4210752, false);
        }
    }
}
