/*
 * Builds the client-side control panel for a menu that lists air-force soldiers. Three boxes take
 * a target coordinate and three more take a return coordinate, and each soldier gets two rows: one
 * of action buttons, and one with the return-point text and an edit button. Plain commands go to
 * the server as container button clicks with an encoded id, while fly-to, patrol and return-point
 * edits send their own payloads with the parsed coordinates. Button enablement is recomputed every
 * container tick from the menu's per-soldier state flags, and return-point labels read
 * ClientReturnPointCache by the vehicle entity id captured at init.
 */
package com.lorrovia.myorderliness.common.client.screen;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.menu.Mi28PermitMenu;
import com.lorrovia.myorderliness.common.network.ClientReturnPointCache;
import com.lorrovia.myorderliness.common.network.HeliFlyToPayload;
import com.lorrovia.myorderliness.common.network.PatrolPayload;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class Mi28PermitScreen extends AbstractContainerScreen<Mi28PermitMenu> {
    private static final int WIDTH    = 280;
    private static final int ROW_HEIGHT = 25;
    private static final int HEADER_HEIGHT = 89;
    private static final int MIN_HEIGHT = 210;
    private static final int MAX_HEIGHT = 330;

    /**
     * index is the row's position in both rows and the menu's soldier list, and vehicleEntityId is
     * -1 when no vehicle was found at init.
     */
    private record RowWidgets(Component name, Button shutdown, Button flyTo, Button takeoff, Button ret,
                               Button deauth, Button patrol, Button editReturn, int index, int vehicleEntityId) {}

    private final List<RowWidgets> rows = new ArrayList<>();

    private EditBox xInput;
    private EditBox yInput;
    private EditBox zInput;
    private EditBox rXInput;
    private EditBox rYInput;
    private EditBox rZInput;

    public Mi28PermitScreen(Mi28PermitMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        int count = menu.getSoldiers().size();
        imageWidth  = WIDTH;
        // Each soldier takes two rows of 25 pixels, and the result is clamped to 210..330. For
        // example, 3 soldiers give 89 + 150 = 239, 1 soldier gives 139 and is raised to 210, and 5
        // soldiers give 339 and are cut to 330.
        imageHeight = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, HEADER_HEIGHT + count * ROW_HEIGHT * 2));
    }

    @Override
    protected void init() {
        super.init();
        // init can run again, for example on a window resize, after the widgets have been rebuilt,
        // so rows is emptied to match the freshly added buttons.
        rows.clear();

        int cx = leftPos + WIDTH / 2;

        xInput = new EditBox(font, leftPos + 25, topPos + 18, 45, 16, Component.literal("X"));
        xInput.setMaxLength(10);
        // The filter only lets through an optional leading minus followed by digits. A lone "-" or
        // a 10-digit value beyond the int range still passes it, and Integer.parseInt rejects that
        // later in the command handlers.
        xInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(xInput);

        yInput = new EditBox(font, leftPos + 72, topPos + 18, 45, 16, Component.literal("Y"));
        yInput.setMaxLength(10);
        yInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(yInput);

        zInput = new EditBox(font, leftPos + 119, topPos + 18, 45, 16, Component.literal("Z"));
        zInput.setMaxLength(10);
        zInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(zInput);

        rXInput = new EditBox(font, leftPos + 25, topPos + 44, 45, 16, Component.literal("X"));
        rXInput.setMaxLength(10);
        rXInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rXInput);

        rZInput = new EditBox(font, leftPos + 119, topPos + 44, 45, 16, Component.literal("Z"));
        rZInput.setMaxLength(10);
        rZInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rZInput);

        rYInput = new EditBox(font, leftPos + 72, topPos + 44, 45, 16, Component.literal("Y"));
        rYInput.setMaxLength(10);
        rYInput.setFilter(s -> s.isEmpty() || s.matches("-?\\d*"));
        addRenderableWidget(rYInput);

        // The first soldier row starts 84 pixels below the top, which is the same offset
        // renderLabels uses relative to topPos.
        int y = topPos + HEADER_HEIGHT - 5;

        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.getInstance().level;

        for (Mi28PermitMenu.SoldierEntry entry : menu.getSoldiers()) {
            // Shown when the level is missing, the entity isn't loaded on the client, or it isn't
            // an AirForceEntity.
            Component name = Component.literal("---");
            if (level != null) {
                net.minecraft.world.entity.Entity entity = level.getEntity(entry.id());
                if (entity instanceof AirForceEntity soldier) {
                    name = soldier.getDisplayName();
                }
            }

            // Captured as a final copy so the button lambdas below keep this row's index. It
            // equals the entry's position, because exactly one row is added per soldier entry.
            final int idx = rows.size();

            int retRowY = y + ROW_HEIGHT;
            // Button clicks are sent as idx * 10 + action code, where 4 is shutdown, 0 is takeoff,
            // 1 is return and 2 is deauthorize. For example, return on the third soldier (idx 2)
            // sends 21.
            Button shutdownBtn = Button.builder(Component.translatable("gui.myorderliness.ah6_permit.shutdown"),
                            btn -> onButton(idx * 10 + 4))
                    .bounds(cx - 115, y, 35, 20).build();
            Button flyToBtn = Button.builder(Component.translatable("gui.myorderliness.ah6_permit.fly_to"),
                            btn -> onFlyTo(idx))
                    .bounds(cx - 76, y, 35, 20).build();
            Button takeoffBtn = Button.builder(Component.translatable("gui.myorderliness.ah6_permit.takeoff"),
                            btn -> onButton(idx * 10 + 0))
                    .bounds(cx - 37, y, 35, 20).build();
            Button returnBtn = Button.builder(Component.translatable("gui.myorderliness.ah6_permit.return"),
                            btn -> onButton(idx * 10 + 1))
                    .bounds(cx + 2, y, 35, 20).build();
            Button deauthBtn = Button.builder(Component.translatable("gui.myorderliness.ah6_permit.deauthorize"),
                            btn -> onButton(idx * 10 + 2))
                    .bounds(cx + 41, y, 35, 20).build();
            Button patrolBtn = Button.builder(Component.translatable("gui.myorderliness.ah6_permit.patrol"),
                            btn -> onPatrol(idx))
                    .bounds(cx + 80, y, 35, 20).build();
            // This button sits on the second sub-row, level with the return-point label that
            // renderLabels draws at y + ROW_HEIGHT.
            Button editReturnBtn = Button.builder(Component.translatable("gui.myorderliness.permit.return_edit"),
                            btn -> onEditReturn(idx))
                    .bounds(cx + 40, retRowY, 75, 20).build();

            addRenderableWidget(shutdownBtn);
            addRenderableWidget(flyToBtn);
            addRenderableWidget(takeoffBtn);
            addRenderableWidget(returnBtn);
            addRenderableWidget(deauthBtn);
            addRenderableWidget(patrolBtn);
            addRenderableWidget(editReturnBtn);

            // Store vehicle entity ID for return point cache lookup
            int vehId = -1;
            // The vehicle id is read only here. If the soldier mounts or changes vehicle later,
            // the label keeps using this value until init runs again.
            if (level != null) {
                net.minecraft.world.entity.Entity se = level.getEntity(entry.id());
                if (se instanceof AirForceEntity s && s.getVehicle() != null) {
                    vehId = s.getVehicle().getId();
                }
            }
            rows.add(new RowWidgets(name, shutdownBtn, flyToBtn, takeoffBtn, returnBtn, deauthBtn, patrolBtn, editReturnBtn, idx, vehId));

            // Each soldier occupies a button row plus a return-label row.
            y += ROW_HEIGHT * 2;
        }

        updateButtonStates();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        updateButtonStates();
    }

    /**
     * The flags come from the menu for each row index. When taking off and neither returning nor
     * patrolling, fly-to, return and patrol are enabled and takeoff is disabled. Once returning,
     * takeoff becomes usable again and the other three are disabled. While patrolling, the patrol
     * button is disabled and its text switches to the patrolling label.
     */
    private void updateButtonStates() {
        for (RowWidgets row : rows) {
            boolean to = menu.isTakingOff(row.index());
            boolean ret = menu.isReturning(row.index());
            boolean patrolling = menu.isPatrolling(row.index());
            row.shutdown().active = true;
            row.flyTo().active = to && !ret && !patrolling;
            row.takeoff().active = !to || ret;
            row.ret().active = to && !ret;
            row.deauth().active = true;
            row.patrol().active = to && !ret && !patrolling;
            row.patrol().setMessage(Component.translatable(
                    patrolling ? "gui.myorderliness.ah6_permit.patrolling"
                               : "gui.myorderliness.ah6_permit.patrol"));
        }
    }

    /**
     * Reads the target boxes, not the return boxes. Any empty box or unparsable number makes the
     * click do nothing. The server gets the container id and row index rather than an entity id.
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
            PacketDistributor.sendToServer(new HeliFlyToPayload(menu.containerId, soldierIndex, targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Same checks as onFlyTo and the same target boxes, but sends a PatrolPayload instead.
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
            PacketDistributor.sendToServer(new PatrolPayload(menu.containerId, soldierIndex, targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {}
    }

    /**
     * handleInventoryButtonClick forwards the id to the server for this container. The null guards
     * cover the moments when no client game mode exists.
     */
    private void onButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Uses the return-point boxes and resolves the soldier's current vehicle id at click time
     * instead of the one cached in the row. The edit is dropped when the entry, level, soldier or
     * vehicle is missing.
     */
    private void onEditReturn(int soldierIndex) {
        String xStr = rXInput.getValue().trim();
        String yStr = rYInput.getValue().trim();
        String zStr = rZInput.getValue().trim();
        if (xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) return;
        Mi28PermitMenu.SoldierEntry entry = menu.getSoldierEntry(soldierIndex);
        if (entry == null) return;
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        net.minecraft.world.entity.Entity e = level.getEntity(entry.id());
        if (!(e instanceof AirForceEntity soldier) || soldier.getVehicle() == null) return;
        try {
            int targetX = Integer.parseInt(xStr);
            int targetY = Integer.parseInt(yStr);
            int targetZ = Integer.parseInt(zStr);
            PacketDistributor.sendToServer(new ReturnPointEditPayload(menu.containerId, soldier.getVehicle().getId(), targetX, targetY, targetZ));
        } catch (NumberFormatException ignored) {}
    }

    @Override
    protected void renderBg(@NotNull GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Fills a translucent dark panel, where the 0xC0 alpha lets the world show faintly
        // through, sized to the height computed in the constructor.
        g.fill(leftPos, topPos, leftPos + WIDTH, topPos + imageHeight, 0xC0101010);
    }

    @Override
    public void render(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so hover tooltips appear above the widgets.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(@NotNull GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to leftPos and topPos. The title sits at x 170, to the
        // right of the three coordinate boxes, which end at x 164.
        g.drawString(font, title, 170, 6, 0xFFFFFF, false);
        g.drawString(font, Component.literal("X:"),   8,  6, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Y:"),  55,  6, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Z:"), 102,  6, 0xAAAAAA, false);
        g.drawString(font, Component.translatable("gui.myorderliness.permit.return_caption"), 170, 32,  0x9A9A9A, false);
        g.drawString(font, Component.literal("X:"),   8,  32, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Y:"),  55,  32, 0xAAAAAA, false);
        g.drawString(font, Component.literal("Z:"), 102,  32, 0xAAAAAA, false);

        for (int i = 0; i < rows.size(); i++) {
            RowWidgets row = rows.get(i);
            // Mirrors the y used for the buttons in init without topPos, so each name lines up
            // with its button row and the return text with the row below.
            int y = HEADER_HEIGHT - 5 + i * ROW_HEIGHT * 2;
            g.drawString(font, row.name(), 8, y, 0xAAAAAA, false);
            g.drawString(font, returnLabel(i), 8, y + ROW_HEIGHT, 0x9A9A9A, false);
        }
    }

    /**
     * With no cached vehicle id, or no cache entry for it, this shows the "none" text. Otherwise
     * it passes the cached block coordinates as the three format arguments.
     */
    private Component returnLabel(int index) {
        RowWidgets row = rows.get(index);
        BlockPos rp = row.vehicleEntityId() >= 0
                ? ClientReturnPointCache.get(row.vehicleEntityId()) : null;
        if (rp == null) {
            return Component.translatable("gui.myorderliness.permit.return_none");
        }
        return Component.translatable("gui.myorderliness.permit.return_current",
                rp.getX(), rp.getY(), rp.getZ());
    }
}
