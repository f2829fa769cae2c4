/*
 * A client-side top-down command screen. Each frame, capture() records the on-screen eligible
 * units and neutral entities, their projected rectangles and the camera matrices. The input
 * handlers then use that data to pick, box-select, designate and issue RtsOrder packets to the
 * server. Keys fly the camera through RtsFlightInput unless Control-selection or an overlay is
 * active. Three overlays each release the mouse while open and recapture it on close unless
 * Control is still held: a context menu, a task wheel held on Tab, and a rounds prompt. Picking
 * and ground queries return nothing until capture has run once, because the matrices start null.
 */
package com.lorrovia.myorderliness.rts.client;

import com.lorrovia.myorderliness.common.api.fofi.TemporaryHostility;
import com.lorrovia.myorderliness.rts.RtsNotice;
import com.lorrovia.myorderliness.rts.RtsOrder;
import com.lorrovia.myorderliness.rts.RtsSelection;
import com.lorrovia.myorderliness.rts.RtsState;
import com.lorrovia.myorderliness.rts.RtsTask;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class RtsScreen extends Screen {
    /**
     * Holds the entity's interpolated bounding box, the GUI-pixel rectangle covering all eight
     * projected corners, and depth. Depth is the squared camera distance to the box centre and is
     * used to order box selections.
     */
    public record Visible(Entity entity, AABB bounds, double left, double top, double right, double bottom,
            double depth) {}
    /**
     * Rebuilt on every capture call. An entity that is both a unit and neutral is added to both
     * lists.
     */
    private final List<Visible> visible = new ArrayList<>();
    private final List<Visible> neutrals = new ArrayList<>();
    /**
     * viewProjection maps camera-relative world positions to clip space, and inverse maps them
     * back. Both are relative to viewOrigin, the camera position. startX/startY anchor a drag, and
     * cursorX/cursorY hold its clamped current corner.
     */
    private Matrix4f inverse, viewProjection; private Vec3 viewOrigin; private double startX, startY, cursorX, cursorY;
    /**
     * -1 means no drag is in progress; otherwise this holds the mouse button (1 or 2) that started
     * the box.
     */
    private boolean selectionMode; private int dragButton = -1;
    private final RtsFlightInput flight = new RtsFlightInput();
    /**
     * menuPoint is the ground position under the cursor when the menu opened, or Vec3.ZERO if the
     * ray hit no block.
     */
    private boolean authorizationMenu; private int menuX, menuY; private Vec3 menuPoint = Vec3.ZERO;
    /**
     * Action codes in display order, one ROW_HEIGHT row each, so the list index is the row number.
     */
    private final List<Integer> menuActions = new ArrayList<>();
    private final RtsAirControls air = new RtsAirControls();
    /**
     * hoverAction is the wheel entry that releasing Tab will apply.
     */
    private boolean behaviorMenu, editReturnPoint, roundsMenu; private int hoverAction = 20;
    private EditBox roundsInput; private Button roundsConfirm;

    public RtsScreen() {
        super(Component.translatable("rts.myorderliness.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void onClose() {
        // Closing leaves RTS mode through RtsClient instead of only dismissing the screen.
        RtsClient.exit(true);
    }

    @Override
    public void removed() {
        // removed also runs when another screen replaces this one, so RTS mode is exited here only
        // if RtsClient still reports it active.
        if (RtsClient.active()) { RtsClient.exit(true); }
    }

    private boolean down(int key) {
        // Polls the live GLFW key state, independent of the key events this screen received;
        // passed to flight.synchronize as its key query.
        return InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key);
    }

    public boolean isBoxSelecting() { return dragButton != -1; }
    /**
     * Any open overlay counts as selection mode, so the cursor stays free and flight keys are
     * ignored.
     */
    public boolean isSelectionMode() { return selectionMode || authorizationMenu || behaviorMenu || roundsMenu; }
    /**
     * True only when the menu lists action 2, which openAuthorizationMenu adds only for a mixed
     * selection.
     */
    public boolean authorizationMenuOpen() { return authorizationMenu && menuActions.contains(2); }
    public boolean vehicleMenuOpen() { return authorizationMenu; }
    public List<Integer> vehicleActions() { return List.copyOf(menuActions); }
    /**
     * Returns {x, y, width, height} of the row holding the action, or null if it is not listed;
     * for example, the third row starts at menuY + 48.
     */
    public int[] contextActionBounds(int action) { int row = menuActions.indexOf(action); return row < 0 ? null : new int[]{ menuX, menuY + row * ROW_HEIGHT, MENU_WIDTH, ROW_HEIGHT }; }
    public boolean behaviorMenuOpen() { return behaviorMenu; } public boolean patrolMode() { return air.patrol(); }
    public int flightAltitude() { return air.altitude(); }
    public boolean editingReturnPoint() { return editReturnPoint; }
    public List<Integer> taskOptions() { return air.actions(); }
    public int[] taskOptionBounds(int action) { return taskBounds(air.actions().indexOf(action)); }
    public int taskAction() { return air.action(); } public boolean roundsMenuOpen() { return roundsMenu; }
    public void flushAltitude() { air.flush(); }
    public void cancelBox() { dragButton = -1; }
    public void clearFlightInput() { flight.clear(); } public double flightSpeed() { return flight.speedMultiplier(); }

    public void syncControlKey() { setSelectionMode(hasControlDown()); }

    public void setSelectionMode(boolean enabled) {
        // An unchanged value returns early, so syncControlKey can be called repeatedly without
        // cancelling a drag or toggling mouse capture.
        if (selectionMode == enabled) { return; }
        cancelBox(); clearFlightInput(); selectionMode = enabled;
        // Checks isSelectionMode rather than enabled, so releasing Control while a menu is open
        // keeps the mouse released.
        if (isSelectionMode()) { RtsClient.releaseMouse(); }
        else { RtsClient.captureMouse(); }
    }

    public void moveCamera(double seconds) {
        // Held keys are dropped while the window is unfocused or the cursor is free, so the camera
        // does not keep moving on keys pressed earlier.
        if (!minecraft.isWindowActive() || isSelectionMode()) { clearFlightInput(); return; }
        // flight reconciles its pressed keys against the real key state at the current nano time.
        // Its three axes are then applied by RtsClient.fly scaled by the elapsed seconds.
        flight.synchronize(this::down, System.nanoTime());
        RtsClient.fly(flight.forward(), flight.right(), flight.vertical(), seconds);
    }

    // Key codes: 256 escape, 257/335 enter, 258 tab, 96 grave accent, 341/345 left/right control.
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // While the rounds prompt is open, Escape cancels, either Enter key applies, and other
        // keys reach the focused EditBox through super.
        if (roundsMenu) {
            if (key == 256) { closeRounds(false); } else if (key == 257 || key == 335) { closeRounds(true); } else { return super.keyPressed(key, scanCode, modifiers); }
            return true;
        }
        // Tab opens the wheel only when air controls exist; a repeat press while open does
        // nothing. Escape closes the innermost state first: wheel, return-point pick, context
        // menu, then the screen itself. Control+grave also closes, with modifiers bit 2 being
        // GLFW's Control flag. Leftover keys drive flight only in flight mode.
        if (key == 258 && air.available()) {
            // Opening the wheel closes the context menu, cancels any drag and preselects the
            // current action.
            if (!behaviorMenu) { closeAuthorizationMenu(); cancelBox(); clearFlightInput(); behaviorMenu = true; hoverAction = air.action(); RtsClient.releaseMouse(); }
        } else if (key == 256 && behaviorMenu) { closeBehaviorMenu(false); }
        else if (key == 256 && editReturnPoint) { editReturnPoint = false; }
        else if (key == 256 && authorizationMenu) { closeAuthorizationMenu(); }
        else if (key == 256 || (key == 96 && (hasControlDown() || (modifiers & 2) != 0))) { onClose(); }
        else if (key == 341 || key == 345) { setSelectionMode(true); }
        else if (!isSelectionMode() && minecraft.isWindowActive()) { flight.press(key, System.nanoTime()); }
        // Always consumed, so Screen's default Tab focus and Escape handling never run outside the
        // rounds prompt.
        return true;
    }

    @Override
    public boolean keyReleased(int key, int scanCode, int modifiers) {
        // Every release reaches flight, even with a menu open, so keys held when a menu opened do
        // not stay stuck.
        flight.release(key);
        // The wheel is hold-and-release: letting go of Tab applies hoverAction.
        if (key == 258 && behaviorMenu) { closeBehaviorMenu(true); }
        // Releasing one Control key keeps selection mode if the other is still held, as reported
        // by modifiers or hasControlDown.
        if (key == 341 || key == 345) { setSelectionMode((modifiers & 2) != 0 || hasControlDown()); }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks go to the EditBox and button widgets.
        if (roundsMenu) { return super.mouseClicked(mouseX, mouseY, button); }
        // Clicks are swallowed because the wheel choice is made by releasing Tab.
        if (behaviorMenu) { return true; }
        // In Control-selection a right or middle click dismisses the menu and falls through, so
        // the same click can start a new drag below.
        if (authorizationMenu && selectionMode && button != 0) { closeAuthorizationMenu(); }
        if (authorizationMenu) {
            // Row comes from the vertical offset; for example, menuY 100 and mouseY 130 give row
            // 1. Any click closes the menu, but only a left click inside the menu width and row
            // range yields an action.
            int row = (int) ((mouseY - menuY) / ROW_HEIGHT);
            int action = button == 0 && mouseX >= menuX && mouseX < menuX + MENU_WIDTH && mouseY >= menuY && row >= 0 && row < menuActions.size() ? menuActions.get(row) : -1;
            closeAuthorizationMenu();
            // Action 7 sends nothing yet. It arms editReturnPoint so that moveAt sends the next
            // left-clicked ground point as action 7.
            if (action == 7) editReturnPoint = true;
            else if (action >= 0) PacketDistributor.sendToServer(new RtsOrder(action, RtsClient.SELECTION.orderedIds(), menuPoint));
            return true;
        }
        // In flight mode the cursor is captured, so clicks target the screen-centre crosshair; in
        // selection mode they use the real cursor.
        double px = selectionMode ? mouseX : width / 2.0, py = selectionMode ? mouseY : height / 2.0;
        // A left click always orders the selection to the ground point.
        if (button == 0) { cancelBox(); moveAt(px, py); }
        else if (selectionMode && (button == 1 || button == 2)) {
            // In selection mode, right and middle clicks start a drag that mouseReleased resolves.
            // In flight mode, right opens the menu when something is selected, otherwise selects
            // at the crosshair; middle designates at the crosshair.
            dragButton = button; cursorX = startX = mouseX; cursorY = startY = mouseY;
        } else if (button == 1)
            if (RtsClient.SELECTION.size() > 0) openAuthorizationMenu(px, py); else selectAt(px, py, false);
        else if (button == 2) designateAt(px, py);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The drag corner is clamped to the screen so the drawn rectangle stays inside the window.
        if (selectionMode && dragButton == button) { cursorX = Math.clamp(mouseX, 0, width); cursorY = Math.clamp(mouseY, 0, height); }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (selectionMode && dragButton == button) {
            // Moves under 3 GUI pixels count as a click; for example, (100,100) to (102,102) is
            // about 2.83 pixels.
            boolean box = Math.hypot(mouseX - startX, mouseY - startY) >= 3;
            cancelBox();
            if (button == 1) {
                // A right box adds to the selection. A right click on empty space with a selection
                // opens the menu. Otherwise selectCursorAt toggles the unit hit, or clears the
                // selection if nothing was hit.
                if (box) selectBox(startX, startY, mouseX, mouseY, true); else if (pick(visible, mouseX, mouseY) == null && RtsClient.SELECTION.size() > 0) openAuthorizationMenu(mouseX, mouseY); else selectCursorAt(mouseX, mouseY);
            }
            else if (button == 2) { if (box) designateBox(startX, startY, mouseX, mouseY); else designateAt(mouseX, mouseY); }
        }
        return true;
    }
    /**
     * Callers get an unmodifiable copy, so they cannot alter the list capture rebuilds.
     */
    public List<Visible> visibleUnits() { return List.copyOf(visible); }
    /**
     * Shared by click hit testing, contextActionBounds and drawing, so all three agree on row
     * positions.
     */
    private static final int MENU_WIDTH = 150, ROW_HEIGHT = 24;

    private void openAuthorizationMenu(double mouseX, double mouseY) {
        // The menu is rebuilt on each open, and rows appear in the order actions are added.
        menuActions.clear();
        if (RtsClient.SELECTION.mixed()) menuActions.add(2);
        // The ground point is taken once here, so an action chosen later targets where the menu
        // opened, not where the row was clicked.
        Vec3 ground = groundAt(mouseX, mouseY); menuPoint = ground == null ? Vec3.ZERO : ground;
        if (!RtsClient.SELECTION.soldiers().isEmpty()) {
            // Assemble needs a ground point. Dismiss is offered when any selected soldier's unit
            // has bit 0x800 set in its flags.
            if (ground != null) menuActions.add(13);
            if (RtsClient.SELECTION.soldiers().stream().map(RtsClient::unit).anyMatch(unit -> unit != null && (unit.flags() & 0x800) != 0))
                menuActions.add(14);
        }
        if (!RtsClient.SELECTION.vehicles().isEmpty()) menuActions.add(15);
        if (air.available()) {
            // Takeoff appears only when the air action list contains 21.
            if (air.actions().contains(21)) menuActions.add(5);
            // 0x1000 marks a ghast, which has no return options
            if ((RtsClient.unit(air.aircraft().getFirst()).flags() & 0x1000) == 0) { menuActions.add(6); menuActions.add(7); }
            RtsState.Unit unit = RtsClient.unit(air.aircraft().getFirst());
            // When the first aircraft has queued tasks, the plan rows are added in the order run,
            // pause, skip, clear.
            if (unit != null && unit.taskCount() > 0) {
                menuActions.add(9); menuActions.add(12); menuActions.add(10); menuActions.add(11);
            }
        }
        // With no applicable action the menu stays closed and mouse capture is unchanged.
        if (menuActions.isEmpty()) return;
        cancelBox(); clearFlightInput(); authorizationMenu = true;
        // Clamped so the whole menu fits on screen, with Math.max keeping the range valid on tiny
        // screens. At width 400, a click at x 380 puts the menu at x 250.
        menuX = (int) Math.clamp(mouseX, 0, Math.max(0, width - MENU_WIDTH));
        menuY = (int) Math.clamp(mouseY, 0, Math.max(0, height - ROW_HEIGHT * menuActions.size()));
        RtsClient.releaseMouse();
    }

    /**
     * Recaptures the mouse only when Control-selection is not still held.
     */
    private void closeAuthorizationMenu() { authorizationMenu = false; if (!selectionMode) RtsClient.captureMouse(); }
    private void closeBehaviorMenu(boolean apply) {
        // Without apply the wheel choice is discarded. Applying 24 opens the rounds prompt, which
        // keeps the mouse released.
        if (apply) air.action(hoverAction);
        behaviorMenu = false;
        if (apply && hoverAction == 24) openRounds();
        else if (!selectionMode) RtsClient.captureMouse();
    }

    private int[] taskBounds(int index) {
        // Lays options out in a centred two-column grid with a 132-pixel column pitch, a 52-pixel
        // row pitch and 120×44 cells. An odd last row has one centred cell. With n = 3, index 2
        // gives row 1 and columns 1, so x = width/2 − 60, centring the 120-wide cell.
        int n = air.actions().size(), rows = (n + 1) / 2, row = index / 2, columns = Math.min(2, n - row * 2);
        return new int[]{ width / 2 - columns * 66 + index % 2 * 132 + 6, height / 2 - rows * 26 + row * 52, 120, 44 };
    }

    public void mouseMoved(double mouseX, double mouseY) {
        // Hover changes only once the cursor is over 18 pixels from the centre, so small movements
        // keep the preselected action. Beyond that, the nearest cell centre wins, and ties go to
        // the earlier option.
        if (behaviorMenu && Math.hypot(mouseX - width / 2.0, mouseY - height / 2.0) > 18) { double best = Double.POSITIVE_INFINITY; List<Integer> options = air.actions();
            for (int i = 0; i < options.size(); i++) { int[] b = taskBounds(i); double distance = Math.hypot(mouseX - b[0] - b[2] / 2.0, mouseY - b[1] - b[3] / 2.0); if (distance < best) { best = distance; hoverAction = options.get(i); } }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling is consumed while an overlay is open; otherwise air.scroll's result decides.
        return behaviorMenu || authorizationMenu || roundsMenu || air.scroll(deltaY);
    }

    @Override
    public void tick() { air.tick(); }

    /**
     * Maps codes to translation key suffixes; any unlisted code, 0 included, shows as navigate.
     */
    private static String actionKey(int action) { return switch (action) { case 2 -> "authorize"; case 15 -> "deauthorize"; case 5 -> "takeoff"; case 6 -> "return"; case 9 -> "run_plan"; case 10 -> "skip_task"; case 11 -> "clear_plan"; case 12 -> "pause_plan"; case 7 -> "return_point"; case 13 -> "assemble"; case 14 -> "dismiss"; default -> "navigate"; }; }
    /**
     * ARGB outline colours: purple for vehicles, green for everything else.
     */
    public static int selectionColor(Entity entity) { return entity instanceof VehicleEntity ? 0xFFBD75FF : 0xFF57F5A1; }
    public List<Visible> visibleNeutrals() { return List.copyOf(neutrals); }
    private void selectCursorAt(double mouseX, double mouseY) {
        // Any selection click cancels a pending return-point pick.
        editReturnPoint = false;
        Visible unit = pick(visible, mouseX, mouseY);
        if (unit == null) RtsClient.SELECTION.clear(); else RtsClient.SELECTION.toggle(hit(unit));
    }
    public void selectAt(double mouseX, double mouseY, boolean additive) {
        editReturnPoint = false;
        Visible nearest = pick(visible, mouseX, mouseY);
        // additive applies only on a hit, so clicking empty space always replaces the selection
        // with nothing.
        RtsClient.SELECTION.select(nearest == null ? List.of() : List.of(hit(nearest)), nearest != null && additive);
    }

    private Visible pick(List<Visible> candidates, double mouseX, double mouseY) {
        // Before the first capture there are no matrices, so nothing can be picked.
        if (inverse == null) return null;
        // The ray runs from the near plane (NDC depth −1) to the far plane (1) through the cursor.
        Vec3 start = unproject(mouseX, mouseY, -1), end = unproject(mouseX, mouseY, 1); Visible nearest = null; double distance = Double.MAX_VALUE;
        for (Visible unit : candidates) {
            if (!unit.entity().isAlive()) continue;
            // Boxes grow by 0.2 blocks to ease clicking. The nearest entry point, by squared
            // distance from the ray start, wins, and a box containing the start counts as 0.
            // Misses stay at MAX_VALUE and never beat it under the strict comparison, so no hit
            // returns null.
            AABB box = unit.bounds().inflate(0.2); Optional<Vec3> hit = box.clip(start, end);
            double d = box.contains(start) ? 0 : hit.map(start::distanceToSqr).orElse(Double.MAX_VALUE);
            if (d < distance) { distance = d; nearest = unit; }
        }
        return nearest;
    }

    public void moveAt(double mouseX, double mouseY) {
        // Does nothing without a selection, before the first capture, or when no block lies under
        // the cursor.
        if (inverse == null || RtsClient.SELECTION.size() == 0) return;
        Vec3 point = groundAt(mouseX, mouseY); if (point == null) return;
        // Sends 7 while picking a return point, otherwise the current air task, otherwise 0.
        // Altitude is Integer.MIN_VALUE when no air controls exist.
        int action = editReturnPoint ? 7 : air.available() ? air.action() : 0;
        // editReturnPoint clears only after a send, so a click on empty sky keeps the pick
        // pending.
        PacketDistributor.sendToServer(new RtsOrder(action, RtsClient.SELECTION.orderedIds(), point, air.available() ? air.altitude() : Integer.MIN_VALUE, air.amount())); editReturnPoint = false;
    }

    private Vec3 groundAt(double mouseX, double mouseY) {
        if (inverse == null || viewOrigin == null) return null;
        // Traces up to 512 blocks from the camera toward the far-plane point, against block
        // collision shapes and ignoring fluids.
        Vec3 direction = unproject(mouseX, mouseY, 1).subtract(viewOrigin).normalize();
        BlockHitResult hit = minecraft.level.clip(new ClipContext(viewOrigin, viewOrigin.add(direction.scale(512)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
        // Lifted by 0.02 so the point sits just above the surface; null when the ray hits no
        // block.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().add(0, 0.02, 0) : null;
    }

    private void openRounds() {
        roundsMenu = true; clearFlightInput(); cancelBox(); RtsClient.releaseMouse();
        // The box is centred, takes at most 3 characters and filters to digits, so the text is at
        // most 999 before closeRounds checks the range.
        roundsInput = new EditBox(font, width / 2 - 80, height / 2 - 8, 160, 20, Component.translatable("rts.myorderliness.rounds"));
        // setValue puts the cursor at the end, and highlighting from 0 selects the whole prefilled
        // amount, so typing replaces it.
        roundsInput.setMaxLength(3); roundsInput.setFilter(s -> s.matches("[0-9]*")); roundsInput.setValue(Integer.toString(air.amount())); roundsInput.setHighlightPos(0);
        // Focus lets the keys forwarded by keyPressed's super call reach the box.
        addRenderableWidget(roundsInput); setFocused(roundsInput);
        roundsConfirm = Button.builder(Component.translatable("gui.done"), b -> closeRounds(true))
                .bounds(width / 2 - 50, height / 2 + 26, 100, 20).build(); addRenderableWidget(roundsConfirm);
    }

    private void closeRounds(boolean apply) {
        // Empty text throws and returns, and a value outside 1 to 100 such as 250 also returns,
        // leaving the prompt open in both cases. Cancelling resets the air action to 20.
        if (apply) { int value; try { value = Integer.parseInt(roundsInput.getValue()); } catch (NumberFormatException ignored) { return; } if (value < 1 || value > 100) return; air.amount(value); } else air.action(20);
        // clearWidgets removes both the box and the button; the mouse is recaptured unless Control
        // is held.
        roundsMenu = false; clearWidgets(); setFocused(null); if (!selectionMode) RtsClient.captureMouse();
    }
    public void designateAt(double mouseX, double mouseY) {
        // Sends a designation only when the ray hits a neutral.
        Visible target = pick(neutrals, mouseX, mouseY); if (target != null) sendDesignations(List.of(target.entity().getUUID()));
    }
    public void designateBox(double startX, double startY, double endX, double endY) {
        // Uses an inclusive rectangle overlap, so partly covered neutrals are included.
        sendDesignations(neutrals.stream().filter(unit -> unit.right() >= Math.min(startX, endX) && unit.left() <= Math.max(startX, endX)
                && unit.bottom() >= Math.min(startY, endY) && unit.top() <= Math.max(startY, endY))
                .map(unit -> unit.entity().getUUID()).toList());
    }

    /**
     * Designations go as action 1 with no point. An empty list sends no packet, so a box over
     * nothing is silent.
     */
    private void sendDesignations(List<UUID> ids) { if (!ids.isEmpty()) PacketDistributor.sendToServer(new RtsOrder(1, ids, Vec3.ZERO)); }

    public void selectBox(double startX, double startY, double endX, double endY, boolean additive) {
        editReturnPoint = false;
        // Normalises the two drag corners so a drag works in any direction.
        double left = Math.min(startX, endX), right = Math.max(startX, endX), top = Math.min(startY, endY), bottom = Math.max(startY, endY);
        // Sorted by camera distance, then UUID, so equal depths still give a stable order to
        // SELECTION.select.
        List<RtsSelection.Hit> hits = visible.stream()
                .filter(v -> v.right() >= left && v.left() <= right && v.bottom() >= top && v.top() <= bottom)
                .sorted(Comparator.comparingDouble(Visible::depth).thenComparing(v -> v.entity().getUUID())).map(RtsScreen::hit).toList();
        RtsClient.SELECTION.select(hits, additive);
    }

    /**
     * The entity's kind is computed from the entity at the moment of selection.
     */
    private static RtsSelection.Hit hit(Visible visible) { return new RtsSelection.Hit(visible.entity().getUUID(), RtsSelection.kind(visible.entity())); }

    private Vec3 unproject(double mouseX, double mouseY, float depth) {
        // Converts GUI coordinates to NDC with y flipped, so the screen centre becomes (0,0). The
        // result goes through the inverse matrix and perspective divide, then viewOrigin is added
        // because the matrices are camera-relative.
        Vector4f point = new Vector4f((float) (mouseX / width * 2 - 1), (float) (1 - mouseY / height * 2), depth, 1).mul(inverse);
        return viewOrigin.add(point.x / point.w, point.y / point.w, point.z / point.w);
    }

    public void capture(RenderLevelStageEvent event) {
        // The combined projection × model-view matrix maps camera-relative world positions to clip
        // space.
        visible.clear(); neutrals.clear(); Matrix4f matrix = new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        viewProjection = matrix; inverse = new Matrix4f(matrix).invert(); viewOrigin = event.getCamera().getPosition();
        // Uses the partial tick so the boxes follow the interpolated, rendered entity positions.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            boolean unit = RtsClient.eligible(entity) && !entity.isPassenger();
            boolean neutral = TemporaryHostility.neutral(entity);
            if (!entity.isAlive() || !(unit || neutral)) continue;
            // Moves the bounding box from the tick position to the interpolated position.
            AABB box = entity.getBoundingBox().move(entity.getPosition(partial).subtract(entity.position()));
            if (!event.getFrustum().isVisible(box)) continue;
            Vec3 center = box.getCenter(); BlockHitResult obstruction = minecraft.level.clip(new ClipContext(viewOrigin, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
            // Occlusion is tested with one ray to the box centre. The entity is skipped when the
            // block hit is more than 0.25 closer in squared distance than the centre.
            if (obstruction.getType() != HitResult.Type.MISS && obstruction.getLocation().distanceToSqr(viewOrigin) + .25 < center.distanceToSqr(viewOrigin)) continue;
            double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE; boolean inFront = true;
            // project all eight box corners to get the screen-space bounds
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i pick min or max on x, y and z, covering all eight corners.
                Vec3 relative = new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ).subtract(viewOrigin);
                Vector4f p = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1).mul(matrix);
                // A corner at or behind the near plane would project with a flipped sign, so the
                // whole entity is dropped.
                if (p.w <= .01f) { inFront = false; break; }
                // NDC to GUI pixels with y flipped; for example, NDC x −1 maps to 0 and 1 maps to
                // width.
                double sx = (p.x / p.w + 1) * width / 2, sy = (1 - p.y / p.w) * height / 2;
                left = Math.min(left, sx); right = Math.max(right, sx); top = Math.min(top, sy); bottom = Math.max(bottom, sy);
            }
            // Fully off-screen rectangles are dropped; partly visible ones keep bounds that extend
            // past the edges.
            if (!inFront || right < 0 || left >= width || bottom < 0 || top >= height) continue;
            Visible projected = new Visible(entity, box, left, top, right, bottom, center.distanceToSqr(viewOrigin));
            if (unit) visible.add(projected);
            if (neutral) neutrals.add(projected);
        }
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isSelectionMode()) {
            // The crosshair shows only in flight mode, where clicks target the centre.
            int cx = width / 2, cy = height / 2; graphics.fill(cx - 4, cy, cx + 5, cy + 1, 0xFFE7FFF2);
            graphics.fill(cx, cy - 4, cx + 1, cy + 5, 0xFFE7FFF2);
        }
        for (Visible unit : visible) if (RtsClient.SELECTION.contains(unit.entity().getUUID())) {
            int x = (int) unit.left() - 2, y = (int) unit.top() - 2;
            // Outlines get 2 pixels of padding and a minimum size of 8×8, so distant units stay
            // visible.
            int w = Math.max(8, (int) (unit.right() - unit.left()) + 4), h = Math.max(8, (int) (unit.bottom() - unit.top()) + 4);
            graphics.renderOutline(x, y, w, h, selectionColor(unit.entity()));
        }
        // Designated neutrals get the same padded outline in red.
        for (Visible target : neutrals) if (RtsClient.designated(target.entity())) graphics.renderOutline((int) target.left() - 2,
                (int) target.top() - 2, Math.max(8, (int) (target.right() - target.left()) + 4), Math.max(8, (int) (target.bottom() - target.top()) + 4), 0xFFFF6B65);
        if (isBoxSelecting()) {
            int x = (int) Math.min(startX, cursorX), y = (int) Math.min(startY, cursorY);
            int w = (int) Math.abs(cursorX - startX), h = (int) Math.abs(cursorY - startY);
            // The fill reuses the outline colour's RGB at alpha 0x22: red for a middle-drag
            // designation, green for a right-drag selection.
            int color = dragButton == 2 ? 0xFFFF6B65 : 0xFF57F5A1; graphics.fill(x, y, x + w, y + h, (color & 0xFFFFFF) | 0x22000000);
            graphics.renderOutline(x, y, w, h, color);
        }
        RtsNotice notice = RtsClient.currentNotice();
        graphics.drawString(font, title.copy().append("  \u00b7  ").append(Component.translatable("rts.myorderliness.count", RtsClient.SELECTION.size())), 15, 15, 0xFF70EDB0);
        graphics.drawString(font, Component.translatable("rts.myorderliness.body"), 15, 30, 0xFFD1DCE5);
        if (notice != null) {
            // A notice with count 0 always shows the failure text, in orange. Otherwise the text
            // depends on the action: 0, 3 and 4 share the move text, and unlisted actions fall
            // back to vehicle_done.
            graphics.drawString(font, Component.translatable(
                    notice.count() == 0 ? "rts.myorderliness.order_failed"
                        : notice.action() == 0 || notice.action() == 3 || notice.action() == 4
                            ? "rts.myorderliness.move_done"
                        : notice.action() == 2 ? "rts.myorderliness.authorized"
                        : notice.action() == 13 ? "rts.myorderliness.assembled"
                        : notice.action() == 14 ? "rts.myorderliness.dismissed"
                        : notice.action() == 15 ? "rts.myorderliness.deauthorized"
                        : notice.action() == 1 ? "rts.myorderliness.designated" : "rts.myorderliness.vehicle_done", notice.count()),
                    15, 48, notice.count() > 0 ? 0xFF70EDB0 : 0xFFFFAD77);
            // Successful ground-targeted orders mark their point with an 11×11 square when it lies
            // in front of the camera.
            if ((notice.action() == 0 || notice.action() == 3 || notice.action() == 4 || notice.action() == 7 || notice.action() == 13) && notice.count() > 0 && viewProjection != null) {
                Vec3 relative = notice.point().subtract(viewOrigin); Vector4f point = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1).mul(viewProjection);
                if (point.w > .01) { int x = (int) ((point.x / point.w + 1) * width / 2), y = (int) ((1 - point.y / point.w) * height / 2); graphics.renderOutline(x - 5, y - 5, 11, 11, 0xFF79E6FF); }
            }
        }
        MutableComponent controls = Component.translatable("rts.myorderliness.controls");
        MutableComponent selection = Component.translatable(selectionMode ? "rts.myorderliness.select_controls" : "rts.myorderliness.selection");
        // Both wrapped heights are measured first so the two blocks sit above the bottom edge. The
        // second ends at height − 8, with a 4-pixel gap between the blocks.
        int firstHeight = font.split(controls, width - 20).size() * font.lineHeight, secondHeight = font.split(selection, width - 20).size() * font.lineHeight;
        int top = height - firstHeight - secondHeight - 18;
        drawWrapped(graphics, controls, 10, top + 6, width - 20, 0xFFECF1F5); drawWrapped(graphics, selection, 10, top + 10 + firstHeight, width - 20, 0xFFA9C3D7);
        if (air.available()) {
            MutableComponent info = Component.translatable("rts.myorderliness.air_controls", air.altitude(), taskName(air.action()));
            drawWrapped(graphics, info, 15, 79, Math.min(width - 30, 405), 0xFFD8C2FF);
            RtsState.Unit unit = RtsClient.unit(air.aircraft().getFirst());
            // With no tasks, flag 8 chooses the air or ground idle text. With tasks, 0x400 shows
            // paused, then 0x200 shows running, else waiting.
            if (unit != null) graphics.drawString(font, Component.translatable("rts.myorderliness.plan_status", unit.taskCount(), Component.translatable("rts.myorderliness." + (unit.taskCount() == 0 ? (unit.flags() & 8) != 0 ? "plan_idle_air" : "plan_idle_ground" : (unit.flags() & 0x400) != 0 ? "plan_paused" : (unit.flags() & 0x200) != 0 ? "plan_running" : "plan_waiting"))), 15, 105, 0xFFD8C2FF);
            // Plan markers are hidden while the wheel or the rounds prompt covers the centre.
            if (!behaviorMenu && !roundsMenu && unit != null) renderPlan(graphics, unit.tasks(), (unit.flags() & 0x200) != 0);
        }
        if (editReturnPoint) graphics.drawCenteredString(font, Component.translatable("rts.myorderliness.pick_return"), width / 2, 110, 0xFFFFD780);
        if (authorizationMenu) {
            graphics.renderOutline(menuX, menuY, MENU_WIDTH, ROW_HEIGHT * menuActions.size(), 0xFFBD75FF);
            for (int i = 0; i < menuActions.size(); i++) {
                // The hover test uses the same row bounds as mouseClicked, so the highlighted row
                // is the one a click picks.
                int y = menuY + i * ROW_HEIGHT; boolean highlighted = mouseX >= menuX && mouseX < menuX + MENU_WIDTH && mouseY >= y && mouseY < y + ROW_HEIGHT;
                if (highlighted) graphics.fill(menuX + 1, y + 1, menuX + MENU_WIDTH - 1, y + ROW_HEIGHT - 1, 0x5549405E);
                graphics.drawString(font, Component.translatable("rts.myorderliness." + actionKey(menuActions.get(i))), menuX + 9, y + 8, 0xFFEAD6FF);
            }
        }
        if (behaviorMenu) {
            int cx = width / 2, cy = height / 2; List<Integer> options = air.actions();
            for (int i = 0; i < options.size(); i++) { int[] b = taskBounds(i);
                int action = options.get(i);
                if (hoverAction == action) graphics.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], 0x4464487D);
                graphics.renderOutline(b[0], b[1], b[2], b[3], 0xFFBD75FF); graphics.drawCenteredString(font, taskName(action), b[0] + b[2] / 2, b[1] + 17, 0xFFEAD6FF); }
            // The hint sits rows × 26 + 12 below the centre, 20 pixels under the grid's bottom
            // edge.
            graphics.drawCenteredString(font, Component.translatable("rts.myorderliness.behavior_release"), cx, cy + (options.size() + 1) / 2 * 26 + 12, 0xFFEAD6FF);
        }
        if (roundsMenu) {
            graphics.renderOutline(width / 2 - 120, height / 2 - 52, 240, 112, 0xFFBD75FF);
            graphics.drawCenteredString(font, Component.translatable("rts.myorderliness.rounds"), width / 2, height / 2 - 35, 0xFFEAD6FF);
            graphics.drawCenteredString(font, Component.translatable("rts.myorderliness.rounds_range"), width / 2, height / 2 + 14, 0xFFA9C3D7);
            // super.render draws the EditBox and button, the only widgets, which are added and
            // cleared with this prompt.
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // Draws each wrapped line with a shadow, stepping down one font line each time.
        for (FormattedCharSequence line : font.split(text, width)) { graphics.drawString(font, line, x, y, color, true); y += font.lineHeight; }
    }

    private Component taskName(int action) {
        // For a ghast (bit 0x1000), action 23 is labelled missile_strike instead of its RtsTask
        // key.
        boolean ghast = air.available() && (RtsClient.unit(air.aircraft().getFirst()).flags() & 0x1000) != 0;
        return Component.translatable("rts.myorderliness." + (ghast && action == 23 ? "missile_strike" : RtsTask.key(action)));
    }

    private void renderPlan(GuiGraphics graphics, List<RtsTask> tasks, boolean running) {
        // labels collects {left, top, right, bottom} for each placed label, used to keep later
        // labels from overlapping.
        if (viewProjection == null) return; List<int[]> labels = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            RtsTask task = tasks.get(i); boolean groundStrike = task.action() == 23 && air.available() && (RtsClient.unit(air.aircraft().getFirst()).flags() & 0x1000) != 0;
            // A ghast's action-23 task is marked at the block's ground Y; other tasks use their
            // altitude. The +0.5 below centres the marker on the block.
            int targetY = groundStrike ? task.point().getY() : task.altitude();
            Vec3 rel = new Vec3(task.point().getX() + .5, targetY, task.point().getZ() + .5).subtract(viewOrigin);
            Vector4f p = new Vector4f((float) rel.x, (float) rel.y, (float) rel.z, 1).mul(viewProjection);
            // Markers behind the camera or off-screen are skipped.
            if (p.w <= .01) continue; int x = (int) ((p.x / p.w + 1) * width / 2), y = (int) ((1 - p.y / p.w) * height / 2);
            if (x < 0 || x >= width || y < 0 || y >= height) continue;
            // The first task is green while the plan runs; the rest are purple.
            int color = i == 0 && running ? 0xFF57F5A1 : 0xFFBD75FF; graphics.renderOutline(x - 6, y - 6, 13, 13, color);
            // For example, "2 · name [10, 80, -4]", with a × amount suffix on action-24 tasks.
            MutableComponent label = Component.literal((i + 1) + " \u00b7 ").append(taskName(task.action())).append(" [" + task.point().getX() + ", " + targetY + ", " + task.point().getZ() + "]" + (task.action() == 24 ? " \u00d7" + task.amount() : ""));
            int half = font.width(label) / 2 + 3, ly = y - 19;
            // shift the label upwards until it no longer overlaps an earlier one
            for (int attempt = 0; attempt < labels.size(); attempt++) {
                // Each attempt rechecks every earlier label and moves up by a line plus 3 pixels.
                // The attempt cap is the number of earlier labels, so the loop always ends.
                boolean overlap = false; for (int[] r : labels) if (x + half >= r[0] && x - half <= r[2] && ly + font.lineHeight >= r[1] && ly <= r[3]) { overlap = true; break; }
                if (overlap) ly -= font.lineHeight + 3; else break;
            }
            // When the label ended up above the marker, a 1-pixel connector line is drawn down to
            // the marker's top edge.
            labels.add(new int[]{ x - half, ly, x + half, ly + font.lineHeight }); if (ly + font.lineHeight < y - 6) graphics.fill(x, ly + font.lineHeight, x + 1, y - 6, color);
            graphics.drawCenteredString(font, label, x, ly, color);
        }
    }
}
