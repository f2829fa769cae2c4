package com.lorrovia.myorderliness.common.register.items.ammo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrovia.myorderliness.Play;
import com.lorrovia.myorderliness.common.register.ModItems;

import java.math.BigInteger;
import java.nio.file.Path;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** March vouchers hold a BigInteger, show it in their name and merge by click and in the inventory every 10 ticks. */
class MarchVoucherTest {
    @TempDir
    static Path dir;
    static Play p;
    static final BigInteger HUGE = new BigInteger("123456789012345678901234567890");

    @BeforeAll
    static void boot() {
        p = new Play(dir, "Paymaster");
    }

    @Test
    void vouchersShowAndMerge() {
        Inventory inv = p.player.getInventory();
        inv.clearContent();
        ItemStack big = MarchVoucherItem.create(HUGE);
        assertTrue(big.getHoverName().getString().contains(HUGE.toString()));

        // The carried voucher clicked onto another (menu slot 0 is inventory slot 9) merges into it.
        inv.setItem(9, MarchVoucherItem.create(5));
        p.player.inventoryMenu.setCarried(big);
        p.player.inventoryMenu.clicked(0, 0, ClickType.PICKUP, p.player);
        assertTrue(p.player.inventoryMenu.getCarried().isEmpty());
        assertEquals(HUGE.add(BigInteger.valueOf(5)), MarchVoucherItem.amount(inv.getItem(9)));

        // In the inventory they merge on the player's tick, every 10 ticks.
        while (p.player.tickCount % 10 != 0) p.tick(1);
        inv.setItem(20, MarchVoucherItem.create(7));
        p.tick(1);
        assertFalse(inv.getItem(20).isEmpty());
        p.tick(9);
        assertTrue(inv.getItem(20).isEmpty());
        assertEquals(HUGE.add(BigInteger.valueOf(12)), MarchVoucherItem.balance(p.player));
    }

    @Test
    void amountAndSpendRules() {
        Inventory inv = p.player.getInventory();
        inv.clearContent();
        // Without a value a voucher counts 1 per item; a bad value counts 0.
        assertEquals(BigInteger.valueOf(3), MarchVoucherItem.amount(new ItemStack(ModItems.MARCH_VOUCHER.get(), 3)));
        ItemStack bad = new ItemStack(ModItems.MARCH_VOUCHER.get());
        CustomData.update(DataComponents.CUSTOM_DATA, bad, tag -> tag.putString("MarchVouchers", "lots"));
        assertEquals(BigInteger.ZERO, MarchVoucherItem.amount(bad));

        // Spending goes in slot order and empties used-up vouchers; too large a cost takes nothing.
        inv.setItem(2, MarchVoucherItem.create(30));
        inv.setItem(4, MarchVoucherItem.create(50));
        assertFalse(MarchVoucherItem.spend(p.player, 81));
        assertEquals(BigInteger.valueOf(80), MarchVoucherItem.balance(p.player));
        assertTrue(MarchVoucherItem.spend(p.player, 40));
        assertTrue(inv.getItem(2).isEmpty());
        assertEquals(BigInteger.valueOf(40), MarchVoucherItem.amount(inv.getItem(4)));
    }
}
