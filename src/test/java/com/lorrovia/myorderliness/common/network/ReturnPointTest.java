/*
 * Opens vehicle permit menus for a helicopter and a plane through the statically imported AirWorld
 * helpers, then checks the return point in three places: the client cache, the label on the open
 * screen and the value stored on the vehicle. label renders the current screen into a GuiGraphics
 * that records matching strings and draws nothing. The last step sends edit and deauthorize
 * payloads for a vehicle crewed by another player's pilot and expects neither to change anything.
 */
package com.lorrovia.myorderliness.common.network;

import static com.lorrovia.myorderliness.AirWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A permit menu syncs each vehicle's return point to the client; the Edit button stores a new one. */
class ReturnPointTest {
    @TempDir
    static Path dir;

    /** The return-point labels the open screen draws. */
    static List<String> label() {
        List<String> drawn = new ArrayList<>();
        Minecraft.getInstance().screen.render(new GuiGraphics() {
            @Override
            public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
                // Only return-point labels are kept, so other text cannot disturb the list
                // comparisons, and returning 0 skips real drawing.
                if (text.getString().matches("Return point: .*|No return point")) drawn.add(text.getString());
                return 0;
            }
        }, 0, 0, 0);
        return drawn;
    }

    @Test
    void menuSyncsTheReturnPointAndEditStoresIt() {
        boot(dir, 20);
        VehicleEntity heli = spawn(ModEntities.AH_6.get(), 3.5, 64, 0.5), plane = spawn(ModEntities.A_10A.get(), -8.5, 64, 0.5);
        crew(heli, player).setVehicleAuthorized(true);
        crew(plane, player).setVehicleAuthorized(true);
        tick(1);

        hold(ModItems.AH6_PERMIT.get());
        use();
        // The helicopter stood at x 3.5, which floors to 3, and its height is the boarding height
        // 64 plus 50, which gives 114.
        assertEquals(new BlockPos(3, 114, 0), ClientReturnPointCache.get(heli.getId()), "boarding point, 50 above for a helicopter");
        assertEquals(List.of("Return point: 3, 114, 0"), label());
        type(3, "10", "70");
        click(12);
        assertNull(ReturnPointEditPayload.readReturnPos(heli), "a blank field sends nothing");
        type(5, "-5");
        click(12);
        // With the last field filled, the typed height 70 is stored as 120, 50 higher, the same
        // offset a helicopter gets at boarding.
        assertEquals(new BlockPos(10, 120, -5), ReturnPointEditPayload.readReturnPos(heli));
        assertEquals("message.myorderliness.permit.return_changed", lastMessage());
        assertEquals(List.of("Return point: 10, 120, -5"), label());

        hold(ModItems.A10_PERMIT.get());
        use();
        // The plane stood at x -8.5, which floors to -9, and it keeps the boarding height 64
        // without the helicopter's 50.
        assertEquals(List.of("Return point: -9, 64, 0"), label());
        type(6, "40", "-30", "66");
        click(14);
        assertEquals(new BlockPos(40, 66, -30), ReturnPointEditPayload.readReturnPos(plane), "a plane keeps the height given");
        assertEquals(new BlockPos(40, 66, -30), ClientReturnPointCache.get(plane.getId()));

        // A plane whose pilot serves another commander keeps its return point and its crew.
        VehicleEntity rivals = spawn(ModEntities.A_10A.get(), 20.5, 64, 0.5);
        var rivalPilot = crew(rivals, TestHost.join(server, "Rival"));
        // The payload carries the player's own open menu id but the rival vehicle's id.
        PacketDistributor.sendToServer(new ReturnPointEditPayload(player.containerMenu.containerId, rivals.getId(), 1, 70, 1));
        PacketDistributor.sendToServer(new A10DeauthorizePayload(player.containerMenu.containerId, rivals.getId()));
        tick(1);
        assertNull(ReturnPointEditPayload.readReturnPos(rivals));
        assertSame(rivals, rivalPilot.getVehicle());
    }
}
