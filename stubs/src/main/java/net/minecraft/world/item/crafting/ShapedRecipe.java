// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    public final ShapedRecipePattern pattern;
    final ItemStack result;
    final String group;
    final CraftingBookCategory category;
    final boolean showNotification;

    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result, boolean showNotification) {
        this.group = group;
        this.category = category;
        this.pattern = pattern;
        this.result = result;
        this.showNotification = showNotification;
    }

    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result) {
        this(group, category, pattern, result, true);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return pattern.ingredients();
    }

    @Override
    public boolean showNotification() {
        return showNotification;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return pattern.matches(input);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    public int getWidth() {
        return pattern.width();
    }

    public int getHeight() {
        return pattern.height();
    }

    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        /** The shaped recipe JSON: pattern rows, a key of ingredients ({"item": id} or a list of them), result {id, count}. */
        public static final MapCodec<ShapedRecipe> CODEC = new MapCodec<>() {
            @Override
            public ShapedRecipe decode(com.google.gson.JsonObject json) {
                java.util.List<String> rows = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement row : json.getAsJsonArray("pattern")) rows.add(row.getAsString());
                int width = rows.stream().mapToInt(String::length).max().orElse(0);
                com.google.gson.JsonObject key = json.getAsJsonObject("key");
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * rows.size(), Ingredient.EMPTY);
                for (int y = 0; y < rows.size(); y++) {
                    for (int x = 0; x < rows.get(y).length(); x++) {
                        String symbol = String.valueOf(rows.get(y).charAt(x));
                        if (!" ".equals(symbol)) ingredients.set(x + y * width, ingredient(key.get(symbol)));
                    }
                }
                com.google.gson.JsonObject result = json.getAsJsonObject("result");
                // Reads only id and count, so any components the game's result format carries are
                // dropped here.
                ItemStack stack = new ItemStack(item(result.get("id")), result.has("count") ? result.get("count").getAsInt() : 1);
                CraftingBookCategory category = json.has("category") ? CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(java.util.Locale.ROOT)) : CraftingBookCategory.MISC;
                return new ShapedRecipe(json.has("group") ? json.get("group").getAsString() : "", category, new ShapedRecipePattern(width, rows.size(), ingredients),
                        stack, !json.has("show_notification") || json.get("show_notification").getAsBoolean());
            }

            // Accepts only {"item": id} entries or lists of them, while the game's ingredients may
            // also name an item tag.
            private static Ingredient ingredient(com.google.gson.JsonElement json) {
                if (json.isJsonObject()) return Ingredient.of(item(json.getAsJsonObject().get("item")));
                java.util.List<net.minecraft.world.item.Item> items = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement e : json.getAsJsonArray()) items.add(item(e.getAsJsonObject().get("item")));
                return Ingredient.of(items.toArray(new net.minecraft.world.item.Item[0]));
            }

            private static net.minecraft.world.item.Item item(com.google.gson.JsonElement id) {
                return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(id.getAsString()));
            }
        };
        public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of(Serializer::toNetwork, Serializer::fromNetwork);

        @Override
        public MapCodec<ShapedRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() {
            return STREAM_CODEC;
        }

        private static ShapedRecipe fromNetwork(RegistryFriendlyByteBuf buf) {
            String group = buf.readUtf();
            CraftingBookCategory category = buf.readEnum(CraftingBookCategory.class);
            int width = buf.readVarInt();
            int height = buf.readVarInt();
            NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
            for (int i = 0; i < ingredients.size(); i++) ingredients.set(i, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
            ItemStack result = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            boolean showNotification = buf.readBoolean();
            return new ShapedRecipe(group, category, new ShapedRecipePattern(width, height, ingredients), result, showNotification);
        }

        private static void toNetwork(RegistryFriendlyByteBuf buf, ShapedRecipe recipe) {
            buf.writeUtf(recipe.group);
            buf.writeEnum(recipe.category);
            buf.writeVarInt(recipe.pattern.width());
            buf.writeVarInt(recipe.pattern.height());
            for (Ingredient ingredient : recipe.pattern.ingredients()) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, recipe.result);
            buf.writeBoolean(recipe.showNotification);
        }
    }
}
