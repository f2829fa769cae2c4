/*
 * Drives the Sodayo permit screen the way a player would and checks what it makes a pick-up's
 * driver do. The helpers read TesseraUI's private fields by reflection to walk the screen's widget
 * tree, get widget text and positions, and send clicks and typed characters to the open screen.
 * The server, level and player come from AirWorld's shared world. The test authorizes a soldier in
 * a pick-up, opens the screen from the permit, and checks its error messages. It then sends the
 * vehicle to a point, makes it patrol, calls it back and removes its authorization, checking the
 * driver's state after each step.
 */
package com.lorrovia.myorderliness.common.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.AirWorld;
import com.lorrovia.myorderliness.common.api.entity.ArmyEntity;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraButton;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraElement;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraInput;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraLabel;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraPanel;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Sodayo permit's TesseraUI screen commands the pick-up drivers. */
class SodayoPermitScreenTest {
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        // After AirWorld boots, its server, level and player are copied into this class's fields.
        AirWorld.boot(dir, 40);
        server = AirWorld.server;
        level = AirWorld.level;
        player = AirWorld.player;
        player.moveTo(0.5, 64, -3.5);
    }

    /**
     * Looks the field up on the class passed in, which must be the class that declares it. Any
     * reflection failure is turned into an AssertionError that fails the test.
     */
    static Object field(Object owner, Class<?> declaring, String name) {
        try {
            Field f = declaring.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's widget tree, flattened: the panels TesseraUI laid out. */
    @SuppressWarnings("unchecked")
    static List<TesseraElement> elements(TesseraElement element, List<TesseraElement> out) {
        // Pre-order: each element comes before its children. The index of an input and the "last
        // element" in status both depend on this order.
        out.add(element);
        if (element instanceof TesseraPanel panel)
            for (TesseraElement child : (List<TesseraElement>) field(panel, TesseraPanel.class, "children")) elements(child, out);
        return out;
    }

    static List<TesseraElement> widgets() {
        // Starts from the open screen's root field, so a SodayoPermitScreen must be showing.
        return elements((TesseraElement) field(Minecraft.getInstance().screen, SodayoPermitScreen.class, "root"), new ArrayList<>());
    }

    static String text(TesseraElement e) {
        // Buttons keep their text in "label" and labels in "text". Any other element would fail
        // the reflection lookup.
        return (String) (e instanceof TesseraButton ? field(e, TesseraButton.class, "label") : field(e, TesseraLabel.class, "text"));
    }

    static void click(TesseraElement e) {
        // Left-clicks one pixel inside the element's top-left corner, at its laid-out x and y.
        int x = (int) field(e, TesseraElement.class, "x"), y = (int) field(e, TesseraElement.class, "y");
        Minecraft.getInstance().screen.mouseClicked(x + 1, y + 1, 0);
    }

    static void button(String label) {
        // Clicks the first button whose text starts with the given prefix. The test fails if there
        // is none.
        click(widgets().stream().filter(e -> e instanceof TesseraButton && text(e).startsWith(label)).findFirst().orElseThrow());
    }

    static void type(int input, String text) {
        // Picks inputs by their tree order. Input 0 receives the X coordinate and input 1 the Z:
        // 12 and 30 lead to the target point (12.5, 30.5).
        click(widgets().stream().filter(e -> e instanceof TesseraInput).toList().get(input));
        for (char c : text.toCharArray()) Minecraft.getInstance().screen.charTyped(c, 0);
    }

    static String status() {
        // The status message is taken to be the last element in tree order.
        List<TesseraElement> all = widgets();
        return text(all.getLast());
    }

    static void tick(int n) {
        // Each step ticks the server and then the open screen.
        for (int i = 0; i < n; i++) {
            server.tick();
            Minecraft.getInstance().screen.tick();
        }
    }

    @Test
    void pickedPickUpGoesPatrolsReturnsAndIsDeauthorized() {
        // The pick-up is placed at (0.5, 64, 0.5). Its home point is checked against this position
        // later.
        VehicleEntity pickUp = ModEntities.SODAYO_PICK_UP.get().create(level);
        pickUp.moveTo(0.5, 64, 0.5, 0, 0);
        level.addFreshEntity(pickUp);
        ArmyEntity driver = com.lorrovia.myorderliness.common.register.ModEntities.ARMY.get().create(level);
        driver.moveTo(3, 64, 0.5, 0, 0);
        driver.setCommander(player);
        level.addFreshEntity(driver);
        driver.startRiding(pickUp);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SODAYO_PERMIT.get()));
        // Shift-using the permit on the driver authorizes it. Sneaking is released straight after,
        // so the later uses are plain clicks.
        player.setShiftKeyDown(true);
        player.gameMode.interactOn(driver, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertTrue(driver.isVehicleAuthorized());

        // Using the permit without a target opens the screen.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(SodayoPermitScreen.class, Minecraft.getInstance().screen);
        assertTrue(widgets().stream().anyMatch(e -> e instanceof TesseraLabel && text(e).equals("Sodayo Pickup Permit")));
        // The pick-up's row shows its list position, its entity id and its crew count.
        String row = "1. #" + pickUp.getId() + " (1 crew)";
        assertTrue(widgets().stream().anyMatch(e -> e instanceof TesseraButton && text(e).equals(row)), row);

        // Go without a picked row, and with a bad X, show the screen's error and send nothing.
        button("前往");
        assertEquals("No vehicle selected", status());
        button(row);
        // "-" on its own is not a valid X, so the next press of the same button shows an error and
        // the driver gets no drive target.
        type(0, "-");
        type(1, "30");
        button("前往");
        assertEquals("Invalid coordinates", status());
        assertFalse(driver.hasDriveTarget());

        type(0, "12"); // typed before the lone "-", which the screen then drops
        button("前往");
        assertTrue(driver.hasDriveTarget());
        // Ticks until the driver clears its drive target, for at most 600 ticks. The pick-up must
        // then be within 4.5 blocks horizontally of the centre of block (12, 30).
        for (int i = 0; i < 600 && driver.hasDriveTarget(); i++) tick(1);
        assertTrue(new Vec3(pickUp.getX(), 0, pickUp.getZ()).distanceTo(new Vec3(12.5, 0, 30.5)) < 4.5, pickUp.position().toString());

        button("巡逻");
        // Patrolling is checked after two ticks.
        tick(2);
        assertTrue(driver.isPatrolling());
        button("召回");
        // The return button takes effect at once: the driver is returning and no longer
        // patrolling.
        assertTrue(driver.isReturning() && !driver.isPatrolling());
        for (int i = 0; i < 600 && driver.hasDriveTarget(); i++) tick(1);
        // The pick-up has to come back within 4.5 blocks of where it was first placed.
        assertTrue(new Vec3(pickUp.getX(), 0, pickUp.getZ()).distanceTo(new Vec3(0.5, 0, 0.5)) < 4.5, pickUp.position().toString());

        button("解除授权");
        // Removing the authorization also takes the driver out of the vehicle.
        assertFalse(driver.isVehicleAuthorized() || driver.isPassenger());
    }
}
