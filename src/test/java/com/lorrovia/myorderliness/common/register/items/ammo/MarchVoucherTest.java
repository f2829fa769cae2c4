package com.lorrovia.myorderliness.common.register.items.ammo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.TestHost;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.math.BigInteger;
import java.nio.file.Path;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G5: march vouchers hold a BigInteger, show it in their name and merge by click and in the inventory every 10 ticks. */
class MarchVoucherTest {
    @TempDir
    static Path dir;
    static MinecraftServer server;
    static ServerPlayer player;

    static final BigInteger HUGE = new BigInteger("123456789012345678901234567890");

    @BeforeAll
    static void boot() {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        player = TestHost.join(server, "Paymaster");
    }

    @Test
    void vouchersShowAndMerge() {
        Inventory inv = player.getInventory();
        inv.clearContent();
        ItemStack big = MarchVoucherItem.create(HUGE);
        assertEquals(HUGE, MarchVoucherItem.amount(big));
        assertTrue(big.getHoverName().getString().contains(HUGE.toString()));

        // Click merge: the carried voucher is added to the one in the slot (menu slot 0 is inventory slot 9).
        inv.setItem(9, MarchVoucherItem.create(5));
        player.inventoryMenu.setCarried(big);
        player.inventoryMenu.clicked(0, 0, ClickType.PICKUP, player);
        assertTrue(player.inventoryMenu.getCarried().isEmpty());
        assertEquals(HUGE.add(BigInteger.valueOf(5)), MarchVoucherItem.amount(inv.getItem(9)));

        // Inventory merge runs on the player's tick, every 10 ticks.
        while (player.tickCount % 10 != 0) server.tick();
        inv.setItem(20, MarchVoucherItem.create(7));
        server.tick();
        assertFalse(inv.getItem(20).isEmpty());
        for (int i = 0; i < 9; i++) server.tick();
        assertTrue(inv.getItem(20).isEmpty());
        assertEquals(HUGE.add(BigInteger.valueOf(12)), MarchVoucherItem.amount(inv.getItem(9)));
        assertEquals(HUGE.add(BigInteger.valueOf(12)), MarchVoucherItem.balance(player));
    }

    @Test
    void amountAndSpendRules() {
        Inventory inv = player.getInventory();
        inv.clearContent();
        // Without a value a voucher counts 1 per item; a bad value counts 0.
        assertEquals(BigInteger.valueOf(3), MarchVoucherItem.amount(new ItemStack(ModItems.MARCH_VOUCHER.get(), 3)));
        ItemStack bad = new ItemStack(ModItems.MARCH_VOUCHER.get());
        CustomData.update(DataComponents.CUSTOM_DATA, bad, tag -> tag.putString("MarchVouchers", "lots"));
        assertEquals(BigInteger.ZERO, MarchVoucherItem.amount(bad));
        assertTrue(MarchVoucherItem.create(0).isEmpty());

        // Spending goes in slot order and empties used-up vouchers; too large a cost takes nothing.
        inv.setItem(2, MarchVoucherItem.create(30));
        inv.setItem(4, MarchVoucherItem.create(50));
        assertFalse(MarchVoucherItem.spend(player, 81));
        assertEquals(BigInteger.valueOf(80), MarchVoucherItem.balance(player));
        assertTrue(MarchVoucherItem.spend(player, 40));
        assertTrue(inv.getItem(2).isEmpty());
        assertEquals(BigInteger.valueOf(40), MarchVoucherItem.amount(inv.getItem(4)));
    }
}
