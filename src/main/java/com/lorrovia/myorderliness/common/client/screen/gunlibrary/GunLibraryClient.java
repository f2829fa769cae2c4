package com.lorrovia.myorderliness.common.client.screen.gunlibrary;

import com.lorrovia.myorderliness.common.network.gunlibrary.GunLibrarySyncPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

/**
 * Client-side routing for the gun library GUI: opens the screen, and applies snapshots to an
 * already-open screen so live counts and selection stay in sync.
 */
public final class GunLibraryClient {

    /**
     * Holder for static client entry points only; never instantiated.
     */
    private GunLibraryClient() {
    }

    /** Open the library screen for the block at {@code pos}. */
    public static void openLibrary(BlockPos pos) {
        Minecraft.getInstance().setScreen(new GunLibraryScreen(pos));
    }

    /**
     * Apply a stock + selection snapshot to the currently open library screen for {@code pos}.
     */
    public static void accept(GunLibrarySyncPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Run on the client thread before touching mc.screen, since the packet handler may be
        // called from another thread.
        mc.execute(() -> {
            Screen current = mc.screen;
            // A snapshot for a different library, or one arriving after the screen closed, is
            // dropped.
            if (current instanceof GunLibraryScreen screen && screen.libraryPos().equals(payload.pos())) {
                screen.applySnapshot(payload.rows(), payload.selection());
            }
        });
    }
}
