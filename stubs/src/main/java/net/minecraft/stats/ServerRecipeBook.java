// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerRecipeBook {
    private final Set<ResourceLocation> known = new HashSet<>();

    public void add(RecipeHolder<?> recipe) { known.add(recipe.id()); }

    public void remove(RecipeHolder<?> recipe) { known.remove(recipe.id()); }

    public boolean contains(RecipeHolder<?> recipe) { return known.contains(recipe.id()); }
}
