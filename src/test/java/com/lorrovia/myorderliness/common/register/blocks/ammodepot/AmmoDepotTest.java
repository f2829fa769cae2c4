/*
 * Exercises the ammo depot end to end in one shared Play world: placing it from its item, opening
 * AmmoDepotScreen and driving it with TesseraClicks, using the voucher and sneak shortcuts, and
 * breaking and re-placing it. pick and type wrap the screen interactions. pick clicks a named slot
 * element, then picks the inventory slot holding an item. type focuses the quantity input tagged
 * with an ammo id and types its characters one by one. The second test calls AmmoDepotOps directly
 * to check each refusal message, the 9999 cap, quota overflow near Integer.MAX_VALUE and the price
 * lookup. Both tests clear the shared player's inventory first.
 */
package com.lorrovia.myorderliness.common.register.blocks.ammodepot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.init.ModItems;
import com.lorrovia.myorderliness.Play;
import com.lorrovia.myorderliness.common.client.screen.ammodepot.AmmoDepotScreen;
import com.lorrovia.myorderliness.common.config.AmmoPriceConfig;
import com.lorrovia.myorderliness.common.register.ModBlocks;
import com.lorrovia.myorderliness.common.register.items.ammo.MarchVoucherItem;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoData;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoStore;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraClicks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ammo depot placed, used, driven through AmmoDepotScreen and its right-click shortcuts, and broken. */
class AmmoDepotTest {
    @TempDir
    static Path dir;
    static Play p;
    static Item box, voucher;

    @BeforeAll
    static void boot() {
        p = new Play(dir, "Sergeant");
        box = com.lorrovia.myorderliness.common.register.ModItems.MILITARY_AMMO_BOX.get();
        voucher = com.lorrovia.myorderliness.common.register.ModItems.MARCH_VOUCHER.get();
    }

    static void pick(AmmoDepotScreen screen, String slot, Item item) {
        // A left click (button 0) on the named slot element, then TesseraClicks.pick chooses the
        // inventory slot that p.slotOf finds holding the item.
        TesseraClicks.click(screen, TesseraClicks.element(screen, slot), 0);
        TesseraClicks.pick(screen, p.slotOf(item));
    }

