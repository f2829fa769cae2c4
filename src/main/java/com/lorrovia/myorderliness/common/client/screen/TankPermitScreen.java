/*
 * Renders a tank permit terminal over a TankPermitMenu: coordinate boxes, a custom drop-down of
 * authorized vehicles, four action buttons and a per-seat crew list for the chosen vehicle. The
 * selected row index is the state that ties these together. The drop-down, its click handling and
 * the action buttons all read selectedIndex, and containerTick refreshes button captions from the
 * menu's returning and patrolling flags for that index. Return and deauthorize go to the server as
 * inventory button clicks whose id encodes the row. Drive-to and patrol go as custom payloads
 * carrying the parsed coordinates.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.client.menu.TankPermitMenu;
import com.lorrovia.myorderliness.common.network.TankDriveToPayload;
import com.lorrovia.myorderliness.common.network.TankPatrolPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 载具授权终端界面
 * <p>
 * 包含坐标输入、载具下拉选择，以及一排 44px 宽的 DRIVE_TO/PATROL/RETURN/解除授权 按钮
 */
public class TankPermitScreen extends AbstractContainerScreen<TankPermitMenu> {

    /**
     * Panel size in pixels; it is copied into imageWidth/imageHeight, and the drop-down and button
     * geometry below is laid out against WIDTH directly.
     */
    private static final int WIDTH = 280;
    private static final int HEIGHT = 220;
    /**
     * Row heights and the visible row cap for the pop-up list; together they fix its height and
     * the scroll-to-row mapping, e.g. 10 rows of 13px give a 130px list.
     */
    private static final int DROPDOWN_BTN_HEIGHT = 18;
    private static final int DROPDOWN_ITEM_HEIGHT = 13;
    private static final int DROPDOWN_MAX_VISIBLE = 10;

    private EditBox xInput;
    private EditBox yInput;
    private EditBox zInput;
    /**
     * Row of vehicleGroups currently targeted by the action buttons; it survives re-init and is
     * clamped there against the current group count.
     */
    private int selectedIndex = 0;
    private boolean dropdownExpanded = false;
    /**
     * Index of the first list row shown, kept in 0..max(0, size - DROPDOWN_MAX_VISIBLE).
     */
    private int dropdownScroll = 0;

    /**
     * Taken from the menu at construction; vehicleNames is rebuilt from it in init so both lists
     * share indices.
     */
    private final List<TankPermitMenu.VehicleGroupEntry> vehicleGroups;
    private final List<Component> vehicleNames = new ArrayList<>();

    private Button dropdownBtn;
    private Button driveToBtn;
    private Button patrolBtn;
    private Button returnBtn;
    private Button deauthBtn;

