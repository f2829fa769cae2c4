/*
 * A client-side container screen that lists each soldier from the menu as a two-line row of
 * command buttons and a current return-point label, below two shared coordinate input rows. init
 * builds the inputs and one RowWidgets per soldier entry, taking the display name and vehicle
 * entity id from the client level at that moment. containerTick re-evaluates which buttons are
 * active each tick from the menu's takeoff and return flags. Fly-to, bombing, deauthorization and
 * return-point edits are sent to the server as custom payloads, while takeoff and return use the
 * vanilla inventory button-click channel with an encoded id.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.KirovPermitMenu;
import com.lorrovia.myorderliness.common.network.ClientReturnPointCache;
import com.lorrovia.myorderliness.common.network.HeliFlyToPayload;
import com.lorrovia.myorderliness.common.network.KirovDeauthorizePayload;
import com.lorrovia.myorderliness.common.network.KirovDropBombPayload;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class KirovPermitScreen extends AbstractContainerScreen<KirovPermitMenu> {

    private static final int WIDTH = 280;
    private static final int ROW_HEIGHT = 25;
    private static final int HEADER_HEIGHT = 89;
    private static final int MIN_HEIGHT = 210;
    private static final int MAX_HEIGHT = 330;

    private final List<RowWidgets> rows = new ArrayList<>();

    private EditBox xInput;
    private EditBox yInput;
    private EditBox zInput;
    private EditBox rXInput;
    private EditBox rYInput;
    private EditBox rZInput;

    public KirovPermitScreen(KirovPermitMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        int count = menu.getSoldiers().size();
        this.imageWidth = WIDTH;
        // The clamp changes only the panel height, not the number of rows built in init. Zero
        // soldiers gives 89, raised to 210; three give 89 + 3 * 50 = 239; five give 339, capped at
        // 330.
        this.imageHeight = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, HEADER_HEIGHT + count * ROW_HEIGHT * 2));
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the screen is rebuilt, for example on a resize, so the list is
        // emptied to keep rows from piling up next to the new widgets.
        rows.clear();

        // The row buttons are placed relative to this centre, so cx - 134 lands at leftPos + 6 on
        // a 280-wide panel.
        int cx = this.leftPos + WIDTH / 2; // 140

        /* 目標座標輸入 */
        xInput = new EditBox(this.font, this.leftPos + 25, this.topPos + 18, 45, 16, Component.literal("X"));
        xInput.setMaxLength(10);
        // The filter accepts an optional leading minus followed by digits, so "-" alone passes. So
        // does a 10-digit value beyond int range; both later fail Integer.parseInt and the click
        // does nothing.
        xInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(xInput);

        yInput = new EditBox(this.font, this.leftPos + 72, this.topPos + 18, 45, 16, Component.literal("Y"));
        yInput.setMaxLength(10);
        yInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(yInput);

        zInput = new EditBox(this.font, this.leftPos + 119, this.topPos + 18, 45, 16, Component.literal("Z"));
        zInput.setMaxLength(10);
        zInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(zInput);

        /* 返回點輸入 — 第二行 (Y=44)，与目標点对齐 */
        rXInput = new EditBox(this.font, this.leftPos + 25, this.topPos + 44, 45, 16, Component.literal("X"));
        rXInput.setMaxLength(10);
        rXInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rXInput);

        rZInput = new EditBox(this.font, this.leftPos + 119, this.topPos + 44, 45, 16, Component.literal("Z"));
        rZInput.setMaxLength(10);
        rZInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rZInput);

        rYInput = new EditBox(this.font, this.leftPos + 72, this.topPos + 44, 45, 16, Component.literal("Y"));
        rYInput.setMaxLength(10);
        rYInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rYInput);

        // Each soldier takes two ROW_HEIGHT lines (50 px): buttons at y and the return-point line
        // at y + 25. The first row starts at topPos + 84.
        int y = this.topPos + HEADER_HEIGHT - 5;
        ClientLevel level = Minecraft.getInstance().level;

        for (KirovPermitMenu.SoldierEntry entry : menu.getSoldiers()) {
            // The placeholder stays if the level is absent or the id does not resolve to a loaded
            // AirForceEntity.
            Component name = Component.literal("---");
            if (level != null) {
                Entity entity = level.getEntity(entry.id());
                if (entity instanceof AirForceEntity s) {
                    name = s.getDisplayName();
                }
            }

            // The index is read before the row is added, so it equals the entry's position in
            // menu.getSoldiers(). It is captured as final for the button lambdas.
            final int idx = rows.size();

            // 行1: [投弹] [前往] [起飞] [返回] [解除]
            int retRowY = y + ROW_HEIGHT; // 返回点编辑行的 Y 坐标

            Button dropBtn = Button.builder(
                            Component.translatable("gui.myorderliness.kirov_permit.drop"),
                            btn -> onDropBomb(idx))
                    .bounds(cx - 134, y, 35, 20).build();

            Button flyToBtn = Button.builder(
                            Component.translatable("gui.myorderliness.kirov_permit.fly_to"),
                            btn -> onFlyTo(idx))
                    .bounds(cx - 95, y, 35, 20).build();

            // Takeoff and return share one numeric channel, encoded as index * 10 plus an action
            // digit. Row 2 sends 20 for takeoff and 21 for return.
            Button takeoffBtn = Button.builder(
                            Component.translatable("gui.myorderliness.kirov_permit.takeoff"),
                            btn -> onButton(idx * 10 + 0))
                    .bounds(cx - 56, y, 35, 20).build();

            Button returnBtn = Button.builder(
                            Component.translatable("gui.myorderliness.kirov_permit.return"),
                            btn -> onButton(idx * 10 + 1))
                    .bounds(cx - 17, y, 35, 20).build();

            Button deauthBtn = Button.builder(
                            Component.translatable("gui.myorderliness.kirov_permit.deauthorize"),
                            btn -> onDeauthorize(idx))
                    .bounds(cx + 22, y, 35, 20).build();

            // 行2: [编辑返回]
            Button editReturnBtn = Button.builder(
                            Component.translatable("gui.myorderliness.permit.return_edit"),
                            btn -> onEditReturn(idx))
                    .bounds(cx + 40, retRowY, 75, 20).build();

            addRenderableWidget(dropBtn);
            addRenderableWidget(flyToBtn);
            addRenderableWidget(takeoffBtn);
            addRenderableWidget(returnBtn);
            addRenderableWidget(deauthBtn);
            addRenderableWidget(editReturnBtn);

            // -1 marks "no vehicle". The id is taken once here and is not refreshed by
            // containerTick, so drop, deauthorize and the return label use the vehicle seen at the
            // last init.
            int vehId = -1;
            if (level != null) {
                Entity se = level.getEntity(entry.id());
                if (se instanceof AirForceEntity s && s.getVehicle() != null)
                    vehId = s.getVehicle().getId();
            }
            rows.add(new RowWidgets(name, dropBtn, flyToBtn, takeoffBtn, returnBtn, deauthBtn, editReturnBtn, idx, vehId));
            y += ROW_HEIGHT * 2; // 每行占两格高
        }

        updateButtonStates();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        updateButtonStates();
    }

    /**
     * Takeoff is allowed until the soldier has taken off, and again once it is returning. Fly-to
     * and return are allowed only while airborne and not returning. Drop depends solely on the
     * stored vehicle id. Deauthorize is always clickable, but its handler ignores rows without a
     * vehicle.
     */
    private void updateButtonStates() {
        for (RowWidgets row : rows) {
            boolean tookOff = menu.isTakingOff(row.index());
            boolean returned = menu.isReturning(row.index());
            row.drop().active = row.vehicleEntityId() >= 0;
            row.flyTo().active = tookOff && !returned;
            row.takeoff().active = !tookOff || returned;
            row.ret().active = tookOff && !returned;
            row.deauth().active = true;
        }
    }

    /**
     * All rows share the single target input line. Any blank field aborts, and unparsable text
     * such as "-" is dropped silently without feedback.
     */
    private void onFlyTo(int soldierIndex) {
        String xStr = xInput.getValue().trim();
        String yStr = yInput.getValue().trim();
        String zStr = zInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;
        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            PacketDistributor.sendToServer(
                    new HeliFlyToPayload(menu.containerId, soldierIndex, targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * handleInventoryButtonClick forwards the id to the server-side menu's button handler for this
     * containerId.
     */
    private void onButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private void onDropBomb(int soldierIndex) {
        // The range check guards against an index that no longer matches the rows rebuilt in init.
        if (soldierIndex < 0 || soldierIndex >= rows.size()) return;
        int vehId = rows.get(soldierIndex).vehicleEntityId();
        if (vehId < 0) return;
        PacketDistributor.sendToServer(new KirovDropBombPayload(menu.containerId, vehId));
    }

    private void onDeauthorize(int soldierIndex) {
        if (soldierIndex < 0 || soldierIndex >= rows.size()) return;
        int vehId = rows.get(soldierIndex).vehicleEntityId();
        if (vehId < 0) return;
        PacketDistributor.sendToServer(new KirovDeauthorizePayload(menu.containerId, vehId));
    }

    /**
     * Unlike drop and deauthorize, this looks up the soldier and its current vehicle live at click
     * time rather than using the id stored in the row.
     */
    private void onEditReturn(int soldierIndex) {
        String xStr = rXInput.getValue().trim();
        String yStr = rYInput.getValue().trim();
        String zStr = rZInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;
        KirovPermitMenu.SoldierEntry entry = menu.getSoldierEntry(soldierIndex);
        if (entry == null) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity e = level.getEntity(entry.id());
        if (!(e instanceof AirForceEntity soldier) || soldier.getVehicle() == null) return;
        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            PacketDistributor.sendToServer(
                    new ReturnPointEditPayload(menu.containerId, soldier.getVehicle().getId(), targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics gui, float partialTick, int mouseX, int mouseY) {
        // The colour is ARGB with alpha 0xC0, giving a mostly opaque dark panel behind the
        // widgets.
        gui.fill(this.leftPos, this.topPos,
                this.leftPos + WIDTH, this.topPos + this.imageHeight,
                0xC0101010);
    }

    @Override
    public void render(@NotNull GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.render(gui, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so it sits above the widgets and labels.
        this.renderTooltip(gui, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics gui, int mouseX, int mouseY) {
        // 标题
        gui.drawString(this.font, this.title, 170, 6, 0xFFFFFF, false);

        // 目标座标标签: X: [__] Y: [__] Z: [__]
        gui.drawString(this.font, Component.literal("X:"), 8, 6, 0xAAAAAA, false);
        gui.drawString(this.font, Component.literal("Y:"), 55, 6, 0xAAAAAA, false);
        gui.drawString(this.font, Component.literal("Z:"), 102, 6, 0xAAAAAA, false);

        // 返回点标签: 返回点 X: [__] Y: [__] Z: [__]
        gui.drawString(this.font, Component.translatable("gui.myorderliness.permit.return_caption"),
                170, 32, 0x9A9A9A, false);
        gui.drawString(this.font, Component.literal("X:"), 8, 32, 0xAAAAAA, false);
        gui.drawString(this.font, Component.literal("Y:"), 55, 32, 0xAAAAAA, false);
        gui.drawString(this.font, Component.literal("Z:"), 102, 32, 0xAAAAAA, false);

        for (int i = 0; i < rows.size(); i++) {
            RowWidgets row = rows.get(i);
            // This mirrors init's layout without topPos: row 1 gets its name at 134 and its return
            // line at 159, aligned with that row's buttons and edit button.
            int y = HEADER_HEIGHT - 5 + i * ROW_HEIGHT * 2;
            gui.drawString(this.font, row.name(), 8, y, 0xAAAAAA, false);
            // 行2: 当前返回点
            gui.drawString(this.font, returnLabel(i),
                    8, y + ROW_HEIGHT, 0x9A9A9A, false);
        }
    }

    /**
     * The label is rebuilt every frame from ClientReturnPointCache keyed by the stored vehicle id.
     * It falls back to the "none" text when the row has no vehicle or the cache holds no entry.
     */
    private Component returnLabel(int index) {
        RowWidgets row = rows.get(index);
        BlockPos rp = row.vehicleEntityId() >= 0 ? ClientReturnPointCache.get(row.vehicleEntityId()) : null;
        if (rp == null) {
            return Component.translatable("gui.myorderliness.permit.return_none");
        }
        return Component.translatable("gui.myorderliness.permit.return_current",
                rp.getX(), rp.getY(), rp.getZ());
    }

    /**
     * The record keeps each row's buttons together with the name and vehicle id captured at init.
     * index equals the row's position in the rows list.
     */
    private record RowWidgets(
            Component name,
            Button drop,
            Button flyTo,
            Button takeoff,
            Button ret,
            Button deauth,
            Button editReturn,
            int index,
            int vehicleEntityId
    ) {
    }
}
