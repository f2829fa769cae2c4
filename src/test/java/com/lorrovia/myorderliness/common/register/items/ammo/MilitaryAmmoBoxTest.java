/*
 * Tests the military ammo box through the Play harness, which runs both a server player and a
 * client screen. Using the box in the air opens MilitaryAmmoScreen, and TesseraClicks presses its
 * buttons, its AmmoSlot elements and the inventory picker. Each check then compares the stack's
 * stored counts in MilitaryAmmoStore, the player's loose ammo and the screen's private counts map.
 * withdrawRules calls MilitaryAmmoOps directly to check which box is chosen and how refusals and
 * overflow are reported. Both tests share one player and clear its inventory first.
 */
package com.lorrovia.myorderliness.common.register.items.ammo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.init.ModItems;
import com.lorrovia.myorderliness.Play;
import com.lorrovia.myorderliness.common.client.screen.ammo.MilitaryAmmoScreen;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraClicks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The military ammo box opens its screen from the hand; the screen's clicks move ammo as MilitaryAmmoOps computes. */
class MilitaryAmmoBoxTest {
    @TempDir
    static Path dir;
    static Play p;
    /**
     * Resolved in boot, after the game is up. H and R are the keys used in the box's stored count
     * maps.
     */
    static Item HANDGUN, RIFLE;
    static ResourceLocation H, R;

    @BeforeAll
    static void boot() {
        p = new Play(dir, "Quartermaster");
        HANDGUN = ModItems.HANDGUN_AMMO.get();
        RIFLE = ModItems.RIFLE_AMMO.get();
        H = MilitaryAmmoData.idOf(HANDGUN);
        R = MilitaryAmmoData.idOf(RIFLE);
    }

    static ItemStack box() {
        return new ItemStack(com.lorrovia.myorderliness.common.register.ModItems.MILITARY_AMMO_BOX.get());
    }

    /**
     * Finds the AmmoSlot whose ammoId equals the given id and clicks its centre; button 0 is a
     * left click and 1 a right click.
     */
    static void click(MilitaryAmmoScreen screen, ResourceLocation ammo, int button) {
        TesseraClicks.click(screen, TesseraClicks.element(screen, "AmmoSlot", "ammoId", ammo), button);
    }

    @Test
    void boxScreenMovesAmmo() {
        Inventory inv = p.player.getInventory();
        inv.clearContent();
        inv.setItem(0, box());
        // 64 + 36 = 100 handgun rounds in two stacks, plus 10 rifle rounds.
        inv.setItem(1, new ItemStack(HANDGUN, 64));
        inv.setItem(2, new ItemStack(HANDGUN, 36));
        inv.setItem(3, new ItemStack(RIFLE, 10));
        // Holds the stack that sits in slot 0, so later store reads see what the screen's clicks
        // wrote into it.
        ItemStack box = inv.getItem(0);
        p.useInAir();
        MilitaryAmmoScreen screen = assertInstanceOf(MilitaryAmmoScreen.class, Play.mc.screen);
        // Nothing is stored yet, so the screen shows an empty map.
        assertEquals(Map.of(), TesseraClicks.field(screen, "counts"));

        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_box.store_all"), 0);
        assertEquals(Map.of(H, 100, R, 10), MilitaryAmmoStore.read(box));
        assertEquals(0, p.count(HANDGUN) + p.count(RIFLE));
        assertEquals(Map.of(H, 100, R, 10), TesseraClicks.field(screen, "counts"));

        // A click takes one stack, a Shift-click the rest of that kind, a right-click stores all of it again.
        click(screen, H, 0);
        assertEquals(64, p.count(HANDGUN));
        assertEquals(36, MilitaryAmmoStore.countOf(box, H));
        // Holding key 340 around this click makes it the Shift-click from the comment above. It
        // takes the other 36, and handgun disappears from the screen's map instead of showing 0.
        p.key(340, true);
        click(screen, H, 0);
        p.key(340, false);
        assertEquals(100, p.count(HANDGUN));
        assertEquals(Map.of(R, 10), TesseraClicks.field(screen, "counts"));
        // A right click stores all 100 handgun rounds again.
        click(screen, H, 1);
        assertEquals(0, p.count(HANDGUN));
        assertEquals(100, MilitaryAmmoStore.countOf(box, H));

        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_box.take_all"), 0);
        assertTrue(MilitaryAmmoStore.isEmpty(box));
        assertEquals(110, p.count(HANDGUN) + p.count(RIFLE));

        // Through the inventory picker: a pick stores one, a Shift-pick all of that kind.
        p.sync();
        // The store button opens the picker. Picking the rifle slot stores 1 round.
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_box.store"), 0);
        TesseraClicks.pick(screen, p.slotOf(RIFLE));
        assertEquals(1, MilitaryAmmoStore.countOf(box, R));
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_box.store"), 0);
        // A shift-pick stores the remaining 9, for 10 in the box and none left loose.
        p.key(340, true);
        TesseraClicks.pick(screen, p.slotOf(RIFLE));
        p.key(340, false);
        assertEquals(10, MilitaryAmmoStore.countOf(box, R));
        assertEquals(0, p.count(RIFLE));
        assertEquals(Map.of(R, 10), TesseraClicks.field(screen, "counts"));
    }

    @Test
    void withdrawRules() {
        Inventory inv = p.player.getInventory();
        inv.clearContent();
        // Two boxes: the loose one in slot 1 comes first in slot order, the held one in selected
        // slot 3.
        ItemStack loose = box(), held = box();
        inv.setItem(1, loose);
        inv.setItem(3, held);
        inv.selected = 3;
        MilitaryAmmoStore.add(held, H, 100);
        // The box in hand is used, though another comes first in the inventory; too large a withdrawal takes nothing.
        assertEquals(held, MilitaryAmmoOps.boxOf(p.player));
        // Asking for 101 with only 100 stored reports empty and leaves all 100 in the box.
        MilitaryAmmoOps.withdraw(p.player, H, 101);
        assertEquals("message.myorderliness.ammo_box.empty", p.lastMessage());
        assertEquals(100, MilitaryAmmoStore.countOf(held, H));

        // Only 20 fit: the rest goes back into the box.
        for (int i = 0; i < 36; i++) if (i != 1 && i != 3) inv.setItem(i, new ItemStack(Items.COPPER_INGOT, 64));
        inv.setItem(2, new ItemStack(HANDGUN, 44));
        MilitaryAmmoOps.withdraw(p.player, H, 64);
        assertEquals("message.myorderliness.ammo_box.inventory_full", p.lastMessage());
        assertEquals(64, p.count(HANDGUN));
        assertEquals(80, MilitaryAmmoStore.countOf(held, H));
        assertTrue(MilitaryAmmoStore.isEmpty(loose));
        // Restores the selected slot so later use of the shared player starts from slot 0.
        inv.selected = 0;

        inv.clearContent();
        MilitaryAmmoOps.depositAll(p.player);
        // With the inventory cleared there is no box at all, so depositAll reports no_box.
        assertEquals("message.myorderliness.ammo_box.no_box", p.lastMessage());
    }
}