    public TankPermitScreen(TankPermitMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
        this.vehicleGroups = menu.getVehicleGroups();
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once on the same screen (e.g. on resize), so names are cleared
        // before being rebuilt to keep them aligned with vehicleGroups.
        vehicleNames.clear();

        // ═══ 坐标输入框 ═══
        xInput = new EditBox(font, leftPos + 45, topPos + 8, 55, 16, Component.literal("X"));
        xInput.setMaxLength(10);
        // The filter accepts only an optional leading minus and digits, so text like "12a" never
        // reaches parsing; a lone "-" or a 10-digit value past int range can still get through and
        // is rejected later by the callers' NumberFormatException catch.
        xInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(xInput);

        yInput = new EditBox(font, leftPos + 125, topPos + 8, 55, 16, Component.literal("Y"));
        // Y is shorter than X/Z and shows a hint instead, because a blank Y is a valid input
        // meaning "no height given" (see parseY).
        yInput.setMaxLength(6);
        yInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        yInput.setHint(Component.translatable("gui.myorderliness.tank_permit.auto_y"));
        addRenderableWidget(yInput);

        zInput = new EditBox(font, leftPos + 205, topPos + 8, 55, 16, Component.literal("Z"));
        zInput.setMaxLength(10);
        zInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(zInput);

        // ═══ 下拉列表条目名称 ═══
        ClientLevel level = Minecraft.getInstance().level;
        // Each row label carries its index; an entity already loaded on the client shows its name,
        // otherwise the raw entity id is shown, and with no client level a plain fallback text is
        // used.
        for (int vi = 0; vi < vehicleGroups.size(); vi++) {
            TankPermitMenu.VehicleGroupEntry group = vehicleGroups.get(vi);
            Component name;
            if (level != null) {
                Entity entity = level.getEntity(group.vehicleEntityId());
                if (entity != null) {
                    name = Component.literal("\u00A76[" + vi + "] " + entity.getName().getString());
                } else {
                    name = Component.literal("\u00A77[" + vi + "] \u00A78(ID: " + group.vehicleEntityId() + ")");
                }
            } else {
                name = Component.literal("[" + vi + "] Vehicle #" + group.vehicleEntityId());
            }
            vehicleNames.add(name);
        }

        // Clamps a stale selection after the group list shrank, e.g. selectedIndex 5 with 3 groups
        // becomes 2; with no groups it resets to 0.
        if (selectedIndex >= vehicleGroups.size() && !vehicleGroups.isEmpty()) {
            selectedIndex = vehicleGroups.size() - 1;
        } else if (vehicleGroups.isEmpty()) {
            selectedIndex = 0;
        }

        // The drop-down must be built before the action buttons so both see the clamped selection.
        rebuildDropdownBtn();
        rebuildActionButtons();
    }

    private void rebuildDropdownBtn() {
        // Removes the old widget first so repeated rebuilds do not stack buttons on the screen.
        if (dropdownBtn != null) removeWidget(dropdownBtn);
        Component text;
        if (vehicleGroups.isEmpty()) {
            text = Component.literal("\u00A77\u25BE (\u6682\u65E0\u5DF2\u6388\u6743\u8F7D\u5177)");
        } else if (selectedIndex < vehicleNames.size()) {
            String arrow = dropdownExpanded ? "\u25B4 " : "\u25BE ";
            text = Component.literal(arrow).copy().append(vehicleNames.get(selectedIndex));
        } else {
            text = Component.literal("\u00A77\u25BE (\u65E0\u6548\u9009\u62E9)");
        }
        // Clicking the main button only flips the expanded flag; the list itself is drawn and
        // hit-tested by hand in render and mouseClicked.
        dropdownBtn = Button.builder(text, btn -> toggleDropdown())
                .bounds(leftPos + 8, topPos + 30, 264, DROPDOWN_BTN_HEIGHT)
                .build();
        addRenderableWidget(dropdownBtn);
    }

    /**
     * Flips the list open or closed and swaps the arrow prefix in place through setMessage instead
     * of rebuilding the widget.
     */
    private void toggleDropdown() {
        dropdownExpanded = !dropdownExpanded;
        // Every open or close restarts the list at its first row.
        dropdownScroll = 0;
        if (!vehicleGroups.isEmpty() && selectedIndex < vehicleNames.size()) {
            String arrow = dropdownExpanded ? "\u25B4 " : "\u25BE ";
            dropdownBtn.setMessage(Component.literal(arrow).copy().append(vehicleNames.get(selectedIndex)));
        }
    }

