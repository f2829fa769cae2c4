/*
 * This client screen for B2PermitMenu has edit boxes for a target position, a round count and a
 * return point. Each button sends a B2CommandPayload with the menu id, the selected vehicle id, an
 * action number and its arguments: 0 selects a vehicle, 1 moves, 2 bombs, 3 returns home and 4
 * sets the return point. The state line, rack counts and stored home are read from the synced data
 * slots every frame and tick.
 */
package com.lorrovia.myorderliness.b2;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class B2PermitScreen extends AbstractContainerScreen<B2PermitMenu> {
	private final EditBox[] coords = new EditBox[3], home = new EditBox[3];
	private EditBox rounds;
	private boolean homeDirty, updatingHome;

	public B2PermitScreen(B2PermitMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
		imageWidth = 336;
		imageHeight = 250;
		// This moves the inventory label below the 250-pixel panel, outside the drawn area.
		inventoryLabelY = 500;
	}

	private EditBox box(int x, int y, int width, String value) {
		EditBox edit = new EditBox(font, leftPos + x, topPos + y, width, 18, Component.empty());
		edit.setMaxLength(10);
		// Only an optional leading minus and digits are allowed, up to 10 characters, so a value
		// too large for an int fails to parse later and is rejected.
		edit.setFilter(s -> s.matches("-?\\d*"));
		edit.setValue(value);
		addRenderableWidget(edit);
		return edit;
	}

	@Override
	protected void init() {
		super.init();
		BlockPos p = minecraft.player.blockPosition();
		for (int i = 0; i < 3; i++) {
			coords[i] = box(24 + i * 102, 70, 88, Integer.toString(i == 0 ? p.getX() : i == 1 ? p.getY() : p.getZ()));
			// The home boxes start from the synced return point when slot 5 flags one, otherwise
			// from the player's position.
			home[i] = box(24 + i * 102, 184, 88, Integer.toString(menu.data.get(5) == 0 ? i == 0 ? p.getX()
					: i == 1 ? p.getY() : p.getZ() : menu.coordinate(6 + i * 2)));
		}
		for (EditBox edit : home)
			edit.setResponder(s -> {
				if (!updatingHome)
					homeDirty = true;
			});
		rounds = box(24, 123, 70, "1");
		button(24, 95, 286, "b2.myorderliness.move", () -> send(1, position(coords), 0));
		button(106, 122, 204, "b2.myorderliness.bomb", () -> send(2, BlockPos.ZERO, number(rounds)));
		button(24, 210, 137, "b2.myorderliness.edit_home", () -> {
			BlockPos pos = position(home);
			// The dirty flag is cleared only when all three boxes parse; send ignores a null
			// position.
			if (pos != null)
				homeDirty = false;
			send(4, pos, 0);
		});
		button(173, 210, 137, "b2.myorderliness.return",
				() -> send(3, BlockPos.ZERO, 0));
		button(260, 8, 64, "b2.myorderliness.next", () -> {
			homeDirty = false;
			// The index wraps around: with 3 vehicles and index 2, the next is 0. Clearing the
			// dirty flag lets the next plane's home show.
			int index = (menu.data.get(0) + 1) % menu.vehicles.size();
			PacketDistributor.sendToServer(new B2CommandPayload(menu.containerId, menu.vehicles.get(index),
					0, BlockPos.ZERO, 0));
		});
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// The refresh is skipped while the user has unsent edits or any home box has focus.
		if (!homeDirty && menu.data.get(5) == 1 && Arrays.stream(home).noneMatch(AbstractWidget::isFocused)) {
			updatingHome = true;
			for (int i = 0; i < 3; i++) home[i].setValue(Integer.toString(menu.coordinate(6 + i * 2)));
			updatingHome = false;
		}
	}

	private void button(int x, int y, int w, String key, Runnable click) {
		addRenderableWidget(Button.builder(Component.translatable(key), b -> click.run())
				.bounds(leftPos + x, topPos + y, w, 20).build());
	}

	private int number(EditBox b) {
		try {
			return Integer.parseInt(b.getValue());
		} catch (NumberFormatException e) {
			// MIN_VALUE marks an empty or unparsable box, and position turns any such box into
			// null.
			return Integer.MIN_VALUE;
		}
	}

	private BlockPos position(EditBox[] boxes) {
		int x = number(boxes[0]), y = number(boxes[1]), z = number(boxes[2]);
		if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE || z == Integer.MIN_VALUE) return null;
		return new BlockPos(x, y, z);
	}

	private void send(int action, BlockPos pos, int count) {
		// This applies the same 1 to 100 round limit that B2Mission.bomb checks, and drops the
		// send when the synced index does not point into the vehicle list.
		if (pos == null || action == 2 && (count < 1 || count > 100)) return;
		int index = menu.data.get(0);
		if (index >= 0 && index < menu.vehicles.size())
			PacketDistributor.sendToServer(new B2CommandPayload(
					menu.containerId, menu.vehicles.get(index), action, pos, count));
	}

	@Override
	protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
		g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF01B222B);
		g.fill(leftPos + 8, topPos + 34, leftPos + 328, topPos + 35, 0xFF587F8F);
	}

	@Override
	protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
		g.drawString(font, Component.literal("B-2 Spirit  " + (menu.data.get(0) + 1) + " / "
				+ menu.vehicles.size()), 14, 15, 0xE0E8EF);
		// The ordinal is clamped the same way B2Mission.state clamps it, so an unsynced or
		// unexpected value still names a state.
		int state = Math.clamp(menu.data.get(1), 0, B2Mission.State.values().length - 1);
		g.drawString(font, Component.translatable(
				"b2.myorderliness.state." + B2Mission.State.values()[state].name().toLowerCase(Locale.ROOT)),
				24, 42, 0x97D8BE);
		g.drawString(font, Component.translatable("b2.myorderliness.coordinates"), 24, 58, 0xD7DFE5);
		// The arguments are medium bombs, small bombs and rounds left, in slot order 3, 4, 2.
		g.drawString(font, Component.translatable("b2.myorderliness.racks", menu.data.get(3),
				menu.data.get(4), menu.data.get(2)), 24, 149, 0xCCD7DD);
		g.drawString(font, Component.translatable("b2.myorderliness.home"), 24, 171, 0xD7DFE5);
	}

	@Override
	public void render(GuiGraphics g, int x, int y, float partial) {
		super.render(g, x, y, partial);
		renderTooltip(g, x, y);
	}
}
