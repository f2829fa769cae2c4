package com.lorrovia.myorderliness.common.register.blocks.gunlibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.init.ModItems;
import com.lorrovia.myorderliness.TestHost;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G3: the gun library stores guns, hands them to formation soldiers one by one and collects them back. */
class GunLibraryTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer player;
    static LocalPlayer client;
    static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void boot() {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) level.setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        player = TestHost.join(server, "Armorer");
        client = TestHost.connect(player);
        mc.gameMode = new MultiPlayerGameMode();
    }

    static void use(BlockPos pos) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) client.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        client.setShiftKeyDown(player.isShiftKeyDown());
        mc.gameMode.useItemOn(client, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static ResourceLocation id(Item item) {
        return GunLibraryData.idOf(item);
    }

    static void key(int key, boolean down) {
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, down ? 1 : 0, 0);
    }

    static int slotOf(Item item) {
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) return i;
        throw new AssertionError("no " + item);
    }

    /**
     * A soldier sent on an errand is carried to its stand cell, in place of its own walk there (FormationGoal's
     * navigation, the soldiers' movement); gravity is off for them in place of the floor's collision.
     */
    static void walk(List<AbstractSoldier> soldiers) {
        for (AbstractSoldier s : soldiers) if (s.isOnErrand()) s.moveTo(Vec3.atBottomCenterOf(s.getErrandPos()));
    }

    @Test
    void libraryStoresGivesAndCollects() {
        Item glock = ModItems.GLOCK_17.get(), m4 = ModItems.M4.get();
        BlockPos pos = new BlockPos(3, 0, 0);
        player.getInventory().setItem(0, new ItemStack(ModBlocks.GUN_LIBRARY_ITEM.get()));
        use(pos);
        GunLibraryBlockEntity library = assertInstanceOf(GunLibraryBlockEntity.class, level.getBlockEntity(pos));

        // Sneak-use with a gun stores it and opens nothing.
        player.getInventory().setItem(0, new ItemStack(glock));
        player.setShiftKeyDown(true);
        use(pos);
        player.setShiftKeyDown(false);
        assertNull(mc.screen);
        assertEquals(1, library.count(id(glock)));
        assertTrue(player.getMainHandItem().isEmpty());

        for (int i = 1; i <= 3; i++) player.getInventory().setItem(i, new ItemStack(m4));
        use(pos);
        GunLibraryScreen screen = assertInstanceOf(GunLibraryScreen.class, mc.screen);
        // The picker stores one of the picked gun, or with Shift all of it.
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.gun_library.store"), 0);
        TesseraClicks.pick(screen, 1);
        assertEquals(1, library.count(id(m4)));
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.gun_library.store"), 0);
        key(340, true);
        TesseraClicks.pick(screen, 2);
        key(340, false);
        assertEquals(3, library.count(id(m4)));
        TesseraClicks.click(screen, TesseraClicks.element(screen, "GunSlot", "gunId", id(m4)), 0);
        assertEquals(2, library.count(id(m4)));
        assertTrue(player.getInventory().getItem(slotOf(m4)).is(m4));
        assertEquals(Map.of(id(glock), 1, id(m4), 2), Map.copyOf((Map<?, ?>) TesseraClicks.field(screen, "counts")));

        // Right-click picks the first gun, Ctrl+right-click adds the next: the order is saved for the player.
        TesseraClicks.click(screen, TesseraClicks.element(screen, "GunSlot", "gunId", id(m4)), 1);
        key(341, true);
        TesseraClicks.click(screen, TesseraClicks.element(screen, "GunSlot", "gunId", id(glock)), 1);
        key(341, false);
        assertEquals(List.of(id(m4), id(glock)), library.selectionOf(player.getUUID()));

        // Give: formation soldiers walk over one at a time, by formation index, and get guns in that order.
        List<AbstractSoldier> soldiers = new ArrayList<>();
        for (int index : new int[] {2, 0, 1}) {
            AbstractSoldier s = ModEntities.ARMY.get().create(level);
            s.moveTo(-8 + index, 0, 6, 0, 0);
            s.setNoGravity(true);
            level.addFreshEntity(s);
            s.joinFormation(new BlockPos(-8, 0, 6), index, Direction.NORTH);
            soldiers.add(s);
        }
        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.gun_library.give"), 0);
        List<AbstractSoldier> served = new ArrayList<>();
        for (int t = 0; t < 200 && served.size() < 3; t++) {
            walk(soldiers);
            server.tick();
            for (AbstractSoldier s : soldiers) if (!served.contains(s) && !s.getMainHandItem().isEmpty()) served.add(s);
            assertTrue(soldiers.stream().filter(AbstractSoldier::isOnErrand).count() <= 1);
        }
        assertEquals(List.of(soldiers.get(1), soldiers.get(2), soldiers.get(0)), served);
        assertTrue(soldiers.get(1).getMainHandItem().is(m4) && soldiers.get(2).getMainHandItem().is(m4) && soldiers.get(0).getMainHandItem().is(glock));
        assertTrue(library.isEmpty());

        TesseraClicks.click(screen, TesseraClicks.button(screen, "gui.myorderliness.gun_library.store_soldier"), 0);
        for (int t = 0; t < 200 && library.totalCount() < 3; t++) {
            walk(soldiers);
            server.tick();
        }
        assertEquals(Map.of(id(glock), 1, id(m4), 2), library.snapshot());
        assertTrue(soldiers.stream().allMatch(s -> s.getMainHandItem().isEmpty()));
        mc.setScreen(null);

        // Broken, the library drops itself with its stock; placed again, the stock is back.
        player.gameMode.destroyBlock(pos);
        ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).getFirst();
        player.getInventory().setItem(0, drop.getItem().copy());
        use(pos.above(3));
        assertEquals(3, ((GunLibraryBlockEntity) level.getBlockEntity(pos.above(3))).totalCount());
    }

    static String lastMessage() {
        return ((TranslatableContents) player.getReceivedMessages().getLast().getContents()).getKey();
    }

    @Test
    void orderQueueAndRefusals() {
        Item glock = ModItems.GLOCK_17.get(), m4 = ModItems.M4.get();
        BlockPos pos = new BlockPos(-4, 0, -4);
        level.getEntitiesOfClass(AbstractSoldier.class, new AABB(pos).inflate(64)).forEach(AbstractSoldier::leaveFormation);
        level.setBlock(pos, ModBlocks.GUN_LIBRARY.get().defaultBlockState(), 3);
        GunLibraryBlockEntity library = (GunLibraryBlockEntity) level.getBlockEntity(pos);
        library.add(id(glock), 1);

        // The saved order keeps storable guns once each, in the order given.
        GunLibraryOps.saveSelection(player, pos, List.of(id(glock), MilitaryAmmoData.idOf(ModItems.HANDGUN_AMMO.get()), id(glock), id(m4)));
        assertEquals(List.of(id(glock), id(m4)), library.selectionOf(player.getUUID()));

        GunDistribution.request(player, pos, List.of(id(m4)));
        assertEquals("message.myorderliness.gun_library.give_nothing", lastMessage());
        GunDistribution.request(player, pos, List.of(id(glock)));
        assertEquals("message.myorderliness.gun_library.give_no_soldier", lastMessage());
        level.setBlock(pos.offset(40, 0, 0), ModBlocks.GUN_LIBRARY.get().defaultBlockState(), 3);
        GunDistribution.requestStore(player, pos.offset(40, 0, 0));
        assertEquals("message.myorderliness.gun_library.too_far", lastMessage());

        // Two soldiers, one gun: the first gets it and the task ends out of stock.
        List<AbstractSoldier> soldiers = new ArrayList<>();
        for (int index = 0; index < 2; index++) {
            AbstractSoldier s = ModEntities.ARMY.get().create(level);
            s.moveTo(-10 + index, 0, -10, 0, 0);
            s.setNoGravity(true);
            level.addFreshEntity(s);
            s.joinFormation(new BlockPos(-10, 0, -10), index, Direction.NORTH);
            soldiers.add(s);
        }
        GunDistribution.request(player, pos, List.of(id(glock)));
        for (int t = 0; t < 20; t++) {
            walk(soldiers);
            server.tick();
        }
        assertEquals("message.myorderliness.gun_library.give_out", lastMessage());
        assertTrue(soldiers.get(0).getMainHandItem().is(glock) && soldiers.get(1).getMainHandItem().isEmpty());
        assertTrue(soldiers.stream().noneMatch(AbstractSoldier::isOnErrand));

        // Withdrawing more than the stock, or into a full inventory, takes nothing.
        library.add(id(m4), 2);
        GunLibraryOps.withdraw(player, pos, id(m4), 3);
        assertEquals("message.myorderliness.gun_library.empty", lastMessage());
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(glock));
        GunLibraryOps.withdraw(player, pos, id(m4), 1);
        assertEquals("message.myorderliness.gun_library.inventory_full", lastMessage());
        assertEquals(2, library.count(id(m4)));
        player.getInventory().clearContent();
    }
}