    private void rebuildActionButtons() {
        removeActionButtons();
        // With no valid selection no action buttons are created, which is also why containerTick
        // returns early under the same condition.
        if (vehicleGroups.isEmpty() || selectedIndex >= vehicleGroups.size()) return;

        int btnY = topPos + 155;
        // Buttons are 44px wide on a 48px step from the right edge at leftPos+274, so deauthorize
        // spans 230..274, return 182..226, patrol 134..178 and drive-to 86..130; the lambdas read
        // selectedIndex when clicked, and the ids put the row in the tens and the action in the
        // units, e.g. row 2 gives 20 for return and 21 for deauthorize.
        int btnRight = leftPos + WIDTH - 6;
        // 4个按钮在一排，每个44px宽
        deauthBtn = Button.builder(Component.translatable("gui.myorderliness.tank_permit.deauthorize"),
                        btn -> onButton(selectedIndex * 10 + 1))
                .bounds(btnRight - 44, btnY, 44, 18).build();
        returnBtn = Button.builder(Component.translatable("gui.myorderliness.tank_permit.return"),
                        btn -> onButton(selectedIndex * 10 + 0))
                .bounds(btnRight - 92, btnY, 44, 18).build();
        patrolBtn = Button.builder(Component.translatable("gui.myorderliness.tank_permit.patrol"),
                        btn -> onPatrol(selectedIndex))
                .bounds(btnRight - 140, btnY, 44, 18).build();
        driveToBtn = Button.builder(Component.translatable("gui.myorderliness.tank_permit.drive_to"),
                        btn -> onDriveTo(selectedIndex))
                .bounds(btnRight - 188, btnY, 44, 18).build();

        addRenderableWidget(driveToBtn);
        addRenderableWidget(patrolBtn);
        addRenderableWidget(returnBtn);
        addRenderableWidget(deauthBtn);
    }

