/*
 * Boots a dedicated-server host with one player and checks three gear behaviours against the
 * classes they change. The first is bulk ammo crafting through a CraftingMenu, both by taking the
 * result and by placing the recipe from the book. The second is Superb Warfare's InventoryTool
 * counting and consuming ammo stored in a military ammo box. The third is a taser bullet saving
 * without a pickup item. The server, level and player are static and shared by all three tests.
 */
package com.lorrovia.myorderliness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.projectile.TaserBulletEntity;
import com.atsuishio.superbwarfare.tools.InventoryTool;
import com.lorrovia.myorderliness.common.recipe.BulkAmmoRecipe;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.common.register.items.ammo.MilitaryAmmoStore;
import com.lorrovia.myorderliness.mixin.CraftingGridAccess;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gear mixins change their targets in the stand-in host: bulk ammo, the ammo box and taser saving (the golem builder: QuartermasterTest). */
class GearMixinsTest {
    static MinecraftServer server;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        server = TestHost.boot(dir, Dist.DEDICATED_SERVER);
        level = server.overworld();
        player = TestHost.join(server, "Gunsmith");
    }

    /**
     * The name is fully qualified because the mod's own ModItems is imported under the same simple
     * name.
     */
    private static ItemStack ammo(int count) {
        return new ItemStack(com.atsuishio.superbwarfare.init.ModItems.HANDGUN_AMMO.get(), count);
    }

    /** A bulk recipe (handgun ammo over an iron ingot) takes 32 ammo per craft at the table and the recipe book (the crafter: BulkAmmoRecipeTest). */
    @Test
    void bulkAmmoCraftsTake32() {
        // The pattern is one column wide and two rows tall: handgun ammo above an iron ingot. The
        // result is a diamond and the group is empty.
        NonNullList<Ingredient> pattern = NonNullList.create();
        pattern.add(Ingredient.of(ammo(1).getItem()));
        pattern.add(Ingredient.of(Items.IRON_INGOT));
        ShapedRecipe shaped = new ShapedRecipe("", CraftingBookCategory.MISC, new ShapedRecipePattern(1, 2, pattern), new ItemStack(Items.DIAMOND));
        RecipeHolder<CraftingRecipe> holder = new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("myorderliness", "test_bulk"),
                new BulkAmmoRecipe(shaped));
        // Replacing the whole recipe set with this one holder leaves the menu nothing else to
        // match.
        server.getRecipeManager().replaceRecipes(List.of(holder));

        CraftingMenu menu = new CraftingMenu(1, player.getInventory());
        // The accessor exposes the menu's crafting container. In the 3×3 grid, index 1 is
        // top-middle and index 4 is the centre, so they stack as the 1×2 pattern needs.
        var grid = ((CraftingGridAccess) menu).myorderliness$grid();
        grid.setItem(1, ammo(40));
        grid.setItem(4, new ItemStack(Items.IRON_INGOT));
        // Taking the result consumes the ingredients: 40 − 32 leaves 8 ammo, and the single ingot
        // is used up.
        menu.getSlot(0).onTake(player, new ItemStack(Items.DIAMOND));
        assertEquals(8, grid.getItem(1).getCount());
        assertTrue(grid.getItem(4).isEmpty());

        // The recipe book tops the ammo slot up to 32 from the inventory.
        grid.setItem(1, ammo(10));
        grid.setItem(4, new ItemStack(Items.IRON_INGOT));
        // With 10 ammo in the slot, the inventory's 50 can supply the 22 more needed to reach 32.
        player.getInventory().add(ammo(50));
        player.getRecipeBook().add(holder);
        // The recipe is added to the player's book first, then placed into the open menu.
        menu.finishPlacingRecipe(holder);
        assertEquals(32, grid.getItem(1).getCount());
    }

    /** Ammo held in a military ammo box counts for Superb Warfare's InventoryTool and pays for it. */
    @Test
    void ammoBoxPaysInventoryTool() {
        ItemStack box = new ItemStack(ModItems.MILITARY_AMMO_BOX.get());
        ResourceLocation handgun = BuiltInRegistries.ITEM.getKey(ammo(1).getItem());
        // The box holds 40 handgun ammo, keyed by the ammo item's registry id rather than as a
        // stack.
        MilitaryAmmoStore.add(box, handgun, 40);
        // There are two slots: the box in slot 0 and 20 loose rounds in slot 1.
        ItemStackHandler inventory = new ItemStackHandler(2);
        inventory.setStackInSlot(0, box);
        inventory.setStackInSlot(1, ammo(20));
        Predicate<ItemStack> isHandgun = stack -> stack.is(ammo(1).getItem());

        // The count includes the box: 40 stored plus 20 loose gives 60.
        assertEquals(60, InventoryTool.countItem(inventory, isHandgun));
        assertEquals(30, InventoryTool.consumeItem(inventory, isHandgun, 30));
        // All 30 come out of the box (40 − 30 = 10), and the loose stack stays at 20.
        assertEquals(10, MilitaryAmmoStore.countOf(box, handgun));
        assertEquals(20, inventory.getStackInSlot(1).getCount());
    }

    /** A taser bullet with an empty pickup stack saves, without an "item" key. */
    @Test
    void taserBulletSavesWithoutPickup() {
        // The entity type is built on the spot, and the bullet is created without ever being given
        // a pickup stack.
        TaserBulletEntity bullet = new TaserBulletEntity(EntityType.Builder.of(TaserBulletEntity::new, MobCategory.MISC).build("taser_bullet"), level);
        CompoundTag tag = bullet.saveWithoutId(new CompoundTag());
        // Saving must still succeed and write "damage", while leaving the "item" key out entirely.
        assertFalse(tag.contains("item"));
        assertTrue(tag.contains("damage"));
    }
}
