/*
 * Checks the gun library in one shared Play world with a stone floor laid in boot. It stores guns
 * by sneak-use and through GunLibraryScreen and saves a per-player gun order. GunDistribution then
 * sends formation soldiers to fetch guns and bring them back, and the block's drop is checked.
 * soldiers spawns army entities and joins each to a formation at a given index. noSoldiers
 * discards every soldier near the origin before each test, so the tick loops see only the current
 * test's soldiers. The second test calls GunLibraryOps and GunDistribution directly to check how
 * the saved order is filtered and each refusal message.
 */
package com.lorrovia.myorderliness.common.register.blocks.gunlibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.init.ModItems;
import com.lorrovia.myorderliness.Play;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.client.screen.gunlibrary.GunLibraryScreen;
import com.lorrovia.myorderliness.common.register.ModBlocks;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoData;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraClicks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gun library stores guns, hands them to formation soldiers one by one and collects them back. */
class GunLibraryTest {
    @TempDir
    static Path dir;
    static Play p;
    static Item glock, m4;
    static ResourceLocation g, m;

    @BeforeAll
    static void boot() {
        p = new Play(dir, "Armorer");
        // A 33x33 stone floor at y = -1, so soldiers standing at y = 0 have ground to walk on to
        // the library.
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) p.level.setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        glock = ModItems.GLOCK_17.get();
        m4 = ModItems.M4.get();
        g = GunLibraryData.idOf(glock);
        m = GunLibraryData.idOf(m4);
    }

    /** Each test gathers only its own soldiers. */
    @BeforeEach
    void noSoldiers() {
        // A box 64 blocks around the origin covers every soldier both tests spawn.
        p.level.getEntitiesOfClass(AbstractSoldier.class, new AABB(BlockPos.ZERO).inflate(64)).forEach(AbstractSoldier::discard);
    }

    /** Formation soldiers standing on the stone floor; they walk to the library themselves. */
    static List<AbstractSoldier> soldiers(int x, int z, int... indices) {
        List<AbstractSoldier> out = new ArrayList<>();
        for (int index : indices) {
            AbstractSoldier s = ModEntities.ARMY.get().create(p.level);
            // Soldiers start spread along x by their index, and joinFormation gives each that
            // index at the shared anchor; the serving order checked later follows these indices.
            s.moveTo(x + index, 0, z, 0, 0);
            p.level.addFreshEntity(s);
            s.joinFormation(new BlockPos(x, 0, z), index, Direction.NORTH);
            out.add(s);
        }
        return out;
    }

    @Test
    void libraryStoresGivesAndCollects() {
        BlockPos pos = new BlockPos(3, 0, 0);
        Inventory inv = p.player.getInventory();
        inv.setItem(0, new ItemStack(ModBlocks.GUN_LIBRARY_ITEM.get()));
        p.useOn(pos);
        GunLibraryBlockEntity library = assertInstanceOf(GunLibraryBlockEntity.class, p.level.getBlockEntity(pos));

        // Sneak-use with a gun stores it and opens nothing.
        inv.setItem(0, new ItemStack(glock));
        p.player.setShiftKeyDown(true);
        p.useOn(pos);
        p.player.setShiftKeyDown(false);
        assertNull(Play.mc.screen);
        assertEquals(1, library.count(g));
        assertTrue(p.player.getMainHandItem().isEmpty());

        // The picker stores one of the picked gun, or with Shift all of it; a click on a gun withdraws one.
        for (int i = 1; i <= 3; i++) inv.setItem(i, new ItemStack(m4));
        p.useOn(pos);
        GunLibraryScreen screen = assertInstanceOf(GunLibraryScreen.class, Play.mc.screen);
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.gun_library.store"), 0);
        // Picks inventory slot 1, storing one M4.
        TesseraClicks.pick(screen, 1);
        assertEquals(1, library.count(m));
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.gun_library.store"), 0);
        // Holding this key only around the pick makes it the store-all pick, taking the M4 count
        // from 1 to 3.
        p.key(340, true);
        TesseraClicks.pick(screen, 2);
        p.key(340, false);
        assertEquals(3, library.count(m));
        // Withdrawing one M4 leaves 2 in the library and puts 1 back in the inventory.
        TesseraClicks.click(screen, TesseraClicks.element(screen, "GunSlot", "gunId", m), 0);
        assertEquals(1, p.count(m4));
        // field returns the screen's counts as an Object, hence the cast; they must match the
        // library after the withdrawal.
        assertEquals(Map.of(g, 1, m, 2), Map.copyOf((Map<?, ?>) TesseraClicks.field(screen, "counts")));

        // Right-click picks the first gun, Ctrl+right-click adds the next: the order is saved for the player.
        TesseraClicks.click(screen, TesseraClicks.element(screen, "GunSlot", "gunId", m), 1);
        p.key(341, true);
        TesseraClicks.click(screen, TesseraClicks.element(screen, "GunSlot", "gunId", g), 1);
        p.key(341, false);
        assertEquals(List.of(m, g), library.selectionOf(p.player.getUUID()));

        // Give: soldiers come one at a time, by formation index, and get the guns in the saved order.
        List<AbstractSoldier> soldiers = soldiers(-8, 6, 2, 0, 1), served = new ArrayList<>();
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.gun_library.give"), 0);
        // Up to 200 ticks; each tick records soldiers newly holding a gun, and at no tick may more
        // than one soldier be on an errand.
        for (int t = 0; t < 200 && served.size() < 3; t++) {
            p.tick(1);
            for (AbstractSoldier s : soldiers) if (!served.contains(s) && !s.getMainHandItem().isEmpty()) served.add(s);
            assertTrue(soldiers.stream().filter(AbstractSoldier::isOnErrand).count() <= 1);
        }
        assertEquals(List.of(soldiers.get(1), soldiers.get(2), soldiers.get(0)), served);
        // Saved order m then g, with 2 M4s and 1 Glock in stock: the first two soldiers get M4s
        // until they run out, and the third gets the Glock.
        assertTrue(served.get(0).getMainHandItem().is(m4) && served.get(1).getMainHandItem().is(m4) && served.get(2).getMainHandItem().is(glock));
        assertTrue(library.isEmpty());

        // The store-from-soldiers button sends the soldiers back with their guns; the loop waits
        // until all 3 are in the library.
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.gun_library.store_soldier"), 0);
        for (int t = 0; t < 200 && library.totalCount() < 3; t++) p.tick(1);
        assertEquals(Map.of(g, 1, m, 2), library.snapshot());
        assertTrue(soldiers.stream().allMatch(s -> s.getMainHandItem().isEmpty()));
        Play.mc.setScreen(null);

        // Broken, the library drops itself with its stock; placed again, the stock is back.
        p.player.gameMode.destroyBlock(pos);
        // As with the depot, the dropped library item is copied into slot 0 and placed three
        // blocks up.
        inv.setItem(0, p.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).getFirst().getItem().copy());
        p.useOn(pos.above(3));
        assertEquals(3, ((GunLibraryBlockEntity) p.level.getBlockEntity(pos.above(3))).totalCount());
    }

    @Test
    void orderQueueAndRefusals() {
        BlockPos pos = new BlockPos(-4, 0, -4);
        p.level.setBlock(pos, ModBlocks.GUN_LIBRARY.get().defaultBlockState(), 3);
        // The second library, 40 blocks away, is there only to produce too_far.
        p.level.setBlock(pos.offset(40, 0, 0), ModBlocks.GUN_LIBRARY.get().defaultBlockState(), 3);
        GunLibraryBlockEntity library = (GunLibraryBlockEntity) p.level.getBlockEntity(pos);
        // One Glock in stock and no M4.
        library.add(g, 1);

        // The saved order keeps storable guns once each, in the order given.
        GunLibraryOps.saveSelection(p.player, pos, List.of(g, MilitaryAmmoData.idOf(ModItems.HANDGUN_AMMO.get()), g, m));
        assertEquals(List.of(g, m), library.selectionOf(p.player.getUUID()));
        // An order of only M4s, none in stock, gives give_nothing.
        GunDistribution.request(p.player, pos, List.of(m));
        assertEquals("message.myorderliness.gun_library.give_nothing", p.lastMessage());
        // The Glock is in stock but noSoldiers removed every soldier, so give_no_soldier.
        GunDistribution.request(p.player, pos, List.of(g));
        assertEquals("message.myorderliness.gun_library.give_no_soldier", p.lastMessage());
        GunDistribution.requestStore(p.player, pos.offset(40, 0, 0));
        assertEquals("message.myorderliness.gun_library.too_far", p.lastMessage());

        // Two soldiers, one gun: the first gets it and the task ends out of stock.
        List<AbstractSoldier> soldiers = soldiers(-10, -10, 0, 1);
        GunDistribution.request(p.player, pos, List.of(g));
        // 40 ticks let the first errand finish and the task report running out of stock.
        for (int t = 0; t < 40; t++) p.tick(1);
        assertEquals("message.myorderliness.gun_library.give_out", p.lastMessage());
        assertTrue(soldiers.get(0).getMainHandItem().is(glock) && soldiers.get(1).getMainHandItem().isEmpty());
        assertTrue(soldiers.stream().noneMatch(AbstractSoldier::isOnErrand));
    }
}
