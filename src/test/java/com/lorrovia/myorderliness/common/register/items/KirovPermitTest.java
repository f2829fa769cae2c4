/*
 * Runs one Kirov through its permit: boarding authorizes the crew, and then menu rows make it take
 * off, fly to a point, refuse and then perform a bomb drop, return and deauthorize. The world is
 * booted inside the single test. Each flight phase waits on a cleared persistent-data tag or a
 * null flight target, with a tick cap.
 */
package com.lorrovia.myorderliness.common.register.items;

import static com.lorrovia.myorderliness.AirWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.client.screen.KirovPermitScreen;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.nuclear.entity.PhysicsAtomicBombEntity;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Kirov crew from its permit: take off, fly to, drop bombs, return, deauthorize. */
class KirovPermitTest {
    @TempDir
    static Path dir;

    /** Row r's button: 0 drop, 1 fly to, 2 take off, 3 return, 4 deauthorize. */
    static int row(int r, int action) {
        // Rows are six widget indices apart and row 0 starts at 6, so row(1, 4), the crewman's
        // deauthorize, is 6 + 6 + 4 = 16.
        return 6 + r * 6 + action;
    }

    @Test
    void kirovTakesOffFliesDropsBombsReturnsAndIsDeauthorized() {
        boot(dir, 30);
        VehicleEntity kirov = spawn(ModEntities.KIROV.get(), 0.5, 64, 0.5);
        hold(ModItems.KIROV_PERMIT.get());
        // Boarding while holding the permit authorizes the soldiers, and seat 0's soldier becomes
        // the first passenger, which makes it the pilot.
        AirForceEntity pilot = board(kirov, 0), crewman = board(kirov, 1);
        assertEquals("message.myorderliness.kirov_permit.authorized", lastMessage());
        assertSame(pilot, kirov.getFirstPassenger());
        use();
        assertEquals(2, ((KirovPermitScreen) Minecraft.getInstance().screen).getMenu().getSoldiers().size());

        click(row(0, 2));
        tickUntil(() -> !kirov.getPersistentData().contains("HelicopterTakeoff"), 600);
        // After take-off the Kirov must hold y 114, within 2 blocks either way.
        assertEquals(114, kirov.getY(), 2);
        type(0, "40", "100", "-30");
        click(row(0, 1));
        tickUntil(() -> pilot.getFlyToTarget() == null, 1200);
        // The arrival check uses y 100, not 100.5, with a 5-block tolerance.
        assertTrue(kirov.position().distanceTo(new Vec3(40.5, 100, -29.5)) < 5);

        click(row(0, 0));
        // A drop with an empty bomb magazine is refused with the no_ammo message.
        assertEquals("message.myorderliness.kirov_permit.no_ammo", lastMessage());
        kirov.setItem(0, new ItemStack(ModItems.ATOMIC_BOMB.get()));
        // Selecting ammo entry 1 and waiting two ticks must move the atomic bomb from inventory
        // slot 0 into the magazine.
        kirov.modifyGunData("Bomb", g -> g.changeAmmoConsumer(1, kirov));
        tick(2);
        assertTrue(kirov.getAmmoCount("Bomb") == 1 && kirov.getItem(0).isEmpty(), "the atomic bomb entry loads from the inventory");
        click(row(0, 0));
        assertEquals("message.myorderliness.kirov_permit.drop_start", lastMessage());
        assertEquals(0, kirov.getAmmoCount("Bomb"));
        var bomb = level.getEntitiesOfClass(PhysicsAtomicBombEntity.class, kirov.getBoundingBox().inflate(8)).getFirst();
        tick(40);
        // Forty ticks after release the bomb must be more than 20 blocks below the airship.
        assertTrue(bomb.getY() < kirov.getY() - 20, "the bomb falls away");

        click(row(0, 3));
        tickUntil(() -> !kirov.getPersistentData().contains("HelicopterReturn"), 2000);
        assertTrue(kirov.position().distanceTo(new Vec3(0.5, 64, 0.5)) < 5);
        // Deauthorizing from the crewman's row dismounts and deauthorizes both soldiers, after
        // which a drop is refused for lack of a pilot.
        click(row(1, 4));
        assertEquals("message.myorderliness.kirov_permit.deauthorized", lastMessage());
        assertFalse(pilot.isPassenger() || crewman.isPassenger() || pilot.isVehicleAuthorized() || crewman.isVehicleAuthorized());
        click(row(0, 0));
        assertEquals("message.myorderliness.kirov_permit.no_pilot", lastMessage());
    }
}