    /**
     * Null checks cover the first init, when no action button exists yet.
     */
    private void removeActionButtons() {
        for (Button btn : new Button[]{driveToBtn, patrolBtn, returnBtn, deauthBtn}) {
            if (btn != null) removeWidget(btn);
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // The same guard as rebuildActionButtons ensures returnBtn and patrolBtn exist before
        // their captions are changed.
        if (vehicleGroups.isEmpty() || selectedIndex >= vehicleGroups.size()) return;
        boolean returning = menu.isReturning(selectedIndex);
        boolean patrolling = menu.isPatrolling(selectedIndex);
        returnBtn.setMessage(Component.translatable(
                returning ? "gui.myorderliness.tank_permit.returning"
                          : "gui.myorderliness.tank_permit.return"));
        patrolBtn.setMessage(Component.translatable(
                patrolling ? "gui.myorderliness.tank_permit.patrolling"
                           : "gui.myorderliness.tank_permit.patrol"));
        // Re-applies the drop-down caption each tick so the arrow keeps matching dropdownExpanded.
        if (selectedIndex < vehicleNames.size()) {
            String arrow = dropdownExpanded ? "\u25B4 " : "\u25BE ";
            dropdownBtn.setMessage(Component.literal(arrow).copy().append(vehicleNames.get(selectedIndex)));
        }
    }

    /** 定点巡逻操作：读取坐标输入框，发送网络包 */
    private void onPatrol(int vehicleIndex) {
        // X and Z are required; Y may be blank. Parsing failures, such as a bare "-" or an int
        // overflow, are swallowed by the catch and nothing is sent.
        String xStr = xInput.getValue().trim();
        String zStr = zInput.getValue().trim();

        if (xStr.isEmpty() || zStr.isEmpty()) return;

        try {
            int centerX = Integer.parseInt(xStr);
            int centerZ = Integer.parseInt(zStr);

            // Sends start=true when the row is not patrolling and false when it is, so the same
            // button toggles patrol on and off.
            boolean start = !menu.isPatrolling(vehicleIndex);
            PacketDistributor.sendToServer(
                    new TankPatrolPayload(menu.containerId, vehicleIndex, start,
                            centerX, parseY(), centerZ));
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Same input rules as onPatrol, but it sends a one-shot drive target instead of a patrol
     * toggle.
     */
    private void onDriveTo(int vehicleIndex) {
        String xStr = xInput.getValue().trim();
        String zStr = zInput.getValue().trim();
        if (xStr.isEmpty() || zStr.isEmpty()) return;
        try {
            int targetX = Integer.parseInt(xStr);
            int targetZ = Integer.parseInt(zStr);
            // parseY is evaluated inside the try, so a Y box holding only "-" also aborts the send
            // instead of escaping the handler.
            PacketDistributor.sendToServer(
                    new TankDriveToPayload(menu.containerId, vehicleIndex, targetX, parseY(), targetZ));
        } catch (NumberFormatException ignored) {}
    }

    /** Y 留空返回 Integer.MIN_VALUE */
    private int parseY() {
        // Integer.MIN_VALUE is the in-band "no Y given" marker; isBlank also treats
        // whitespace-only input as empty.
        return yInput.getValue().isBlank() ? Integer.MIN_VALUE : Integer.parseInt(yInput.getValue());
    }

    private void onButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            // Routes through the vanilla container button click, so the server receives only
            // menu.containerId and the encoded id.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * While the list is open, wheel events over it are consumed and move the list by one row per
     * event in the scroll direction.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (dropdownExpanded && isInDropdownListArea(mouseX, mouseY)) {
            int totalItems = vehicleGroups.size();
            // With 14 groups, maxScroll = 4; with 10 or fewer it is 0 and scrolling does nothing.
            int maxScroll = Math.max(0, totalItems - DROPDOWN_MAX_VISIBLE);
            // scrollY > 0 (wheel up) lowers dropdownScroll by one and negative raises it; the
            // clamp keeps it inside 0..maxScroll.
            dropdownScroll = (int) Math.clamp(dropdownScroll - Math.signum(scrollY), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks interact with the open list; other buttons fall straight to super.
        if (dropdownExpanded && button == 0) {
            if (isInDropdownListContent(mouseX, mouseY)) {
                int listTop = getDropdownListTop();
                int relativeY = (int) (mouseY - listTop);
                // Rows start at listTop, so each 13px band maps to one row, e.g. relativeY 27 with
                // dropdownScroll 3 gives row 3 + 27/13 = 5.
                int clickedIdx = dropdownScroll + relativeY / DROPDOWN_ITEM_HEIGHT;
                if (clickedIdx >= 0 && clickedIdx < vehicleGroups.size()) {
                    selectedIndex = clickedIdx;
                    dropdownExpanded = false;
                    dropdownScroll = 0;
                    rebuildDropdownBtn();
                    rebuildActionButtons();
                    return true;
                }
            }
            // A click on the drop-down button itself is left to the button, whose toggleDropdown
            // closes the list.
            if (isOnDropdownButton(mouseX, mouseY)) return super.mouseClicked(mouseX, mouseY, button);
            // Any other click closes the list and still reaches super, so it can also press a
            // widget underneath.
            dropdownExpanded = false;
            rebuildDropdownBtn();
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape; while the list is open it only closes the list instead of
        // the whole screen.
        if (dropdownExpanded && keyCode == 256) {
            dropdownExpanded = false;
            rebuildDropdownBtn();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ==================== 弹出列表几何 ====================

    private int getDropdownListTop() { return topPos + 30 + DROPDOWN_BTN_HEIGHT + 2; }
    /**
     * Height is rows shown (at most 10) times 13px plus a 2px frame, e.g. 3 groups give top + 41.
     */
    private int getDropdownListBottom() {
        int visibleCount = Math.min(DROPDOWN_MAX_VISIBLE, vehicleGroups.size());
        return getDropdownListTop() + visibleCount * DROPDOWN_ITEM_HEIGHT + 2;
    }
    private boolean isInDropdownListArea(double mouseX, double mouseY) {
        return mouseX >= leftPos + 8 && mouseX <= leftPos + WIDTH - 8
                && mouseY >= getDropdownListTop() && mouseY <= getDropdownListBottom();
    }
    /**
     * The content rect is inset 2px horizontally and 1px vertically from the framed area, so
     * clicks on the border do not select a row.
     */
    private boolean isInDropdownListContent(double mouseX, double mouseY) {
        return mouseX >= leftPos + 10 && mouseX <= leftPos + WIDTH - 10
                && mouseY >= getDropdownListTop() + 1 && mouseY <= getDropdownListBottom() - 1;
    }
    private boolean isOnDropdownButton(double mouseX, double mouseY) {
        return mouseX >= leftPos + 8 && mouseX <= leftPos + WIDTH - 8
                && mouseY >= topPos + 30 && mouseY <= topPos + 30 + DROPDOWN_BTN_HEIGHT;
    }

    // ==================== 渲染 ====================

    @Override
    protected void renderBg(@NotNull GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Screen-space coordinates are used here, unlike renderLabels, which draws relative to
        // leftPos/topPos.
        guiGraphics.fill(leftPos, topPos, leftPos + WIDTH, topPos + imageHeight, 0xC0101010);
        // The list's shadow, fill and 1px border are drawn in the background pass, below the
        // widgets, while the rows are drawn later in render above them.
        if (dropdownExpanded && !vehicleGroups.isEmpty()) {
            int listTop = getDropdownListTop();
            int listBottom = getDropdownListBottom();
            guiGraphics.fill(leftPos + 9, listTop + 1, leftPos + WIDTH - 7, listBottom + 1, 0x40000000);
            guiGraphics.fill(leftPos + 8, listTop, leftPos + WIDTH - 8, listBottom, 0xE0303030);
            guiGraphics.fill(leftPos + 8, listTop, leftPos + WIDTH - 8, listTop + 1, 0xFF666666);
            guiGraphics.fill(leftPos + 8, listBottom - 1, leftPos + WIDTH - 8, listBottom, 0xFF666666);
            guiGraphics.fill(leftPos + 8, listTop, leftPos + 9, listBottom, 0xFF666666);
            guiGraphics.fill(leftPos + WIDTH - 9, listTop, leftPos + WIDTH - 8, listBottom, 0xFF666666);
        }
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The list is drawn after super.render so its rows sit above the widgets and labels.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
        if (dropdownExpanded && !vehicleGroups.isEmpty()) {
            renderDropdownList(guiGraphics, mouseX, mouseY);
        }
    }

    private void renderDropdownList(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int listTop = getDropdownListTop() + 1;
        int listRight = leftPos + WIDTH - 10;
        // Limits rows to those left after the scroll offset, e.g. 14 groups scrolled by 4 show
        // rows 4..13.
        int maxVisible = Math.min(DROPDOWN_MAX_VISIBLE, vehicleGroups.size() - dropdownScroll);

        for (int i = 0; i < maxVisible; i++) {
            int idx = dropdownScroll + i;
            if (idx >= vehicleGroups.size()) break;
            int itemY = listTop + i * DROPDOWN_ITEM_HEIGHT;
            // Selection and hover tints are drawn before the text; the hover band uses the same
            // 13px bands as the click mapping in mouseClicked.
            if (idx == selectedIndex)
                guiGraphics.fill(leftPos + 9, itemY - 1, leftPos + WIDTH - 9, itemY + DROPDOWN_ITEM_HEIGHT - 1, 0x604444AA);
            if (mouseX >= leftPos + 9 && mouseX <= leftPos + WIDTH - 9
                    && mouseY >= itemY - 1 && mouseY < itemY + DROPDOWN_ITEM_HEIGHT - 1)
                guiGraphics.fill(leftPos + 9, itemY - 1, leftPos + WIDTH - 9, itemY + DROPDOWN_ITEM_HEIGHT - 1, 0x40AAAAAA);
            // The selected row's text is drawn in a distinct color as well as tinted.
            int color = idx == selectedIndex ? 0xFFFFAA : 0xEEEEEE;
            guiGraphics.drawString(font, vehicleNames.get(idx), leftPos + 12, itemY, color, false);
        }

        // A scrollbar is shown only when some rows are hidden.
        if (vehicleGroups.size() > DROPDOWN_MAX_VISIBLE) {
            int listHeight = DROPDOWN_MAX_VISIBLE * DROPDOWN_ITEM_HEIGHT;
            // The thumb height is proportional to the visible share, with an 8px minimum, e.g. 15
            // groups give max(8, 130*10/15) = 86.
            int scrollBarHeight = Math.max(8, listHeight * DROPDOWN_MAX_VISIBLE / vehicleGroups.size());
            int maxScroll = vehicleGroups.size() - DROPDOWN_MAX_VISIBLE;
            // The thumb slides over the free track, e.g. 15 groups at dropdownScroll 5 offset it
            // by (130-86)*5/5 = 44px.
            int scrollBarY = getDropdownListTop() + 1 + (maxScroll > 0 ? (listHeight - scrollBarHeight) * dropdownScroll / maxScroll : 0);
            guiGraphics.fill(listRight, getDropdownListTop() + 1, listRight + 2, getDropdownListTop() + listHeight + 1, 0x40333333);
            guiGraphics.fill(listRight, scrollBarY, listRight + 2, scrollBarY + scrollBarHeight, 0xFF888888);
        }
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 标题
        guiGraphics.drawString(font, title, 8, -2, 0xFFFFFF, false);

        // 坐标标签
        guiGraphics.drawString(font, Component.literal("X:"), 30, 12, 0xAAAAAA, false);
        guiGraphics.drawString(font, Component.literal("Y:"), 110, 12, 0xAAAAAA, false);
        guiGraphics.drawString(font, Component.literal("Z:"), 190, 12, 0xAAAAAA, false);

        // With no authorized vehicles a help line replaces the seat section.
        if (vehicleGroups.isEmpty()) {
            guiGraphics.drawString(font,
                    Component.literal("\u00A77\u6682\u65E0\u5DF2\u6388\u6743\u7684\u8F7D\u5177\uFF0C\u8BF7\u624B\u6301\u6279\u51C6\u8BC1\u53F3\u952E\u5766\u514B\u5175\u8FDB\u884C\u6388\u6743"),
                    8, 70, 0x888888, false);
            return;
        }
        // Guards against a selection left past the end before init clamps it.
        if (selectedIndex >= vehicleGroups.size()) return;

        TankPermitMenu.VehicleGroupEntry selected = vehicleGroups.get(selectedIndex);
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;

        int infoY = 58;
        guiGraphics.drawString(font, Component.literal("\u00A78\u2501\u2501\u2501 \u5EA7\u4F4D\u4FE1\u606F \u2501\u2501\u2501"), 8, infoY, 0xAAAAAA, false);
        infoY += 12;

        // Lists one line per seat of the selected vehicle, stepping 11px down from just under the
        // header.
        for (int seatIdx = 0; seatIdx < selected.seatCount(); seatIdx++) {
            String seatLabel = getSeatLabel(seatIdx);
            Component soldierName = Component.literal("\u00A78(\u7A7A)");
            int color = 0x666666;
            // Uses the first occupant entry for this seat; the name is filled in only if the
            // client has that entity loaded as an ArmyEntity, otherwise the seat keeps the empty
            // placeholder.
            for (TankPermitMenu.SeatEntry occ : selected.occupants()) {
                if (occ.seatIndex() != seatIdx) continue;
                if (level != null) {
                    Entity e = level.getEntity(occ.soldierId());
                    if (e instanceof ArmyEntity army) {
                        soldierName = army.getDisplayName();
                        color = 0xFFFFFF;
                    }
                }
                break;
            }
            guiGraphics.drawString(font, Component.literal("  " + seatLabel + ": "), 8, infoY, 0x777777, false);
            // The name starts where the measured seat label ends, so labels of any width stay
            // aligned.
            guiGraphics.drawString(font, soldierName, 8 + font.width("  " + seatLabel + ": "), infoY, color, false);
            infoY += 11;
        }
    }

    /**
     * Seats 0 and 1 have fixed labels; every later seat is numbered from 1, e.g. seat 2 is shown
     * as crew 1.
     */
    private static String getSeatLabel(int seatIndex) {
        return switch (seatIndex) {
            case 0 -> "\u00A7b\u9A7E\u9A76\u5458";
            case 1 -> "\u00A7a\u70AE  \u624B";
            default -> "\u00A77\u4E58\u5458 " + (seatIndex - 1);
        };
    }
}
