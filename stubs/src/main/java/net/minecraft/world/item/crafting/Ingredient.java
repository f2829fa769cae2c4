// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Ingredients compare by identity in this stub because equals is not overridden, unlike Minecraft,
 * which treats two ingredients with equal contents as equal.
 */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of((buf, ingredient) -> {
        buf.writeVarInt(ingredient.items.size());
        for (ItemStack stack : ingredient.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
    }, buf -> {
        int size = buf.readVarInt();
        ItemStack[] stacks = new ItemStack[size];
        for (int i = 0; i < size; i++) stacks[i] = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        return of(stacks);
    });

    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = items;
    }

    public static Ingredient of(ItemStack... stacks) {
        List<ItemStack> list = new ArrayList<>();
        for (ItemStack stack : stacks) if (!stack.isEmpty()) list.add(stack);
        return list.isEmpty() ? EMPTY : new Ingredient(List.copyOf(list));
    }

    public static Ingredient of(ItemLike... items) {
        ItemStack[] stacks = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) stacks[i] = new ItemStack(items[i]);
        return of(stacks);
    }

    public ItemStack[] getItems() {
        return items.toArray(new ItemStack[0]);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty()) return stack.isEmpty();
        for (ItemStack candidate : items) if (candidate.is(stack.getItem())) return true;
        return false;
    }
}
