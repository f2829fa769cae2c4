/*
 * Client hooks for the ammo depot: opening its screen at a block position, and applying sync
 * payloads to that screen on the client thread.
 */
package com.lorrovia.myorderliness.common.client.screen.ammodepot;

import com.lorrovia.myorderliness.common.network.ammodepot.AmmoDepotSyncPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

public final class AmmoDepotClient {
	private AmmoDepotClient() {
	}

	public static void openDepot(BlockPos pos) {
		Minecraft.getInstance().setScreen(new AmmoDepotScreen(pos));
	}

	public static void accept(AmmoDepotSyncPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		mc.execute(() -> {
			Screen current = mc.screen;
			// A payload is dropped if no depot screen is open or if the open one shows another
			// position.
			if (current instanceof AmmoDepotScreen screen && screen.depotPos().equals(payload.pos())) {
				screen.applySnapshot(payload);
			}
		});
	}
}
