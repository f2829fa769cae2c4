/*
 * Boots one Play world for the class and checks the bulk ammo recipe three ways. It looks the
 * recipe up in the recipe manager and through BulkAmmoRecipe.find on 3x3 grids built by grid. It
 * fills a crafting grid from the player's inventory with fillPlacedRecipe. It also lets a powered
 * crafter block run the recipe. The single test needs boot to have set p and level first, and its
 * later steps reuse the recipe instance matched at the start.
 */
package com.lorrovia.myorderliness.common.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.init.ModItems;
import com.lorrovia.myorderliness.Play;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped bulk ammo recipe, loaded through its serializer into the recipe manager, needs one slot of at least 32 handgun ammo (table, book, crafter). */
class BulkAmmoRecipeTest {
    @TempDir
    static Path dir;
    static Play p;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        p = new Play(dir, "Armourer");
        level = p.level;
    }

    /** A 3x3 table grid with these stacks from slot 0 on. */
    static CraftingInput grid(int slot, ItemStack... stacks) {
        // Starting from nine EMPTY stacks leaves unset slots empty rather than null; the copy into
        // an ArrayList matters because nCopies returns an immutable list and set would throw on
        // it.
        List<ItemStack> items = new ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        // Stacks go into consecutive slots starting at slot, so grid(3, a, b) fills slots 3 and 4;
        // more than 9 - slot stacks throws IndexOutOfBoundsException.
        for (int i = 0; i < stacks.length; i++) items.set(slot + i, stacks[i]);
        return CraftingInput.of(3, 3, items);
    }

    @Test
    void bulkRecipeNeedsThirtyTwoInOneSlot() {
        // 32 rounds in the centre slot, index 4, is the smallest single stack the recipe should
        // accept.
        CraftingInput enough = grid(4, new ItemStack(ModItems.HANDGUN_AMMO.get(), 32));
        BulkAmmoRecipe recipe = assertInstanceOf(BulkAmmoRecipe.class,
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, enough, level).orElseThrow().value());
        assertTrue(recipe.assemble(enough, RegistryAccess.EMPTY).is(ModItems.HANDGUN_AMMO_BOX.get()));
        // find must return the same recipe the manager matched, here for 64 rounds in corner slot
        // 0, so neither the slot position nor a count above 32 changes the match.
        assertEquals(recipe, BulkAmmoRecipe.find(level, grid(0, new ItemStack(ModItems.HANDGUN_AMMO.get(), 64))));

        // 31 rounds, one below the threshold, matches nothing through either lookup.
        assertTrue(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid(4, new ItemStack(ModItems.HANDGUN_AMMO.get(), 31)), level).isEmpty());
        assertNull(BulkAmmoRecipe.find(level, grid(4, new ItemStack(ModItems.HANDGUN_AMMO.get(), 31))));
        // The count is right but the item is rifle ammo, so the item check alone rejects it.
        assertNull(BulkAmmoRecipe.find(level, grid(4, new ItemStack(ModItems.RIFLE_AMMO.get(), 32))));
        // Two filled slots of 32 each, in slots 3 and 4, are rejected even though each slot holds
        // enough on its own.
        assertTrue(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING,
                grid(3, new ItemStack(ModItems.HANDGUN_AMMO.get(), 32), new ItemStack(ModItems.HANDGUN_AMMO.get(), 32)), level).isEmpty());

        // The recipe book shows the ammo slot as 32, and placing from the book tops the slot up from the inventory.
        assertEquals(32, recipe.getIngredients().getFirst().getItems()[0].getCount());
        ServerPlayer player = p.player;
        player.getInventory().setItem(5, new ItemStack(ModItems.HANDGUN_AMMO.get(), 50));
        player.getInventory().setItem(6, new ItemStack(ModItems.HANDGUN_AMMO.get(), 30));
        // A transient 3x3 grid owned by the player's inventory menu serves as the crafting table.
        TransientCraftingContainer table = new TransientCraftingContainer(player.inventoryMenu, 3, 3);
        table.setItem(4, new ItemStack(ModItems.HANDGUN_AMMO.get(), 1));
        // The grid starts with 1 round and the inventory holds 50 + 30 = 80; topping the slot up
        // to 64 moves 63 rounds and leaves 80 - 63 = 17, whichever inventory slot they come from.
        recipe.fillPlacedRecipe(player, table);
        assertEquals(64, table.getItem(4).getCount());
        assertEquals(17, player.getInventory().getItem(5).getCount() + player.getInventory().getItem(6).getCount());

        // A crafter holding 40 rounds, powered by a redstone block set beside it, ejects one box at its front and keeps 8.
        BlockPos pos = new BlockPos(0, 64, 10);
        level.setBlock(pos, Blocks.CRAFTER.defaultBlockState(), 3);
        CrafterBlockEntity crafter = (CrafterBlockEntity) level.getBlockEntity(pos);
        crafter.setItem(4, new ItemStack(ModItems.HANDGUN_AMMO.get(), 40));
        level.setBlock(pos.offset(1, 0, 0), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        // Five ticks give the crafter time to react to the power and craft; a check made too early
        // would find no item entity yet.
        p.tick(5);
        // The search box is the block north of the crafter, grown by half a block, which the test
        // treats as the crafter's front.
        List<ItemEntity> out = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos.north()).inflate(0.5));
        assertEquals(1, out.size());
        assertTrue(out.getFirst().getItem().is(ModItems.HANDGUN_AMMO_BOX.get()) && out.getFirst().getItem().getCount() == 1);
        // 40 - 32 = 8, so one craft consumed exactly the 32 rounds the recipe needs and not the
        // whole stack.
        assertEquals(8, crafter.getItem(4).getCount());
    }
}
