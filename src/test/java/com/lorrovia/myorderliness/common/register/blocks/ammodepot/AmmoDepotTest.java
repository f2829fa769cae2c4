package com.lorrovia.myorderliness.common.register.blocks.ammodepot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.init.ModItems;
import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.client.screen.ammodepot.AmmoDepotScreen;
import com.lorrovia.myorderliness.common.config.AmmoPriceConfig;
import com.lorrovia.myorderliness.common.register.ModBlocks;
import com.lorrovia.myorderliness.common.register.items.ammo.MarchVoucherItem;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoData;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoStore;
import com.lorrovia.myorderliness.lib.TesseraUI.TesseraClicks;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G2: the ammo depot block placed, used and driven through AmmoDepotScreen and its right-click shortcuts. */
class AmmoDepotTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerPlayer player;
    static LocalPlayer client;
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void boot() {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        player = TestHost.join(server, "Sergeant");
        client = TestHost.connect(player);
        mc.gameMode = new MultiPlayerGameMode();
    }

    /** The client's inventory follows the server's, as the inventory sync would. */
    static void sync() {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) client.getInventory().setItem(i, player.getInventory().getItem(i).copy());
    }

    static void use(BlockPos pos) {
        sync();
        client.setShiftKeyDown(player.isShiftKeyDown());
        mc.gameMode.useItemOn(client, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static int slotOf(Item item) {
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) return i;
        throw new AssertionError("no " + item);
    }

    static int count(Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }

    static String lastMessage() {
        return ((TranslatableContents) player.getReceivedMessages().getLast().getContents()).getKey();
    }

    static void pickFrom(AmmoDepotScreen screen, String slotType, Item item) {
        TesseraClicks.click(screen, TesseraClicks.element(screen, slotType), 0);
        TesseraClicks.pick(screen, slotOf(item));
    }

    static void type(AmmoDepotScreen screen, ResourceLocation id, String text) {
        TesseraClicks.click(screen, TesseraClicks.element(screen, "TesseraInput", "inputId", id.toString()), 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    @Test
    void depotScreenFillsTheBox() {
        Item handgun = ModItems.HANDGUN_AMMO.get(), rifle = ModItems.RIFLE_AMMO.get();
        ResourceLocation handgunId = MilitaryAmmoData.idOf(handgun), rifleId = MilitaryAmmoData.idOf(rifle);
        BlockPos pos = new BlockPos(2, 0, 0);
        player.getInventory().clearContent();
        player.getInventory().setItem(0, new ItemStack(ModBlocks.AMMO_DEPOT_ITEM.get()));
        use(pos);
        AmmoDepotBlockEntity depot = assertInstanceOf(AmmoDepotBlockEntity.class, player.level().getBlockEntity(pos));
        assertTrue(player.getMainHandItem().isEmpty());

        player.getInventory().setItem(1, new ItemStack(Items.EMERALD, 2));
        player.getInventory().setItem(2, MarchVoucherItem.create(50));
        player.getInventory().setItem(3, new ItemStack(handgun, 30));
        player.getInventory().setItem(4, new ItemStack(com.lorrovia.myorderliness.common.register.ModItems.MILITARY_AMMO_BOX.get()));
        use(pos);
        AmmoDepotScreen screen = assertInstanceOf(AmmoDepotScreen.class, mc.screen);
        assertEquals(pos, screen.depotPos());

        // Emeralds count 64 quota each, vouchers their value; a right-click on an ammo slot stocks that ammo.
        pickFrom(screen, "EmeraldSlot", Items.EMERALD);
        pickFrom(screen, "EmeraldSlot", ModItemsHolder.voucher());
        assertEquals(2 * 64 + 50, depot.quota());
        assertEquals(BigInteger.ZERO, MarchVoucherItem.balance(player));
        TesseraClicks.click(screen, TesseraClicks.element(screen, "AmmoSlot", "ammoId", handgunId), 1);
        assertEquals(30, depot.stockOf(handgunId));
        assertEquals(0, count(handgun));
        pickFrom(screen, "BoxSlot", ModItemsHolder.box());
        assertTrue(depot.hasBox());
        assertEquals(178, (int) TesseraClicks.field(screen, "quota"));

        // Fill takes the 30 in stock first and pays the other 70 at the handgun price.
        type(screen, handgunId, "100");
        assertEquals(Map.of(handgunId, 100), depot.selectionOf(player.getUUID()));
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_depot.fill"), 0);
        int price = AmmoPriceConfig.priceOf(handgun);
        assertEquals(178 - 70 * price, depot.quota());
        assertTrue(depot.stockIsEmpty());
        assertEquals(100, MilitaryAmmoStore.countOf(depot.boxStack(), handgunId));

        // Too little quota fills nothing at all, and says so.
        type(screen, rifleId, "9999");
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_depot.fill"), 0);
        assertEquals("message.myorderliness.ammo_depot.not_enough_quota", lastMessage());
        assertEquals(178 - 70 * price, depot.quota());
        assertEquals(Map.of(handgunId, 100), MilitaryAmmoStore.read(depot.boxStack()));

        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.ammo_depot.clear"), 0);
        assertTrue(depot.selectionOf(player.getUUID()).isEmpty());
        TesseraClicks.click(screen, TesseraClicks.element(screen, "BoxSlot"), 0);
        assertTrue(!depot.hasBox() && count(ModItemsHolder.box()) == 1);
        assertEquals(100, MilitaryAmmoStore.countOf(player.getInventory().getItem(slotOf(ModItemsHolder.box())), handgunId));
        mc.setScreen(null);

        // Right-click shortcuts: a voucher in hand pays all of them in (one when sneaking), sneaking with ammo stocks the held stack.
        int quota = depot.quota();
        player.getInventory().setItem(0, MarchVoucherItem.create(20));
        player.setShiftKeyDown(true);
        use(pos);
        assertEquals(quota + 1, depot.quota());
        player.setShiftKeyDown(false);
        use(pos);
        assertEquals(quota + 20, depot.quota());
        assertTrue(mc.screen == null);
        player.getInventory().setItem(0, new ItemStack(rifle, 12));
        player.setShiftKeyDown(true);
        use(pos);
        player.setShiftKeyDown(false);
        assertEquals(12, depot.stockOf(rifleId));

        // Broken, the depot drops itself with its quota and stock, and placing that item back restores them.
        player.gameMode.destroyBlock(pos);
        ItemEntity drop = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).getFirst();
        assertTrue(drop.getItem().is(ModBlocks.AMMO_DEPOT_ITEM.get()));
        player.getInventory().setItem(0, drop.getItem().copy());
        use(pos.above(2));
        AmmoDepotBlockEntity placed = assertInstanceOf(AmmoDepotBlockEntity.class, player.level().getBlockEntity(pos.above(2)));
        assertEquals(quota + 20, placed.quota());
        assertEquals(12, placed.stockOf(rifleId));
    }

    @Test
    void refusalsAndPrices() {
        BlockPos pos = new BlockPos(-3, 0, 0), far = new BlockPos(40, 0, 0);
        player.getInventory().clearContent();
        player.level().setBlock(pos, ModBlocks.AMMO_DEPOT.get().defaultBlockState(), 3);
        player.level().setBlock(far, ModBlocks.AMMO_DEPOT.get().defaultBlockState(), 3);
        AmmoDepotBlockEntity depot = (AmmoDepotBlockEntity) player.level().getBlockEntity(pos);

        AmmoDepotOps.depositEmeralds(player, far, -1);
        assertEquals("message.myorderliness.ammo_depot.too_far", lastMessage());
        AmmoDepotOps.fill(player, pos);
        assertEquals("message.myorderliness.ammo_depot.depot_no_box", lastMessage());
        depot.setBox(new ItemStack(ModItemsHolder.box()));
        AmmoDepotOps.fill(player, pos);
        assertEquals("message.myorderliness.ammo_depot.nothing_selected", lastMessage());
        AmmoDepotOps.depositEmeralds(player, pos, -1);
        assertEquals("message.myorderliness.ammo_depot.no_emerald", lastMessage());

        // Quantities are capped at 9999; near the int limit only the emeralds that fit are taken.
        AmmoDepotOps.setQty(player, pos, MilitaryAmmoData.idOf(ModItems.SNIPER_AMMO.get()), 50000);
        assertEquals(9999, depot.selectionOf(player.getUUID()).values().iterator().next());
        depot.setQuota(Integer.MAX_VALUE - 100);
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 5));
        AmmoDepotOps.depositEmeralds(player, pos, -1);
        assertEquals(4, count(Items.EMERALD));
        assertEquals(Integer.MAX_VALUE - 36, depot.quota());

        // Prices: the config's value, the built-in default, 1 for an id nobody prices.
        assertEquals(6, AmmoPriceConfig.priceOf(ModItems.SNIPER_AMMO.get()));
        assertEquals(1, AmmoPriceConfig.priceOf(ResourceLocation.fromNamespaceAndPath("superbwarfare", "unknown_round")));
        assertEquals(-1, AmmoPriceConfig.defaultPriceOf("unknown_round"));
    }

    /** The mod's own items named here. */
    static final class ModItemsHolder {
        static Item voucher() {
            return com.lorrovia.myorderliness.common.register.ModItems.MARCH_VOUCHER.get();
        }

        static Item box() {
            return com.lorrovia.myorderliness.common.register.ModItems.MILITARY_AMMO_BOX.get();
        }
    }
}
