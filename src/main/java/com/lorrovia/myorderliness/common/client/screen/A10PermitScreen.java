/*
 * Container screen for commanding A-10 vehicles listed by the menu. Three rows of X/Z/Y boxes at
 * the top hold a fly-to target, a strike target and a return point. Below them each vehicle gets a
 * four-row block: header buttons, crew names, mission buttons and a return-point line. Clicks read
 * and parse the boxes, then send a payload to the server with the container id and the vehicle's
 * entity id. Each container tick re-reads strike and scan state from the menu, and the return line
 * reads ClientReturnPointCache each frame. The index passed to handlers addresses both
 * vehicleWidgets and menu.getVehicleCrews(), which init walks in the same order.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.lorrovia.myorderliness.common.network.A10DeauthorizePayload;
import com.lorrovia.myorderliness.common.network.ClientReturnPointCache;
import com.lorrovia.myorderliness.common.network.PlaneFlyToPayload;
import com.lorrovia.myorderliness.common.network.PlaneReturnPayload;
import com.lorrovia.myorderliness.common.network.PlaneScanPayload;
import com.lorrovia.myorderliness.common.network.PlaneStrikePayload;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class A10PermitScreen extends AbstractContainerScreen<A10PermitMenu> {
    private static final int WIDTH = 280;
    private static final int ROW_HEIGHT = 22;
    /**
     * Vehicle blocks start this far below the panel top, under the three input rows.
     */
    private static final int HEADER_HEIGHT = 112;
    /**
     * Each vehicle block is 4 rows of 22 px, 88 px in all.
     */
    private static final int ROWS_PER_VEHICLE = 4;
    private static final int MIN_HEIGHT = 210;
    private static final int MAX_HEIGHT = 330;

    /**
     * Y offsets of the fly-to, strike and return input rows, 36 px apart.
     */
    private static final int BOX_Y1 = 18;
    private static final int BOX_Y2 = 54;
    private static final int BOX_Y3 = 90;

    /**
     * Per-vehicle buttons and label texts kept after init so containerTick can update button state
     * and renderLabels can draw the text.
     */
    private record VehicleWidgets(
            int vehicleEntityId,
            Component vehicleLabel,
            Button launchBtn,
            Button deauthBtn,
            Button returnBtn,
            Button strikeBtn,
            Button scanBtn,
            Button editReturnBtn,
            Component pilotLabel,
            Component gunnerLabel) {
    }

    /**
     * Rebuilt on every init; entry i belongs to the crew at index i of the menu's list.
     */
    private final List<VehicleWidgets> vehicleWidgets = new ArrayList<>();

    private EditBox xInput, zInput, yInput;
    private EditBox sxInput, szInput, syInput;
    private EditBox rXInput, rYInput, rZInput;

    public A10PermitScreen(A10PermitMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        int count = menu.getVehicleCrews().size();
        this.imageWidth = WIDTH;
        // 112 plus 88 per vehicle, clamped to 210..330: one vehicle gives 200, raised to 210; two
        // give 288; three give 376, capped at 330. The long cast keeps the product from
        // overflowing before the clamp.
        this.imageHeight = Math.clamp(HEADER_HEIGHT + (long) count * ROWS_PER_VEHICLE * ROW_HEIGHT,
                MIN_HEIGHT, MAX_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the screen is rebuilt, such as on resize, so old entries are
        // dropped to keep indices matched with the crew list.
        vehicleWidgets.clear();

        // Boxes sit at x offsets 25, 72 and 119 in X, Z, Y order, matching the captions drawn at
        // 8, 55 and 102.
        xInput = new EditBox(this.font, this.leftPos + 25, this.topPos + BOX_Y1, 45, 16,
                Component.literal("X"));
        xInput.setMaxLength(10);
        // Accepts an optional leading minus and digits only. A lone "-", or ten digits beyond int
        // range, still pass; the handlers catch the resulting NumberFormatException.
        xInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(xInput);

        zInput = new EditBox(this.font, this.leftPos + 72, this.topPos + BOX_Y1, 45, 16,
                Component.literal("Z"));
        zInput.setMaxLength(10);
        zInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(zInput);

        yInput = new EditBox(this.font, this.leftPos + 119, this.topPos + BOX_Y1, 45, 16,
                Component.literal("Y"));
        yInput.setMaxLength(10);
        yInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(yInput);

        sxInput = new EditBox(this.font, this.leftPos + 25, this.topPos + BOX_Y2, 45, 16,
                Component.literal("X"));
        sxInput.setMaxLength(10);
        sxInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(sxInput);

        szInput = new EditBox(this.font, this.leftPos + 72, this.topPos + BOX_Y2, 45, 16,
                Component.literal("Z"));
        szInput.setMaxLength(10);
        szInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(szInput);

        syInput = new EditBox(this.font, this.leftPos + 119, this.topPos + BOX_Y2, 45, 16,
                Component.literal("Y"));
        syInput.setMaxLength(10);
        syInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(syInput);

        rXInput = new EditBox(this.font, this.leftPos + 25, this.topPos + BOX_Y3, 45, 16,
                Component.literal("X"));
        rXInput.setMaxLength(10);
        rXInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rXInput);

        rZInput = new EditBox(this.font, this.leftPos + 72, this.topPos + BOX_Y3, 45, 16,
                Component.literal("Z"));
        rZInput.setMaxLength(10);
        rZInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rZInput);

        rYInput = new EditBox(this.font, this.leftPos + 119, this.topPos + BOX_Y3, 45, 16,
                Component.literal("Y"));
        rYInput.setMaxLength(10);
        rYInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rYInput);

        // Crew names are resolved once here from the client level; they do not update until the
        // next init.
        var level = Minecraft.getInstance().level;
        int baseY = this.topPos + HEADER_HEIGHT;
        int btnRight = this.leftPos + WIDTH - 8;

        for (var crew : menu.getVehicleCrews()) {
            // Taken before the add, so it equals this crew's position in the list and is captured
            // by each button's lambda.
            int idx = vehicleWidgets.size();
            // Block rows stack downward, e.g. idx 1 starts at topPos + 112 + 88 with crew, mission
            // and return rows 22, 44 and 66 px below.
            int headerY = baseY + idx * ROWS_PER_VEHICLE * ROW_HEIGHT;
            int crewY = headerY + ROW_HEIGHT;
            int missionY = headerY + ROW_HEIGHT * 2;
            int retRowY = headerY + ROW_HEIGHT * 3;

            // Labels number vehicles by list position, not by entity id.
            Component vehName = Component.literal("A-10 #" + idx);
            Component pilotName = Component.literal("---");
            Component gunnerName = Component.literal("---");

            if (level != null) {
                // -1 means no crew member. A name appears only if the id resolves to a loaded
                // AirForceEntity; otherwise "---" stays.
                if (crew.pilotId() != -1) {
                    var e = level.getEntity(crew.pilotId());
                    if (e instanceof AirForceEntity s) {
                        pilotName = s.getDisplayName();
                    }
                }
                if (crew.gunnerId() != -1) {
                    var e = level.getEntity(crew.gunnerId());
                    if (e instanceof AirForceEntity s) {
                        gunnerName = s.getDisplayName();
                    }
                }
            }

            Component pilotLabel = Component.translatable("gui.myorderliness.a10_permit.pilot", pilotName);
            Component gunnerLabel = Component.translatable("gui.myorderliness.a10_permit.gunner", gunnerName);

            // Header buttons are 56 wide with 4 px gaps, right-aligned at btnRight-176, -116 and
            // -56.
            Button returnBtn = Button.builder(
                    Component.translatable("gui.myorderliness.a10_permit.return"),
                    btn -> onReturn(idx)).bounds(btnRight - 176, headerY, 56, 20).build();

            Button deauthBtn = Button.builder(
                    Component.translatable("gui.myorderliness.a10_permit.deauthorize"),
                    btn -> onDeauthorize(idx)).bounds(btnRight - 116, headerY, 56, 20).build();

            Button launchBtn = Button.builder(
                    Component.translatable("gui.myorderliness.a10_permit.launch"),
                    btn -> onLaunch(idx)).bounds(btnRight - 56, headerY, 56, 20).build();

            Button strikeBtn = Button.builder(
                    Component.translatable("gui.myorderliness.a10_permit.strike"),
                    btn -> onStrike(idx)).bounds(btnRight - 56, missionY, 56, 20).build();

            Button scanBtn = Button.builder(
                    Component.translatable("gui.myorderliness.a10_permit.scan_off"),
                    btn -> onScan(idx)).bounds(btnRight - 116, missionY, 56, 20).build();

            Button editReturnBtn = Button.builder(
                    Component.translatable("gui.myorderliness.permit.return_edit"),
                    btn -> onEditReturn(idx))
                    .bounds(btnRight - 40, retRowY, 40, 20)
                    .build();

            // Return and launch start disabled with no pilot; their handlers check pilotPresent
            // again before sending.
            returnBtn.active = crew.pilotPresent();
            launchBtn.active = crew.pilotPresent();
            // Scan stays hidden and strike disabled until the first containerTick sets them from
            // the menu.
            scanBtn.active = false;
            scanBtn.visible = false;
            strikeBtn.active = false;
            addRenderableWidget(returnBtn);
            addRenderableWidget(deauthBtn);
            addRenderableWidget(launchBtn);
            addRenderableWidget(strikeBtn);
            addRenderableWidget(scanBtn);
            addRenderableWidget(editReturnBtn);

            vehicleWidgets.add(new VehicleWidgets(
                    crew.vehicleEntityId(),
                    vehName, launchBtn, deauthBtn, returnBtn, strikeBtn, scanBtn, editReturnBtn,
                    pilotLabel, gunnerLabel));
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        refreshStrikeButtons();
    }

    private void refreshStrikeButtons() {
        for (int i = 0; i < vehicleWidgets.size(); i++) {
            VehicleWidgets w = vehicleWidgets.get(i);
            w.strikeBtn().active = menu.isStrikeReady(i);
            Button scanBtn = w.scanBtn();
            scanBtn.visible = menu.supportsScan(i);
            // Scan is clickable while scanning is on, so it can be turned off, or while a strike
            // is ready, so it can be turned on.
            scanBtn.active = scanBtn.visible
                    && (menu.isScanActive(i) || menu.isStrikeReady(i));
            scanBtn.setMessage(Component.translatable(menu.isScanActive(i)
                    ? "gui.myorderliness.a10_permit.scan_on"
                    : "gui.myorderliness.a10_permit.scan_off"));
        }
    }

    // ── Actions ──────────────────────────────────────────────────────────

    private void onDeauthorize(int vehicleIndex) {
        // Sent without a pilot check, unlike the other vehicle actions.
        var crew = menu.getVehicleCrews().get(vehicleIndex);
        PacketDistributor.sendToServer(new A10DeauthorizePayload(menu.containerId, crew.vehicleEntityId()));
    }

    private void onReturn(int vehicleIndex) {
        var crew = menu.getVehicleCrews().get(vehicleIndex);
        if (!crew.pilotPresent()) {
            return;
        }
        PacketDistributor.sendToServer(new PlaneReturnPayload(menu.containerId, crew.vehicleEntityId()));
    }

    private void onLaunch(int vehicleIndex) {
        String xStr = xInput.getValue().trim();
        String yStr = yInput.getValue().trim();
        String zStr = zInput.getValue().trim();
        // Any blank box drops the request silently; a partly typed target never sends defaults.
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) {
            return;
        }

        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            // The crew is looked up only after all three numbers parse; with no pilot nothing is
            // sent.
            var crew = menu.getVehicleCrews().get(vehicleIndex);
            if (!crew.pilotPresent()) {
                return;
            }
            PacketDistributor.sendToServer(new PlaneFlyToPayload(
                    menu.containerId, crew.vehicleEntityId(), targetX, targetY, targetZ));
        } catch (NumberFormatException e) {
            // ignore invalid input
        }
    }

    private void onScan(int vehicleIndex) {
        var crew = menu.getVehicleCrews().get(vehicleIndex);
        if (!crew.pilotPresent() || !menu.supportsScan(vehicleIndex)) {
            return;
        }
        // Sends the opposite of the current scan state as a toggle request; the button text flips
        // only when the menu reports the new state.
        PacketDistributor.sendToServer(new PlaneScanPayload(
                menu.containerId, crew.vehicleEntityId(), !menu.isScanActive(vehicleIndex)));
    }

    private void onStrike(int vehicleIndex) {
        String xStr = sxInput.getValue().trim();
        String yStr = syInput.getValue().trim();
        String zStr = szInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) {
            return;
        }

        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            var crew = menu.getVehicleCrews().get(vehicleIndex);
            if (!crew.pilotPresent()) {
                return;
            }
            PacketDistributor.sendToServer(new PlaneStrikePayload(
                    menu.containerId, crew.vehicleEntityId(), targetX, targetY, targetZ, true));
        } catch (NumberFormatException e) {
            // ignore invalid input
        }
    }

    private void onEditReturn(int vehicleIndex) {
        // Fields are read as X, Y, Z although the boxes sit in X, Z, Y order; no pilot is needed
        // to change the return point.
        String xStr = rXInput.getValue().trim();
        String yStr = rYInput.getValue().trim();
        String zStr = rZInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) {
            return;
        }
        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            var crew = menu.getVehicleCrews().get(vehicleIndex);
            PacketDistributor.sendToServer(new ReturnPointEditPayload(
                    menu.containerId, crew.vehicleEntityId(), targetX, targetY, targetZ));
        } catch (NumberFormatException e) {
            // ignore invalid input
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────

    @Override
    protected void renderBg(@NotNull GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Only a flat fill of the panel rectangle is drawn as background; imageHeight makes it
        // follow the clamped height.
        guiGraphics.fill(this.leftPos, this.topPos,
                this.leftPos + WIDTH, this.topPos + this.imageHeight,
                0xC0101010);
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so tooltips appear above the widgets.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // renderLabels coordinates are relative to leftPos/topPos, so the vehicle rows below use
        // HEADER_HEIGHT without topPos, unlike init.
        guiGraphics.drawString(this.font, this.title, 170, 6, 0xFFFFFF, false);

        // Captions sit 12 px above each box row: 6 over 18, 42 over 54, 78 over 90.
        guiGraphics.drawString(this.font, Component.literal("X:"), 8, 6, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Z:"), 55, 6, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Y:"), 102, 6, 0xAAAAAA, false);
        guiGraphics.drawString(this.font,
                Component.translatable("gui.myorderliness.a10_permit.row_flyto"),
                WIDTH - 110, 21, 0x9A9A9A, false);

        guiGraphics.drawString(this.font, Component.literal("X:"), 8, 42, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Z:"), 55, 42, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Y:"), 102, 42, 0xAAAAAA, false);
        guiGraphics.drawString(this.font,
                Component.translatable("gui.myorderliness.a10_permit.row_strike"),
                WIDTH - 110, 59, 0x9A9A9A, false);

        guiGraphics.drawString(this.font,
                Component.translatable("gui.myorderliness.permit.return_caption"),
                WIDTH - 110, 95, 0x9A9A9A, false);
        guiGraphics.drawString(this.font, Component.literal("X:"), 8, 78, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Z:"), 55, 78, 0xAAAAAA, false);
        guiGraphics.drawString(this.font, Component.literal("Y:"), 102, 78, 0xAAAAAA, false);

        for (int i = 0; i < vehicleWidgets.size(); i++) {
            VehicleWidgets w = vehicleWidgets.get(i);
            int headerY = HEADER_HEIGHT + i * ROWS_PER_VEHICLE * ROW_HEIGHT;
            int crewY = headerY + ROW_HEIGHT;
            int missionY = headerY + ROW_HEIGHT * 2;
            int retRowY = headerY + ROW_HEIGHT * 3;

            guiGraphics.drawString(this.font, w.vehicleLabel(),
                    8, headerY, 0xFFFFFF, false);

            guiGraphics.drawString(this.font, w.pilotLabel(),
                    16, crewY, 0xAAAAAA, false);

            guiGraphics.drawString(this.font, w.gunnerLabel(),
                    148, crewY, 0xAAAAAA, false);

            // Rebuilt every frame from the cache, so a changed return point shows without
            // reopening the screen.
            guiGraphics.drawString(this.font, returnLabel(i), 8, retRowY, 0x9A9A9A, false);
        }
    }

    private Component returnLabel(int index) {
        var crew = menu.getVehicleCrews().get(index);
        var rp = ClientReturnPointCache.get(crew.vehicleEntityId());
        // No cached point for this vehicle yields the "none" text instead of coordinates.
        if (rp == null) {
            return Component.translatable("gui.myorderliness.permit.return_none");
        }
        return Component.translatable("gui.myorderliness.permit.return_current",
                rp.getX(), rp.getY(), rp.getZ());
    }
}
