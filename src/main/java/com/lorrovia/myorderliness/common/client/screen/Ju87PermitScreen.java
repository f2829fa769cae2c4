/*
 * Builds the client-side permit screen for a list of vehicle crews supplied by the menu, with one
 * block of rows and buttons per vehicle. Two shared coordinate rows sit at the top: one sets a
 * launch target and one sets a new return point. Each vehicle's buttons send a network payload to
 * the server carrying the menu's container id and that vehicle's entity id. Crew names are
 * resolved once in init, while the return point line is read from a client cache on every frame.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.Ju87PermitMenu;
import com.lorrovia.myorderliness.common.network.ClientReturnPointCache;
import com.lorrovia.myorderliness.common.network.Ju87DeauthorizePayload;
import com.lorrovia.myorderliness.common.network.PlaneFlyToPayload;
import com.lorrovia.myorderliness.common.network.PlaneReturnPayload;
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

public class Ju87PermitScreen extends AbstractContainerScreen<Ju87PermitMenu> {
    private static final int WIDTH = 280;
    private static final int ROW_HEIGHT = 22;
    private static final int HEADER_HEIGHT = 89;
    /**
     * Each vehicle takes three rows: a header with the action buttons, a crew row, and a
     * return-point row, so one vehicle adds 3 * 22 = 66 px.
     */
    private static final int ROWS_PER_VEHICLE = 3;
    /**
     * The panel height is clamped between these two bounds whatever the vehicle count.
     */
    private static final int MIN_HEIGHT = 210;
    private static final int MAX_HEIGHT = 330;

    /**
     * Holds what init resolved for one vehicle so renderLabels can draw it without looking up the
     * crew entities again.
     */
    private record VehicleWidgets(
        int vehicleEntityId,
        Component vehicleLabel,
        Button launchBtn,
        Button deauthBtn,
        Button returnBtn,
        Button editReturnBtn,
        Component pilotLabel,
        Component gunnerLabel
    ) {}

    /**
     * Kept in the same order as menu.getVehicleCrews(), so list position i in both refers to the
     * same vehicle.
     */
    private final List<VehicleWidgets> vehicleWidgets = new ArrayList<>();
    /**
     * The boxes are laid out on screen in X, Z, Y order, but each field is still read by its own
     * axis name when parsed.
     */
    private EditBox xInput, yInput, zInput;
    private EditBox rXInput, rYInput, rZInput;

    public Ju87PermitScreen(Ju87PermitMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        int count = menu.getVehicleCrews().size();
        this.imageWidth = WIDTH;
        // For example, one vehicle gives 89 + 66 = 155, which is raised to 210, two give 221, and
        // four give 353, which is cut to 330.
        this.imageHeight = Math.clamp(HEADER_HEIGHT + count * ROWS_PER_VEHICLE * ROW_HEIGHT, MIN_HEIGHT, MAX_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // init runs again whenever the screen is rebuilt, for example on a resize, so old entries
        // are dropped before new widgets are made.
        vehicleWidgets.clear();

        // launch coordinate inputs
        xInput = new EditBox(this.font, leftPos + 25, topPos + 18, 45, 16, Component.literal("X"));
        // The filter accepts an optional leading minus and then digits only, so "-" on its own can
        // still be typed and is rejected later when parsed.
        xInput.setMaxLength(10); xInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(xInput);
        zInput = new EditBox(this.font, leftPos + 72, topPos + 18, 45, 16, Component.literal("Z"));
        zInput.setMaxLength(10); zInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(zInput);
        yInput = new EditBox(this.font, leftPos + 119, topPos + 18, 45, 16, Component.literal("Y"));
        yInput.setMaxLength(10); yInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(yInput);

        // return coordinate inputs (editable)
        rXInput = new EditBox(this.font, leftPos + 25, topPos + 44, 45, 16, Component.literal("X"));
        // Return-point boxes use the same X, Z, Y layout and filter as the launch row, 26 px
        // lower.
        rXInput.setMaxLength(10); rXInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rXInput);
        rZInput = new EditBox(this.font, leftPos + 72, topPos + 44, 45, 16, Component.literal("Z"));
        rZInput.setMaxLength(10); rZInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rZInput);
        rYInput = new EditBox(this.font, leftPos + 119, topPos + 44, 45, 16, Component.literal("Y"));
        rYInput.setMaxLength(10); rYInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rYInput);
        // The level can be null, and in that case every crew label falls back to "---".
        ClientLevel level = Minecraft.getInstance().level;
        // Offsets are absolute here because widgets are placed in screen coordinates, while
        // renderLabels uses panel-relative ones.
        int baseY = topPos + HEADER_HEIGHT;
        // Buttons are right-aligned against an 8 px margin inside the 280 px panel.
        int btnRight = leftPos + WIDTH - 8;

        int i = 0;
        for (Ju87PermitMenu.VehicleCrewEntry crew : menu.getVehicleCrews()) {
            // idx equals i because the list was cleared above, and it is captured by the button
            // lambdas so each click maps back to its own vehicle.
            int idx = vehicleWidgets.size();
            int headerY = baseY + i * ROWS_PER_VEHICLE * ROW_HEIGHT;
            int crewY = headerY + ROW_HEIGHT;
            int retRowY = headerY + 2 * ROW_HEIGHT; // dedicated row for return info + button
            // Return is placed at btnRight - 176, deauthorize at -116, and launch at -56, each 56
            // wide with a 4 px gap between them.
            int OFFSET = 176;
            // The number shown is the zero-based list position, not the entity id.
            Component vehName = Component.literal("Ju-87 #" + idx);
            Component pilotName = Component.literal("---");
            Component gunnerName = Component.literal("---");
            if (level != null) {
                // An id of -1 means no crew member in that seat, and an entity that isn't an
                // AirForceEntity also leaves "---".
                if (crew.pilotId() != -1) {
                    Entity e = level.getEntity(crew.pilotId());
                    if (e instanceof AirForceEntity af) pilotName = af.getDisplayName();
                }
                if (crew.gunnerId() != -1) {
                    Entity e = level.getEntity(crew.gunnerId());
                    if (e instanceof AirForceEntity af) gunnerName = af.getDisplayName();
                }
            }
            Component pilotLabel = Component.translatable("gui.myorderliness.ju87_permit.pilot", pilotName);
            Component gunnerLabel = Component.translatable("gui.myorderliness.ju87_permit.gunner", gunnerName);
            // Buttons take the vehicle's header row, and the edit button sits at the right end of
            // the return row.
            Button returnBtn = Button.builder(Component.translatable("gui.myorderliness.ju87_permit.return"),
                    btn -> onReturn(idx))
                .bounds(btnRight - OFFSET, headerY, 56, 20).build();
            Button deauthBtn = Button.builder(Component.translatable("gui.myorderliness.ju87_permit.deauthorize"),
                    btn -> onDeauthorize(idx))
                .bounds(btnRight - 116, headerY, 56, 20).build();
            Button launchBtn = Button.builder(Component.translatable("gui.myorderliness.ju87_permit.launch"),
                    btn -> onLaunch(idx))
                .bounds(btnRight - 56, headerY, 56, 20).build();
            // Edit button placed in the dedicated return row
            Button editReturnBtn = Button.builder(Component.translatable("gui.myorderliness.permit.return_edit"),
                    btn -> onEditReturn(idx))
                .bounds(btnRight - 40, retRowY, 40, 20).build();
            // Gate actions: disabled when pilot missing
            returnBtn.active = crew.pilotPresent();
            // Deauthorize and edit stay enabled even when the pilot is missing.
            launchBtn.active = crew.pilotPresent();
            addRenderableWidget(returnBtn);
            addRenderableWidget(deauthBtn);
            addRenderableWidget(launchBtn);
            addRenderableWidget(editReturnBtn);
            // The labels are stored here and are not refreshed until init runs again, so crew
            // changes after opening won't show.
            vehicleWidgets.add(new VehicleWidgets(crew.vehicleEntityId(), vehName, launchBtn, deauthBtn, returnBtn, editReturnBtn, pilotLabel, gunnerLabel));
            i++;
        }
    }

    private void onDeauthorize(int vehicleIndex) {
        // The list is looked up by position at click time, so it relies on the menu's crew list
        // keeping the order it had during init.
        Ju87PermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
        PacketDistributor.sendToServer(new Ju87DeauthorizePayload(menu.containerId, crew.vehicleEntityId()));
    }

    private void onReturn(int vehicleIndex) {
        Ju87PermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
        // The pilot check is repeated here besides the disabled button state.
        if (!crew.pilotPresent()) return;
        PacketDistributor.sendToServer(new PlaneReturnPayload(menu.containerId, crew.vehicleEntityId()));
    }

    private void onLaunch(int vehicleIndex) {
        String xStr = xInput.getValue().trim();
        String yStr = yInput.getValue().trim();
        String zStr = zInput.getValue().trim();

        // Nothing is sent unless all three target fields hold text.
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;

        try {
            // Input such as "-" or a ten-digit value beyond the int range, like 9999999999, throws
            // here and the click is silently ignored.
            int tx = Integer.parseInt(xStr);
            int ty = Integer.parseInt(yStr);
            int tz = Integer.parseInt(zStr);
            Ju87PermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
            if (!crew.pilotPresent()) return;
            // The pilot check runs only after parsing succeeds, so bad input and a missing pilot
            // both end without sending.
            PacketDistributor.sendToServer(new PlaneFlyToPayload(menu.containerId, crew.vehicleEntityId(), tx, ty, tz));
        } catch (NumberFormatException ignored) {}
    }

    // Edit current return point by typing fields and pressing the per-row Edit button
    private void onEditReturn(int vehicleIndex) {
        String xStr = rXInput.getValue().trim();
        String yStr = rYInput.getValue().trim();
        String zStr = rZInput.getValue().trim();
        // Uses the shared return-point fields, so the same typed values can be applied to any
        // vehicle through its own edit button.
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;
        try {
            int rx = Integer.parseInt(xStr);
            int ry = Integer.parseInt(yStr);
            int rz = Integer.parseInt(zStr);
            Ju87PermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(vehicleIndex);
            // Unlike launch and return, this is sent without checking whether a pilot is present.
            PacketDistributor.sendToServer(new ReturnPointEditPayload(menu.containerId, crew.vehicleEntityId(), rx, ry, rz));
        } catch (NumberFormatException ignored) {}
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The fill is ARGB with a high alpha, giving a partly see-through dark panel sized to the
        // clamped height.
        graphics.fill(leftPos, topPos, leftPos + WIDTH, topPos + imageHeight, 0xC0101010);
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear over the widgets.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        // Positions in renderLabels are relative to the panel's top-left corner, so each label
        // sits 12 px above its box at y 18 or y 44.
        graphics.drawString(this.font, this.title, 170, 6, 0xFFFFFF, false);

        graphics.drawString(this.font, Component.literal("X:"), 8, 6, 0xAAAAAA, false);
        graphics.drawString(this.font, Component.literal("Z:"), 55, 6, 0xAAAAAA, false);
        graphics.drawString(this.font, Component.literal("Y:"), 102, 6, 0xAAAAAA, false);

        // return coords label
        graphics.drawString(this.font, Component.translatable("gui.myorderliness.permit.return_caption"), 170, 32, 0x9A9A9A, false);



        // return coordinate inputs labels
        graphics.drawString(this.font, Component.literal("X:"), 8, 32, 0xAAAAAA, false);
        graphics.drawString(this.font, Component.literal("Z:"), 55, 32, 0xAAAAAA, false);
        graphics.drawString(this.font, Component.literal("Y:"), 102, 32, 0xAAAAAA, false);

        // per-row Y positions relative to the screen origin (rows of 22 px after the 89 px header)
        for (int i = 0; i < vehicleWidgets.size(); i++) {
            VehicleWidgets vw = vehicleWidgets.get(i);
            // These rows repeat the layout math from init, so the two must be changed together or
            // the labels and buttons will drift apart.
            int headerY = HEADER_HEIGHT + i * ROWS_PER_VEHICLE * ROW_HEIGHT; // 89 + i*66
            int crewY = headerY + ROW_HEIGHT;     // 89 + i*66 + 22
            int retRowY = headerY + 2 * ROW_HEIGHT; // separate row for return info
            graphics.drawString(this.font, vw.vehicleLabel(), 8, headerY, 0xFFFFFF, false);
            graphics.drawString(this.font, vw.pilotLabel(), 16, crewY, 0xAAAAAA, false);
            // The gunner label starts at x 148, giving the pilot label about 130 px before the two
            // would overlap.
            graphics.drawString(this.font, vw.gunnerLabel(), 148, crewY, 0xAAAAAA, false);
            // return point coordinates line
            graphics.drawString(this.font, returnLabel(i), 8, retRowY, 0x9A9A9A, false);
        }
    }

    private Component returnLabel(int index) {
        Ju87PermitMenu.VehicleCrewEntry crew = menu.getVehicleCrews().get(index);
        // The return point is read from the client cache every frame, so this line updates without
        // rebuilding the screen.
        BlockPos rp = ClientReturnPointCache.get(crew.vehicleEntityId());
        // A null entry means the cache holds no return point for this vehicle yet.
        if (rp == null) {
            return Component.translatable("gui.myorderliness.permit.return_none");
        }
        return Component.translatable("gui.myorderliness.permit.return_current", rp.getX(), rp.getY(), rp.getZ());
    }
}
