/*
 * Client-side container screen that shows each crew entry from the menu as a three-row block of
 * buttons, above three shared rows of X/Z/Y integer boxes for fly-to, strike and return-point
 * coordinates. init builds the boxes and the per-vehicle buttons and stores them in vehicleWidgets
 * in the same order as menu.getVehicleCrews(). That order lets one row index select the crew
 * entry, the menu's strike and scan state, and the label lines. containerTick re-syncs the scan
 * and strike buttons every tick. Button handlers read the boxes and send payloads to the server
 * tagged with menu.containerId and the vehicle's entity id, while renderLabels draws captions at
 * the same offsets init used for the buttons.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
import com.lorrovia.myorderliness.common.network.Ac130hDeauthorizePayload;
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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * AC-130H 권한증(Permit) 화면.
 * menu.getVehicleCrews() 로 렌더할 항목 수를 결정하며, 차량 항목이 세로로 쌓이면서
 * imageHeight 가 MIN_HEIGHT..MAX_HEIGHT 범위에서 동적으로 커진다.
 *
 * <h2>Per-vehicle 행 구성 (3 rows = 66px)</h2>
 * <ul>
 *   <li><b>Header</b>: 차량 라벨 + [반납][해제][이륙] 버튼</li>
 *   <li><b>Crew</b>: 조종사/사수 이름 라벨 + [스캔][사격] 버튼 —
 *       스캔/사격 버튼은 메뉴가 사격 준비 상태를 알릴 때만 활성화된다.</li>
 *   <li><b>Return point</b>: 현재 복귀 좌표 라벨 + 편집 버튼 —
 *       클릭 시 상단 세 번째 줄의 X/Y/Z 를 해당 차량의 복귀 좌표로 보낸다.</li>
 * </ul>
 *
 * <h2>상단 입력 박스</h2>
 * 세 줄 입력 박스는 위에서부터 비행 목적지, 사격 좌표, 복귀 좌표 편집이다.
 * 좌표는 정수로 파싱되어 페이로드에 담긴다.
 */
public class Ac130hPermitScreen extends AbstractContainerScreen<Ac130hPermitMenu> {

    /**
     * Sets imageWidth and the background fill width, and anchors the right-aligned buttons through
     * btnRight = leftPos + WIDTH - 8.
     */
    private static final int WIDTH = 280;
    /**
     * Buttons are 20 px tall, so a 22 px step leaves a 2 px gap between rows.
     */
    private static final int ROW_HEIGHT = 22;
    /** Y offset where the per-vehicle list begins (below the shared 3-row nav box). */
    private static final int HEADER_HEIGHT = 112;
    /**
     * Each vehicle block spans 3 * 22 = 66 px below HEADER_HEIGHT.
     */
    private static final int ROWS_PER_VEHICLE = 3; // header + crew + return point
    /**
     * Bounds for the height computed in the constructor. One vehicle needs 112 + 66 = 178, which
     * clamps up to 210. Four vehicles need 376, which clamps down to 330. The clamp does not limit
     * how many rows init creates or renderLabels draws.
     */
    private static final int MIN_HEIGHT = 210;
    private static final int MAX_HEIGHT = 330;

    // Top nav box geometry
    private static final int BOX_Y1 = 18;   // target row
    /**
     * Each box row's X:/Z:/Y: captions are drawn 12 px above it, so row 1's captions sit at y 6,
     * level with the title.
     */
    private static final int BOX_Y2 = 54;   // strike row
    private static final int BOX_Y3 = 90;   // shared return-point row

