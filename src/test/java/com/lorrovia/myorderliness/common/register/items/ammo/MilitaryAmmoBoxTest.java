package com.lorrovia.myorderliness.common.register.items.ammo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.init.ModItems;
import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.client.screen.ammo.MilitaryAmmoScreen;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraClicks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G1: the military ammo box, used in hand, opens its screen; the screen's clicks move ammo as MilitaryAmmoOps computes. */
class MilitaryAmmoBoxTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerPlayer player;
    static LocalPlayer client;
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void boot() {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        player = TestHost.join(server, "Quartermaster");
        client = TestHost.connect(player);
        mc.gameMode = new MultiPlayerGameMode();
    }

    /** Puts the stack in a slot on the server and, as the inventory sync would, on the client. */
    static void give(int slot, ItemStack stack) {
        player.getInventory().setItem(slot, stack.copy());
        client.getInventory().setItem(slot, stack.copy());
    }

    static int count(Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    static String lastMessage() {
        Component c = player.getReceivedMessages().getLast();
        return ((TranslatableContents) c.getContents()).getKey();
    }

    static ResourceLocation id(Item item) {
        return MilitaryAmmoData.idOf(item);
    }

    static void shift(boolean down) {
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), 340, 0, down ? 1 : 0, 0);
    }

    @SuppressWarnings("unchecked")
    static Map<ResourceLocation, Integer> shown(MilitaryAmmoScreen screen) {
        return (Map<ResourceLocation, Integer>) TesseraClicks.field(screen, "counts");
    }

    @Test
    void boxScreenMovesAmmo() {
        Item handgun = ModItems.HANDGUN_AMMO.get(), rifle = ModItems.RIFLE_AMMO.get();
        player.getInventory().clearContent();
        client.getInventory().clearContent();
        give(0, new ItemStack(com.lorrovia.myorderliness.common.register.ModItems.MILITARY_AMMO_BOX.get()));
        give(1, new ItemStack(handgun, 64));
        give(2, new ItemStack(handgun, 36));
        give(3, new ItemStack(rifle, 10));
        ItemStack box = player.getMainHandItem();

        mc.gameMode.useItem(client, InteractionHand.MAIN_HAND);
        MilitaryAmmoScreen screen = assertInstanceOf(MilitaryAmmoScreen.class, mc.screen);
        assertTrue(shown(screen).isEmpty());

        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_box.store_all"), 0);
        assertEquals(Map.of(id(handgun), 100, id(rifle), 10), MilitaryAmmoStore.read(box));
        assertEquals(0, count(handgun) + count(rifle));
        assertEquals(Map.of(id(handgun), 100, id(rifle), 10), shown(screen));

        // A click takes one stack, Shift-click the rest of that kind.
        TesseraClicks.click(screen, TesseraClicks.element(screen, "AmmoSlot", "ammoId", id(handgun)), 0);
        assertEquals(64, count(handgun));
        assertEquals(36, MilitaryAmmoStore.countOf(box, id(handgun)));
        shift(true);
        TesseraClicks.click(screen, TesseraClicks.element(screen, "AmmoSlot", "ammoId", id(handgun)), 0);
        shift(false);
        assertEquals(100, count(handgun));
        assertEquals(Map.of(id(rifle), 10), shown(screen));

        // Right-click stores all of that kind from the inventory.
        TesseraClicks.click(screen, TesseraClicks.element(screen, "AmmoSlot", "ammoId", id(handgun)), 1);
        assertEquals(0, count(handgun));
        assertEquals(100, MilitaryAmmoStore.countOf(box, id(handgun)));

        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_box.take_all"), 0);
        assertTrue(MilitaryAmmoStore.isEmpty(box));
        assertEquals(100, count(handgun));
        assertEquals(10, count(rifle));

        // Store through the inventory picker: a pick stores one, a Shift-pick all of that kind.
        int rifleSlot = -1;
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(rifle)) rifleSlot = i;
        give(rifleSlot, player.getInventory().getItem(rifleSlot));
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_box.store"), 0);
        assertTrue(TesseraClicks.overlayOpen());
        TesseraClicks.pick(screen, rifleSlot);
        assertEquals(1, MilitaryAmmoStore.countOf(box, id(rifle)));
        assertEquals(9, count(rifle));
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_box.store"), 0);
        shift(true);
        TesseraClicks.pick(screen, rifleSlot);
        shift(false);
        assertEquals(10, MilitaryAmmoStore.countOf(box, id(rifle)));
        assertEquals(0, count(rifle));
        assertEquals(Map.of(id(rifle), 10), shown(screen));
    }

    @Test
    void withdrawRules() {
        Item handgun = ModItems.HANDGUN_AMMO.get();
        player.getInventory().clearContent();
        ItemStack loose = new ItemStack(com.lorrovia.myorderliness.common.register.ModItems.MILITARY_AMMO_BOX.get());
        ItemStack held = loose.copy();
        player.getInventory().setItem(1, loose);
        player.getInventory().setItem(3, held);
        player.getInventory().selected = 3;
        MilitaryAmmoStore.add(held, id(handgun), 100);

        // The box in hand is the one used, even with another earlier in the inventory order.
        assertEquals(held, MilitaryAmmoOps.boxOf(player));
        MilitaryAmmoOps.withdraw(player, id(handgun), 101);
        assertEquals("message.myorderliness.ammo_box.empty", lastMessage());
        assertEquals(100, MilitaryAmmoStore.countOf(held, id(handgun)));

        // Only 20 fit: the rest goes back into the box.
        for (int i = 0; i < 36; i++) if (i != 1 && i != 3) player.getInventory().setItem(i, new ItemStack(Items.COPPER_INGOT, 64));
        player.getInventory().setItem(2, new ItemStack(handgun, 44));
        MilitaryAmmoOps.withdraw(player, id(handgun), 64);
        assertEquals("message.myorderliness.ammo_box.inventory_full", lastMessage());
        assertEquals(64, count(handgun));
        assertEquals(80, MilitaryAmmoStore.countOf(held, id(handgun)));
        assertTrue(MilitaryAmmoStore.isEmpty(loose));
        player.getInventory().selected = 0;

        player.getInventory().clearContent();
        MilitaryAmmoOps.depositAll(player);
        assertEquals("message.myorderliness.ammo_box.no_box", lastMessage());
    }
}
