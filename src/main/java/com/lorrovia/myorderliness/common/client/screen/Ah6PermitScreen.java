/*
 * Client-side container screen that lists each soldier entry from the menu as a two-line row of
 * helicopter commands. Two shared rows of coordinate boxes sit at the top: the first feeds fly-to
 * and patrol, and the second feeds return-point edits. Takeoff, return, deauthorize and shutdown
 * go through vanilla container button clicks with encoded ids, while coordinate actions send
 * custom payloads to the server. The rows list is built in init and read by the tick-driven button
 * updates and by label drawing, so row indexes must stay aligned with the menu's soldier order.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.Ah6PermitMenu;
import com.lorrovia.myorderliness.common.network.ClientReturnPointCache;
import com.lorrovia.myorderliness.common.network.HeliFlyToPayload;
import com.lorrovia.myorderliness.common.network.PatrolPayload;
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

public class Ah6PermitScreen extends AbstractContainerScreen<Ah6PermitMenu> {

    private static final int WIDTH = 280;
    private static final int ROW_HEIGHT = 25;
    private static final int HEADER_HEIGHT = 89;
    private static final int MIN_HEIGHT = 210;
    private static final int MAX_HEIGHT = 330;

    private final List<RowWidgets> rows = new ArrayList<>();

    // 飞行目标坐标输入框
    private EditBox xInput;
    private EditBox yInput;
    private EditBox zInput;

    // 返回点坐标输入框
    private EditBox rXInput;
    private EditBox rYInput;
    private EditBox rZInput;

    private record RowWidgets(Component name, Button shutdown,
                              Button flyTo, Button takeoff,
                              Button ret, Button deauth,
                              Button patrol, Button editReturn,
                              int index, int vehicleEntityId) {}

    public Ah6PermitScreen(Ah6PermitMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        int count = menu.getSoldiers().size();
        this.imageWidth = WIDTH;
        // Height is clamped to between 210 and 330. For example, 3 soldiers give 89 + 3*50 = 239;
        // 1 soldier gives 139, which rises to 210; 5 soldiers give 339, which is capped at 330.
        this.imageHeight = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, HEADER_HEIGHT + count * ROW_HEIGHT * 2));
    }

    @Override
    protected void init() {
        super.init();
        // Init runs again when the screen is resized, so the list is cleared here; otherwise old
        // rows would pile up alongside the newly built widgets.
        rows.clear();
        int cx = leftPos + WIDTH / 2;

        // ===== 起飞目标坐标输入框（3 个值同一行） =====
        xInput = new EditBox(this.font, leftPos + 25, topPos + 18, 45, 16, Component.literal("X"));
        xInput.setMaxLength(10);
        // The filter accepts an optional leading minus followed by digits. A lone "-" or a
        // 10-digit value beyond int range still passes it, so the parse step later has to catch
        // the failure.
        xInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(xInput);

        yInput = new EditBox(this.font, leftPos + 25 + 47, topPos + 18, 45, 16, Component.literal("Y"));
        yInput.setMaxLength(10);
        yInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(yInput);

        zInput = new EditBox(this.font, leftPos + 25 + 94, topPos + 18, 45, 16, Component.literal("Z"));
        zInput.setMaxLength(10);
        zInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(zInput);

        // ===== 返回点坐标输入框（3 个值同一行） =====
        rXInput = new EditBox(this.font, leftPos + 25, topPos + 44, 45, 16, Component.literal("X"));
        rXInput.setMaxLength(10);
        rXInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rXInput);

        rYInput = new EditBox(this.font, leftPos + 25 + 47, topPos + 44, 45, 16, Component.literal("Y"));
        rYInput.setMaxLength(10);
        rYInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rYInput);

        rZInput = new EditBox(this.font, leftPos + 25 + 94, topPos + 44, 45, 16, Component.literal("Z"));
        rZInput.setMaxLength(10);
        rZInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rZInput);

        // The first soldier row starts just above the bottom of the header; the labels drawn in
        // renderLabels use the same offset without topPos.
        int y = topPos + HEADER_HEIGHT - 5;

        ClientLevel level = Minecraft.getInstance().level;
        for (Ah6PermitMenu.SoldierEntry entry : menu.getSoldiers()) {
            // The placeholder name stays when the entity is not loaded on the client or is not an
            // AirForceEntity.
            Component name = Component.literal("---");
            if (level != null) {
                Entity entity = level.getEntity(entry.id());
                if (entity instanceof AirForceEntity soldier) {
                    name = soldier.getDisplayName();
                }
            }

            // The index is captured as a final value for the button lambdas and equals this row's
            // position in rows, which is also the soldier's index in the menu.
            final int idx = rows.size();
            int retRowY = y + ROW_HEIGHT;
            // 按钮 id = 行号 * 10 + 动作编号
            Button shutdownBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ah6_permit.shutdown"),
                    b -> onButton(idx * 10 + 4)
            ).bounds(cx - 115, y, 35, 20).build();
            Button flyToBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ah6_permit.fly_to"),
                    b -> onFlyTo(idx)
            ).bounds(cx - 76, y, 35, 20).build();
            // Action numbers are 0 takeoff, 1 return, 2 deauthorize and 4 shutdown; for example,
            // shutdown on row 2 sends id 24. Fly-to, patrol and edit-return use payloads instead
            // of ids.
            Button takeoffBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ah6_permit.takeoff"),
                    b -> onButton(idx * 10 + 0)
            ).bounds(cx - 37, y, 35, 20).build();
            Button returnBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ah6_permit.return"),
                    b -> onButton(idx * 10 + 1)
            ).bounds(cx + 2, y, 35, 20).build();
            Button deauthBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ah6_permit.deauthorize"),
                    b -> onButton(idx * 10 + 2)
            ).bounds(cx + 41, y, 35, 20).build();
            Button patrolBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ah6_permit.patrol"),
                    b -> onPatrol(idx)
            ).bounds(cx + 80, y, 35, 20).build();
            // The edit-return button sits alone on the row's second line, to the right of the
            // return-point label drawn in renderLabels.
            Button editReturnBtn = Button.builder(
                    Component.translatable("gui.myorderliness.permit.return_edit"),
                    b -> onEditReturn(idx)
            ).bounds(cx + 40, retRowY, 75, 20).build();

            addRenderableWidget(shutdownBtn);
            addRenderableWidget(flyToBtn);
            addRenderableWidget(takeoffBtn);
            addRenderableWidget(returnBtn);
            addRenderableWidget(deauthBtn);
            addRenderableWidget(patrolBtn);
            addRenderableWidget(editReturnBtn);

            // The vehicle id is read only once, here; if the soldier mounts or changes vehicle
            // later, the return label keeps using this value until init runs again.
            int vehId = -1;
            if (level != null) {
                Entity se = level.getEntity(entry.id());
                if (se instanceof AirForceEntity s && s.getVehicle() != null) {
                    vehId = s.getVehicle().getId();
                }
            }
            rows.add(new RowWidgets(name, shutdownBtn, flyToBtn, takeoffBtn, returnBtn, deauthBtn, patrolBtn, editReturnBtn, idx, vehId));

            // Each soldier takes two 25-pixel lines: command buttons first, then the return-point
            // line.
            y += ROW_HEIGHT * 2;
        }

        // Sets button states right away so they are correct before the first container tick.
        updateButtonStates();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        updateButtonStates();
    }

    /**
     * Recomputes every row from the menu's flags each tick. For example, a soldier that has taken
     * off and is neither returning nor patrolling enables fly-to, return and patrol and disables
     * takeoff. Once it is returning, only takeoff, shutdown and deauthorize stay enabled.
     */
    private void updateButtonStates() {
        for (RowWidgets row : rows) {
            boolean tookOff = menu.isTakingOff(row.index());
            boolean returned = menu.isReturning(row.index());
            boolean patrolling = menu.isPatrolling(row.index());

            row.shutdown().active = true;
            row.flyTo().active = tookOff && !returned && !patrolling;
            row.takeoff().active = !tookOff || returned;
            row.ret().active = tookOff && !returned;
            row.deauth().active = true;
            row.patrol().active = tookOff && !returned && !patrolling;
            // The patrol button's text switches to the patrolling key while that soldier is
            // patrolling.
            row.patrol().setMessage(Component.translatable(
                    patrolling ? "gui.myorderliness.ah6_permit.patrolling" : "gui.myorderliness.ah6_permit.patrol"));
        }
    }

    /**
     * Reads the first coordinate row. If any box is empty it quietly does nothing, and if a value
     * cannot be parsed the exception is swallowed, so no packet is sent. The payload carries the
     * container id and row index for the server to resolve.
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
     * Uses the same input boxes and checks as fly-to, but sends a patrol payload instead.
     */
    private void onPatrol(int soldierIndex) {
        String xStr = xInput.getValue().trim();
        String yStr = yInput.getValue().trim();
        String zStr = zInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;
        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            PacketDistributor.sendToServer(
                    new PatrolPayload(menu.containerId, soldierIndex, targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Sends the encoded id through the vanilla container button click, which the server passes to
     * the menu; this is skipped when there is no client game mode.
     */
    private void onButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Reads the second coordinate row. Unlike the other actions, it resolves the soldier's current
     * vehicle on the client at click time and sends that vehicle's entity id. It does nothing when
     * the entry is missing, the level is absent, or the soldier is unloaded or not riding.
     */
    private void onEditReturn(int soldierIndex) {
        String xStr = rXInput.getValue().trim();
        String yStr = rYInput.getValue().trim();
        String zStr = rZInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;

        Ah6PermitMenu.SoldierEntry entry = menu.getSoldierEntry(soldierIndex);
        if (entry == null) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity entity = level.getEntity(entry.id());
        if (!(entity instanceof AirForceEntity soldier) || soldier.getVehicle() == null) return;

        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            PacketDistributor.sendToServer(
                    new ReturnPointEditPayload(menu.containerId, soldier.getVehicle().getId(),
                            targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Draws a flat dark panel with alpha 0xC0 over the whole screen area; no texture is used.
        guiGraphics.fill(leftPos, topPos, leftPos + WIDTH, topPos + imageHeight, 0xC0101010);
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear above the widgets.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Coordinates here are relative to leftPos/topPos, so the labels at y 6 and 32 sit above the
     * input boxes at topPos+18 and topPos+44.
     */
    @Override
    protected void renderLabels(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 标题
        guiGraphics.drawString(this.font, this.title, 170, 6, 0xFFFFFF, false);

        // 起飞坐标标签（X: Y: Z: 在各自输入框前）
        guiGraphics.drawString(this.font, Component.literal("X:"), 8, 6, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Y:"), 55, 6, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Z:"), 102, 6, 0xAAAAAA, false);

        // 返回点编辑标题 + 标签
        guiGraphics.drawString(this.font, Component.translatable("gui.myorderliness.permit.return_caption"), 170, 32, 0x9A9A9A, false);
        guiGraphics.drawString(this.font, Component.literal("X:"), 8, 32, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Y:"), 55, 32, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Z:"), 102, 32, 0xAAAAAA, false);

        // 飞行员名 + 当前返回点信息
        for (int i = 0; i < rows.size(); i++) {
            RowWidgets row = rows.get(i);
            // This mirrors the y formula in init without topPos, so the name lines up with its
            // button line and the return label lines up with the edit button 25 pixels below.
            int y = HEADER_HEIGHT - 5 + i * ROW_HEIGHT * 2;
            guiGraphics.drawString(this.font, row.name(), 8, y, 0xAAAAAA, false);
            guiGraphics.drawString(this.font, returnLabel(i), 8, y + ROW_HEIGHT, 0x9A9A9A, false);
        }
    }

    /**
     * Looks up the cached return point using the vehicle id captured in init. An id of -1 skips
     * the lookup, and a missing cache entry shows the "none" text; otherwise the X, Y and Z values
     * fill the translation arguments.
     */
    private Component returnLabel(int index) {
        RowWidgets row = rows.get(index);
        BlockPos rp = row.vehicleEntityId() >= 0
                ? ClientReturnPointCache.get(row.vehicleEntityId())
                : null;
        if (rp == null) return Component.translatable("gui.myorderliness.permit.return_none");
        return Component.translatable("gui.myorderliness.permit.return_current", rp.getX(), rp.getY(), rp.getZ());
    }
}
