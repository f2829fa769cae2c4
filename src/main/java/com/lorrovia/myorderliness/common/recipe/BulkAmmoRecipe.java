/*
 * A shaped crafting recipe that also needs exactly one grid slot holding at least AMMO_COUNT
 * handgun ammo. It is built by wrapping a parsed ShapedRecipe, and its Serializer reuses the
 * shaped JSON and network codecs through the constructor. find screens the grid for ammo before
 * asking the recipe manager and returns a match only when it is this subclass. fillPlacedRecipe
 * tops up the ammo slot from the player's main inventory to a whole multiple of AMMO_COUNT.
 */
package com.lorrovia.myorderliness.common.recipe;

import com.lorrovia.myorderliness.common.register.ModRecipes;
import com.atsuishio.superbwarfare.init.ModItems;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

public final class BulkAmmoRecipe extends ShapedRecipe {

    public static final int AMMO_COUNT = 32;

    public BulkAmmoRecipe(final ShapedRecipe base) {
        // Copies every field from the parsed shaped recipe; the result is read with an empty
        // registry access.
        super(base.getGroup(), base.category(), base.pattern, base.getResultItem(RegistryAccess.EMPTY), base.showNotification());
    }

    /** 弹药格子识别：允许手枪弹 */
    public static boolean isAmmo(final ItemStack stack) {
        return stack.is(ModItems.HANDGUN_AMMO.get());
    }

    public static boolean containsAmmo(final CraftingInput input) {
        for (int i = 0; i < input.size(); i++) {
            if (isAmmo(input.getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /** 由配方管理器返回本类实例（若已加载）；网格中没有弹药时返回 null */
    public static BulkAmmoRecipe find(final Level level, final CraftingInput input) {
        // Skips the recipe manager lookup entirely when no slot holds handgun ammo.
        if (!containsAmmo(input)) return null;
        Optional<RecipeHolder<CraftingRecipe>> found = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
        // The manager may return an ordinary crafting recipe for this grid, so only this subclass
        // counts as found.
        if (found.isPresent() && found.get().value() instanceof BulkAmmoRecipe recipe) {
            return recipe;
        }
        return null;
    }

    @Override
    public boolean matches(final CraftingInput container, final Level level) {
        // 形状由父类校验
        if (!super.matches(container, level)) {
            return false;
        }
        // 弹药格数量至少 AMMO_COUNT，且只允许一个弹药格
        int ammoSlots = 0;
        for (int i = 0; i < container.size(); i++) {
            if (isAmmo(container.getItem(i))) {
                if (container.getItem(i).getCount() < AMMO_COUNT) {
                    return false;
                }
                ammoSlots++;
            }
        }
        // Two slots of 40 ammo each pass the count test but leave ammoSlots at 2, so the match
        // fails.
        return ammoSlots == 1;
    }

    /**
     * 配方书显示用：将弹药槽位显示为 AMMO_COUNT 个弹药。
     */
    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> display = NonNullList.create();
        for (Ingredient ingredient : super.getIngredients()) {
            // A slot counts as ammo when its ingredient accepts a single handgun ammo stack; the
            // display copy then shows a stack of AMMO_COUNT.
            boolean isAmmoSlot = ingredient.test(new ItemStack(ModItems.HANDGUN_AMMO.get()));
            display.add(isAmmoSlot ? Ingredient.of(new ItemStack(ModItems.HANDGUN_AMMO.get(), AMMO_COUNT)) : ingredient);
        }
        return display;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Ties this recipe to the serializer registered under ModRecipes.
        return ModRecipes.BULK_AMMO_CRAFTING.get();
    }

    /**
     * 从玩家背包补充弹药格，使其达到 crafts * AMMO_COUNT；背包不足则补到能补的最大组数为止。
     * crafts 取其余材料的最小数量、可用弹药总量与堆叠上限所允许的组数三者中的最小值。
     */
    public void fillPlacedRecipe(final Player player, final CraftingContainer grid) {
        // Only the layout is checked here, not the ammo minimum, so a partly filled ammo slot can
        // still be topped up.
        if (!pattern.matches(grid.asCraftInput())) return;

        int ammoSlot = -1;
        int crafts = Integer.MAX_VALUE;
        // If several slots hold ammo, the last one found becomes ammoSlot; every other non-empty
        // slot lowers crafts to its count.
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack stack = grid.getItem(i);
            if (isAmmo(stack)) {
                ammoSlot = i;
            } else if (!stack.isEmpty()) {
                crafts = Math.min(crafts, stack.getCount());
            }
        }
        if (ammoSlot < 0) return;

        ItemStack ammo = grid.getItem(ammoSlot);
        Inventory inventory = player.getInventory();
        // Available ammo is the grid stack plus every matching stack in the main inventory list.
        int available = ammo.getCount();
        for (ItemStack stack : inventory.items) {
            if (ItemStack.isSameItemSameComponents(ammo, stack)) {
                available += stack.getCount();
            }
        }
        // Example: other materials at 5, grid ammo 10, inventory 100, stack limit 64 gives
        // available 110, so min(5, 110/32=3, 64/32=2) = 2 crafts and needed = 64 - 10 = 54.
        crafts = Math.min(crafts, Math.min(available / AMMO_COUNT, ammo.getMaxStackSize() / AMMO_COUNT));

        int needed = crafts * AMMO_COUNT - ammo.getCount();
        // Zero or negative when the slot already holds enough, including when crafts drops to 0.
        if (needed <= 0) return;

        // Takes from inventory stacks in list order until the shortfall is covered; if it runs
        // short, the slot keeps whatever was moved.
        for (ItemStack stack : inventory.items) {
            if (!ItemStack.isSameItemSameComponents(ammo, stack)) continue;
            int moved = Math.min(needed, stack.getCount());
            stack.shrink(moved);
            ammo.grow(moved);
            needed -= moved;
            if (needed == 0) break;
        }
        inventory.setChanged();
        // Writes the grown stack back so the grid registers the change.
        grid.setItem(ammoSlot, ammo);
    }

    /**
     * 直接委托 ShapedRecipe 的 json / stream 编解码。
     */
    public static final class Serializer implements RecipeSerializer<BulkAmmoRecipe> {
        /**
         * Encoding passes the recipe through unchanged, so it is stored as plain shaped-recipe
         * data.
         */
        private static final MapCodec<BulkAmmoRecipe> CODEC =
                ShapedRecipe.Serializer.CODEC.xmap(BulkAmmoRecipe::new, recipe -> recipe);
        /**
         * Network sync uses the shaped stream codec the same way, rebuilding this subclass on
         * decode.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, BulkAmmoRecipe> STREAM_CODEC =
                ShapedRecipe.Serializer.STREAM_CODEC.map(BulkAmmoRecipe::new, recipe -> recipe);

        @Override
        public MapCodec<BulkAmmoRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, BulkAmmoRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