    /** Per-vehicle row of widgets. */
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
            Component gunnerLabel
    ) {}

    /**
     * Index i here always matches index i of menu.getVehicleCrews(), because init adds exactly one
     * entry per crew entry, in iteration order.
     */
    private final List<VehicleWidgets> vehicleWidgets = new ArrayList<>();

    // --- shared navigate + strike + return-point inputs ---
    private EditBox xInput;
    /**
     * Boxes are placed left to right in X, Z, Y order, and handlers read them by name, so the
     * screen order does not matter to parsing.
     */
    private EditBox zInput;
    private EditBox yInput;
    private EditBox sxInput;
    private EditBox szInput;
    private EditBox syInput;
    private EditBox rXInput;
    private EditBox rYInput;
    private EditBox rZInput;

    /**
     * The crew count is read once here, so imageHeight reflects the menu's list at construction
     * time.
     */
    public Ac130hPermitScreen(Ac130hPermitMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        int count = menu.getVehicleCrews().size();
        this.imageWidth = WIDTH;
        // The long cast keeps the multiplication from overflowing and selects Math.clamp(long,
        // int, int), which returns an int. For example, 2 vehicles give 112 + 2 * 3 * 22 = 244,
        // which lies inside 210..330.
        this.imageHeight = Math.clamp(
                HEADER_HEIGHT + (long) count * ROWS_PER_VEHICLE * ROW_HEIGHT,
                MIN_HEIGHT, MAX_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the screen is resized, so the list is emptied to keep its indices
        // in line with the freshly created buttons.
        vehicleWidgets.clear();

        // ---- Shared top input boxes ----
        // Row 1 — target (Navigate)
        xInput = new EditBox(font, leftPos + 25, topPos + BOX_Y1, 45, 16, Component.literal("X"));
        // Ten characters allow values beyond the int range. Those fail Integer.parseInt in the
        // handlers and are silently dropped.
        xInput.setMaxLength(10);
        // Accepts an empty string or an optional leading minus followed by digits. A lone "-"
        // passes this filter but later throws NumberFormatException, which is caught.
        xInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(xInput);

        zInput = new EditBox(font, leftPos + 72, topPos + BOX_Y1, 45, 16, Component.literal("Z"));
        zInput.setMaxLength(10);
        zInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(zInput);

        yInput = new EditBox(font, leftPos + 119, topPos + BOX_Y1, 45, 16, Component.literal("Y"));
        yInput.setMaxLength(10);
        yInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(yInput);

        // Row 2 — strike
        sxInput = new EditBox(font, leftPos + 25, topPos + BOX_Y2, 45, 16, Component.literal("X"));
        sxInput.setMaxLength(10);
        sxInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(sxInput);

        szInput = new EditBox(font, leftPos + 72, topPos + BOX_Y2, 45, 16, Component.literal("Z"));
        szInput.setMaxLength(10);
        szInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(szInput);

        syInput = new EditBox(font, leftPos + 119, topPos + BOX_Y2, 45, 16, Component.literal("Y"));
        syInput.setMaxLength(10);
        syInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(syInput);

        // Row 3 — shared return point
        rXInput = new EditBox(font, leftPos + 25, topPos + BOX_Y3, 45, 16, Component.literal("X"));
        rXInput.setMaxLength(10);
        rXInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rXInput);

        rZInput = new EditBox(font, leftPos + 72, topPos + BOX_Y3, 45, 16, Component.literal("Z"));
        rZInput.setMaxLength(10);
        rZInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rZInput);

        rYInput = new EditBox(font, leftPos + 119, topPos + BOX_Y3, 45, 16, Component.literal("Y"));
        rYInput.setMaxLength(10);
        rYInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rYInput);

        // ---- Per-vehicle row widgets ----
        ClientLevel level = Minecraft.getInstance().level;
        // Screen-absolute y of the first vehicle block. renderLabels uses the same HEADER_HEIGHT
        // without topPos because it draws in container-relative coordinates.
        int baseY = topPos + HEADER_HEIGHT;
        int btnRight = leftPos + WIDTH - 8;
        for (Ac130hPermitMenu.VehicleCrewEntry crew : menu.getVehicleCrews()) {
            // The index is taken before this entry is added, so it equals the crew's list index.
            // The lambdas capture it to look the crew up again on click.
            int idx = vehicleWidgets.size();
            // For example, idx 1 gives headerY = topPos + 112 + 66 = topPos + 178, with crewY at
            // +200 and retRowY at +222.
            int headerY = baseY + idx * ROWS_PER_VEHICLE * ROW_HEIGHT;
            int crewY = headerY + ROW_HEIGHT;
            int retRowY = headerY + 2 * ROW_HEIGHT;

            // Display names are resolved once per init() so the crew-row labels
            // don't have to be rebuilt every frame.
            Component vehName = Component.literal("AC-130H #" + idx);
            Component pilotName = Component.literal("---");
            Component gunnerName = Component.literal("---");
            // The names stay "---" when there is no client level, the id is -1, the entity is not
            // loaded client-side, or it is not an AirForceEntity.
            if (level != null) {
                if (crew.pilotId() != -1) {
                    Entity e = level.getEntity(crew.pilotId());
                    if (e instanceof AirForceEntity af) pilotName = af.getDisplayName();
                }
                if (crew.gunnerId() != -1) {
                    Entity e = level.getEntity(crew.gunnerId());
                    if (e instanceof AirForceEntity af) gunnerName = af.getDisplayName();
                }
            }
            Component pilotLabel = Component.translatable("gui.myorderliness.ac130h_permit.pilot", pilotName);
            Component gunnerLabel = Component.translatable("gui.myorderliness.ac130h_permit.gunner", gunnerName);

            // Header row: [반납] [해제] [이륙] right-aligned
            Button returnBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ac130h_permit.return"),
                    b -> onReturn(idx)
            ).bounds(btnRight - 176, headerY, 56, 20).build();

            Button deauthBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ac130h_permit.deauthorize"),
                    b -> onDeauthorize(idx)
            ).bounds(btnRight - 116, headerY, 56, 20).build();

            Button launchBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ac130h_permit.launch"),
                    b -> onLaunch(idx)
            ).bounds(btnRight - 56, headerY, 56, 20).build();

            // Crew row: [스캔] [사격]
            Button scanBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ac130h_permit.scan_off"),
                    b -> onScan(idx)
            ).bounds(btnRight - 116, crewY, 56, 20).build();

            Button strikeBtn = Button.builder(
                    Component.translatable("gui.myorderliness.ac130h_permit.strike_off"),
                    b -> onStrike(idx)
            ).bounds(btnRight - 56, crewY, 56, 20).build();

            // Return point row: edit button right-aligned (label drawn by renderLabels)
            Button editReturnBtn = Button.builder(
                    Component.translatable("gui.myorderliness.permit.return_edit"),
                    b -> onEditReturn(idx)
            ).bounds(btnRight - 40, retRowY, 40, 20).build();

            // Return and launch enable only when a pilot was present at init time. Deauthorize is
            // always enabled. onReturn and onLaunch re-check pilotPresent before sending.
            returnBtn.active = crew.pilotPresent();
            launchBtn.active = crew.pilotPresent();
            // Scan and strike start disabled and stay so until the first containerTick applies the
            // menu's state.
            scanBtn.active = false; // refined each tick in refreshStrikeButtons
            strikeBtn.active = false;

            addRenderableWidget(returnBtn);
            addRenderableWidget(deauthBtn);
            addRenderableWidget(launchBtn);
            addRenderableWidget(scanBtn);
            addRenderableWidget(strikeBtn);
            addRenderableWidget(editReturnBtn);

            vehicleWidgets.add(new VehicleWidgets(crew.vehicleEntityId(), vehName,
                    launchBtn, deauthBtn, returnBtn, strikeBtn, scanBtn, editReturnBtn,
                    pilotLabel, gunnerLabel));
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Runs every tick, so scan and strike follow menu changes while the screen stays open,
        // unlike the init-time pilot checks.
        refreshStrikeButtons();
    }

    /** Sync each row's strike and scan button enabled state + label with the menu state. */
    private void refreshStrikeButtons() {
        for (int i = 0; i < vehicleWidgets.size(); i++) {
            boolean ready = menu.isStrikeReady(i);
            boolean strikeActive = menu.isStrikeActive(i);
            boolean scanActive = menu.isScanActive(i);
            Button strikeBtn = vehicleWidgets.get(i).strikeBtn();
            Button scanBtn = vehicleWidgets.get(i).scanBtn();
            // The button stays enabled while its action is running, so it can be toggled off, or
            // whenever the menu reports the vehicle ready. The label switches between the on and
            // off keys to match.
            strikeBtn.active = strikeActive || ready;
            strikeBtn.setMessage(Component.translatable(strikeActive
                    ? "gui.myorderliness.ac130h_permit.strike_on"
                    : "gui.myorderliness.ac130h_permit.strike_off"));
            scanBtn.active = scanActive || ready;
            scanBtn.setMessage(Component.translatable(scanActive
                    ? "gui.myorderliness.ac130h_permit.scan_on"
                    : "gui.myorderliness.ac130h_permit.scan_off"));
        }
    }

    /**
     * Sends without checking pilotPresent, matching the always-enabled deauthorize button.
     */
    private void onDeauthorize(int vehicleIndex) {
        Ac130hPermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
        PacketDistributor.sendToServer(new Ac130hDeauthorizePayload(menu.containerId, crew.vehicleEntityId()));
    }

    private void onReturn(int vehicleIndex) {
        Ac130hPermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
        if (!crew.pilotPresent()) return;
        PacketDistributor.sendToServer(new PlaneReturnPayload(menu.containerId, crew.vehicleEntityId()));
    }

    private void onLaunch(int vehicleIndex) {
        String xStr = xInput.getValue().trim();
        String yStr = yInput.getValue().trim();
        String zStr = zInput.getValue().trim();
        // Nothing is sent when any box is blank. A parse failure such as "-" or an out-of-range
        // number also sends nothing, with no feedback.
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;
        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            // The crew lookup and pilot check come only after all three coordinates parse.
            Ac130hPermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
            if (!crew.pilotPresent()) return;
            PacketDistributor.sendToServer(new PlaneFlyToPayload(menu.containerId, crew.vehicleEntityId(),
                    targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {}
    }

    private void onStrike(int vehicleIndex) {
        Ac130hPermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
        if (!crew.pilotPresent()) return;
        // Toggle: if currently active, send cancel and bail.
        if (menu.isStrikeActive(vehicleIndex)) {
            PacketDistributor.sendToServer(new PlaneStrikePayload(menu.containerId, crew.vehicleEntityId(),
                    0, 0, 0, false));
            return;
        }
        // Otherwise arm at strike X/Y/Z.
        String xStr = sxInput.getValue().trim();
        String yStr = syInput.getValue().trim();
        String zStr = szInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;
        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            PacketDistributor.sendToServer(new PlaneStrikePayload(menu.containerId, crew.vehicleEntityId(),
                    targetX, targetY, targetZ, true));
        } catch (NumberFormatException ignored) {}
    }

    private void onScan(int vehicleIndex) {
        Ac130hPermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
        if (!crew.pilotPresent()) return;
        // Sends the inverse of the menu's current scan state, so each click toggles it.
        boolean start = !menu.isScanActive(vehicleIndex);
        PacketDistributor.sendToServer(new PlaneScanPayload(
                menu.containerId, crew.vehicleEntityId(), start));
    }

    /**
     * Unlike the other vehicle actions, this has no pilotPresent check. It only needs all three
     * return-row boxes to parse.
     */
    private void onEditReturn(int vehicleIndex) {
        String xStr = rXInput.getValue().trim();
        String yStr = rYInput.getValue().trim();
        String zStr = rZInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;
        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            Ac130hPermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
            PacketDistributor.sendToServer(new ReturnPointEditPayload(
                    menu.containerId, crew.vehicleEntityId(), targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {}
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Alpha 0xC0 makes the dark panel partly see-through. The height follows imageHeight, so
        // it grows with the vehicle count.
        g.fill(leftPos, topPos, leftPos + WIDTH, topPos + imageHeight, 0xC0101010);
    }

    @Override
    public void render(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so tooltips appear above the widgets.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        // Title
        g.drawString(font, title, 170, 6, 0xFFFFFF, false);

        // Top navigate/strike input labels
        g.drawString(font, Component.literal("X:"), 8, BOX_Y1 - 12, 0xAAAAAA, false);
        // The X:/Z:/Y: captions at x 8, 55 and 102 sit 17 px left of their boxes at relative x 25,
        // 72 and 119.
        g.drawString(font, Component.literal("Z:"), 55, BOX_Y1 - 12, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Y:"), 102, BOX_Y1 - 12, 0xAAAAAA, false);
        // The row caption is drawn at x 170, just right of the Y box, which ends at relative x
        // 164.
        g.drawString(font, Component.translatable("gui.myorderliness.ac130h_permit.row_flyto"),
                170, BOX_Y1 + 3, 0x9A9A9A, false);

        g.drawString(font, Component.literal("X:"), 8, BOX_Y2 - 12, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Z:"), 55, BOX_Y2 - 12, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Y:"), 102, BOX_Y2 - 12, 0xAAAAAA, false);
        g.drawString(font, Component.translatable("gui.myorderliness.ac130h_permit.row_strike"),
                170, BOX_Y2 + 5, 0x9A9A9A, false);

        // Shared return-point input labels
        g.drawString(font, Component.translatable("gui.myorderliness.permit.return_caption"),
                170, BOX_Y3 + 5, 0x9A9A9A, false);
        g.drawString(font, Component.literal("X:"), 8, BOX_Y3 - 12, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Z:"), 55, BOX_Y3 - 12, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Y:"), 102, BOX_Y3 - 12, 0xAAAAAA, false);

        // Per-vehicle rows: vehicleLabel on header row, crew row, return point
        // row at the canonical 22-px step offsets from HEADER_HEIGHT.
        for (int i = 0; i < vehicleWidgets.size(); i++) {
            VehicleWidgets vw = vehicleWidgets.get(i);
            // These offsets must match init's headerY, crewY and retRowY, minus topPos, or the
            // labels drift away from their buttons.
            int headerY = HEADER_HEIGHT + i * ROWS_PER_VEHICLE * ROW_HEIGHT;
            int crewY = headerY + ROW_HEIGHT;
            int retRowY = headerY + 2 * ROW_HEIGHT;
            g.drawString(font, vw.vehicleLabel(), 8, headerY, 0xFFFFFF, false);
            g.drawString(font, vw.pilotLabel(), 16, crewY, 0xAAAAAA, false);
            // The gunner label sits on the line below the pilot, at the same x, clear of the
            // scan button at 156.
            g.drawString(font, vw.gunnerLabel(), 16, crewY + font.lineHeight, 0xAAAAAA, false);
            // The return label is rebuilt every frame from the client cache, so edits show once
            // the cache updates.
            g.drawString(font, returnLabel(i), 8, retRowY, 0x9A9A9A, false);
        }
    }

    private Component returnLabel(int index) {
        Ac130hPermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(index);
        // A null cache entry means no known return point, and the "none" text is shown instead of
        // coordinates.
        BlockPos rp = ClientReturnPointCache.get(crew.vehicleEntityId());
        if (rp == null) {
            return Component.translatable("gui.myorderliness.permit.return_none");
        }
        return Component.translatable("gui.myorderliness.permit.return_current",
                rp.getX(), rp.getY(), rp.getZ());
    }
}
