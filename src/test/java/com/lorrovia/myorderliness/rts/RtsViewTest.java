package com.lorrovia.myorderliness.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.AirWorld;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.rts.client.RtsClient;
import com.lorrovia.myorderliness.rts.client.RtsScreen;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** R1-R3: entering and leaving the RTS view, the camera and chunk streaming, selection, driven as the player drives them. */
class RtsViewTest {
    @BeforeAll
    static void boot(@TempDir Path dir) {
        RtsWorld.boot(dir, 40);
    }

    /** R1, R3: Ctrl+` opens the view; a right-drag box over a soldier selects it. */
    @Test
    void enterAndSelect() {
        AirForceEntity soldier = AirWorld.spawn(ModEntities.AIR_FORCE.get(), 0.5, 64, 4.5);
        soldier.setCommander(AirWorld.player);
        RtsWorld.tick(2);
        RtsScreen screen = RtsWorld.enter();
        assertTrue(RtsWorld.active());
        RtsWorld.tick(1);
        double[] at = RtsWorld.onScreen(screen, soldier);
        RtsWorld.key(341, true);
        screen.mouseClicked(at[0] - 10, at[1] - 10, 1);
        screen.mouseDragged(at[0] + 10, at[1] + 10, 1, 20, 20);
        screen.mouseReleased(at[0] + 10, at[1] + 10, 1);
        RtsWorld.key(341, false);
        assertTrue(RtsClient.SELECTION.contains(soldier.getUUID()));
        RtsWorld.key(256, true);
        RtsWorld.key(256, false);
        RtsWorld.tick(1);
        assertFalse(RtsWorld.active());
        assertEquals(null, RtsWorld.mc.screen);
    }
}