    static void type(AmmoDepotScreen screen, ResourceLocation id, String text) {
        // Clicks the TesseraInput whose inputId attribute is the ammo id, then sends each
        // character through charTyped as key presses would.
        TesseraClicks.click(screen, TesseraClicks.element(screen, "TesseraInput", "inputId", id.toString()), 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    @Test
    void depotScreenFillsTheBox() {
        Item handgun = ModItems.HANDGUN_AMMO.get(), rifle = ModItems.RIFLE_AMMO.get();
        ResourceLocation h = MilitaryAmmoData.idOf(handgun), r = MilitaryAmmoData.idOf(rifle);
        BlockPos pos = new BlockPos(2, 0, 0);
        Inventory inv = p.player.getInventory();
        // Cleared so the counts below see only the stacks this test sets.
        inv.clearContent();
        inv.setItem(0, new ItemStack(ModBlocks.AMMO_DEPOT_ITEM.get()));
        // With the depot item in slot 0, using the position places the block; the same call later,
        // with the depot in place, opens its screen instead.
        p.useOn(pos);
        AmmoDepotBlockEntity depot = assertInstanceOf(AmmoDepotBlockEntity.class, p.level.getBlockEntity(pos));
        inv.setItem(1, new ItemStack(Items.EMERALD, 2));
        inv.setItem(2, MarchVoucherItem.create(50));
        inv.setItem(3, new ItemStack(handgun, 30));
        inv.setItem(4, new ItemStack(box));
        p.useOn(pos);
        AmmoDepotScreen screen = assertInstanceOf(AmmoDepotScreen.class, Play.mc.screen);

        // Emeralds count 64 quota each, vouchers their value; a right-click on an ammo slot stocks that ammo; the box goes in.
        pick(screen, "EmeraldSlot", Items.EMERALD);
        pick(screen, "EmeraldSlot", voucher);
        // Two emeralds at 64 each plus the voucher's 50: 128 + 50 = 178.
        assertEquals(2 * 64 + 50, depot.quota());
        // Button 1 is the right click, which moves all 30 handgun rounds from the inventory into
        // stock.
        TesseraClicks.click(screen, TesseraClicks.element(screen, "AmmoSlot", "ammoId", h), 1);
        assertEquals(30, depot.stockOf(h));
        // A sum of zero shows that the emeralds, the voucher and every round left the inventory.
        assertEquals(0, p.count(handgun) + p.count(Items.EMERALD) + p.count(voucher));
        pick(screen, "BoxSlot", box);
        assertTrue(depot.hasBox());
        // The screen's own quota field shows the same 178 as the depot.
        assertEquals(178, TesseraClicks.field(screen, "quota"));

        // Fill takes the 30 in stock first and pays for the other 70 at the handgun price.
        type(screen, h, "100");
        assertEquals(Map.of(h, 100), depot.selectionOf(p.player.getUUID()));
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_depot.fill"), 0);
        // Only 100 - 30 = 70 rounds are bought, so the charge is 70 times the configured handgun
        // price.
        int quota = 178 - 70 * AmmoPriceConfig.priceOf(handgun);
        assertEquals(quota, depot.quota());
        assertTrue(depot.stockIsEmpty());
        assertEquals(Map.of(h, 100), MilitaryAmmoStore.read(depot.boxStack()));

        // Too little quota fills nothing at all, and says so.
        type(screen, r, "9999");
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_depot.fill"), 0);
        assertEquals("message.myorderliness.ammo_depot.not_enough_quota", p.lastMessage());
        assertEquals(quota, depot.quota());
        assertEquals(Map.of(h, 100), MilitaryAmmoStore.read(depot.boxStack()));

        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_depot.clear"), 0);
        assertTrue(depot.selectionOf(p.player.getUUID()).isEmpty());
        // A left click on the box slot returns the filled box to the inventory, still holding its
        // 100 handgun rounds.
        TesseraClicks.click(screen, TesseraClicks.element(screen, "BoxSlot"), 0);
        assertTrue(!depot.hasBox() && p.count(box) == 1);
        assertEquals(100, MilitaryAmmoStore.countOf(inv.getItem(p.slotOf(box)), h));
        // Closing the screen sends the following useOn calls to the block's shortcuts, and makes
        // the later check that no screen opened meaningful.
        Play.mc.setScreen(null);

        // Shortcuts: a voucher in hand pays in all (sneaking: one), sneaking with ammo stocks the held stack.
        inv.setItem(0, MarchVoucherItem.create(20));
        p.player.setShiftKeyDown(true);
        p.useOn(pos);
        // The sneaking use pays in one unit of the 20-value voucher.
        assertEquals(quota + 1, depot.quota());
        p.player.setShiftKeyDown(false);
        // The use without sneaking pays the remaining 19, for a total gain of 20.
        p.useOn(pos);
        assertEquals(quota + 20, depot.quota());
        assertNull(Play.mc.screen);
        inv.setItem(0, new ItemStack(rifle, 12));
        // Sneaking with 12 rifle rounds in hand stocks all 12.
        p.player.setShiftKeyDown(true);
        p.useOn(pos);
        p.player.setShiftKeyDown(false);
        assertEquals(12, depot.stockOf(r));

        // Broken, the depot drops itself with its quota and stock; placed again, they are back.
        p.player.gameMode.destroyBlock(pos);
        // Copying the dropped stack into slot 0 lets the next useOn place that same item, with its
        // quota and stock, two blocks higher.
        inv.setItem(0, p.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).getFirst().getItem().copy());
        p.useOn(pos.above(2));
        AmmoDepotBlockEntity placed = (AmmoDepotBlockEntity) p.level.getBlockEntity(pos.above(2));
        assertEquals(quota + 20, placed.quota());
        assertEquals(12, placed.stockOf(r));
    }

    @Test
    void refusalsAndPrices() {
        // The second depot sits 40 blocks along x, which the test expects to be out of the
        // player's reach.
        BlockPos pos = new BlockPos(-3, 0, 0), far = new BlockPos(40, 0, 0);
        Inventory inv = p.player.getInventory();
        inv.clearContent();
        p.level.setBlock(pos, ModBlocks.AMMO_DEPOT.get().defaultBlockState(), 3);
        p.level.setBlock(far, ModBlocks.AMMO_DEPOT.get().defaultBlockState(), 3);
        AmmoDepotBlockEntity depot = (AmmoDepotBlockEntity) p.level.getBlockEntity(pos);

        AmmoDepotOps.depositEmeralds(p.player, far, -1);
        assertEquals("message.myorderliness.ammo_depot.too_far", p.lastMessage());
        // No box is reported before an empty selection; setBox then lets the call reach the
        // selection check.
        AmmoDepotOps.fill(p.player, pos);
        assertEquals("message.myorderliness.ammo_depot.depot_no_box", p.lastMessage());
        depot.setBox(new ItemStack(box));
        AmmoDepotOps.fill(p.player, pos);
        assertEquals("message.myorderliness.ammo_depot.nothing_selected", p.lastMessage());
        // The inventory is empty, so a deposit has nothing to take.
        AmmoDepotOps.depositEmeralds(p.player, pos, -1);
        assertEquals("message.myorderliness.ammo_depot.no_emerald", p.lastMessage());

        // Quantities stop at 9999; near the int limit only the emeralds that fit are taken.
        AmmoDepotOps.setQty(p.player, pos, MilitaryAmmoData.idOf(ModItems.SNIPER_AMMO.get()), 50000);
        assertEquals(9999, depot.selectionOf(p.player.getUUID()).values().iterator().next());
        // Room is 100 below the maximum: one emerald worth 64 fits and a second would overflow, so
        // 1 of the 5 is taken and quota rises by 64 to MAX_VALUE - 36.
        depot.setQuota(Integer.MAX_VALUE - 100);
        inv.setItem(0, new ItemStack(Items.EMERALD, 5));
        AmmoDepotOps.depositEmeralds(p.player, pos, -1);
        assertEquals(4, p.count(Items.EMERALD));
        assertEquals(Integer.MAX_VALUE - 36, depot.quota());

        // Prices: the configured one, 1 for an id nobody prices.
        assertEquals(6, AmmoPriceConfig.priceOf(ModItems.SNIPER_AMMO.get()));
        assertEquals(1, AmmoPriceConfig.priceOf(ResourceLocation.fromNamespaceAndPath("superbwarfare", "unknown_round")));
    }
}
