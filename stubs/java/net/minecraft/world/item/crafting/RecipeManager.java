// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the loaded recipes by id and by type.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    /**
     * Recipes are added one by one here; Minecraft's manager instead loads them from data packs on
     * reload.
     */
    public void addRecipe(RecipeHolder<?> recipe) {
        if (byId.putIfAbsent(recipe.id(), recipe) != null) throw new IllegalStateException("Duplicate recipe " + recipe.id());
    }

    public Collection<RecipeHolder<?>> getRecipes() { return List.copyOf(byId.values()); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        var result = new ArrayList<RecipeHolder<T>>();
        for (RecipeHolder<?> holder : byId.values()) {
            if (holder.value().getType() == type) result.add((RecipeHolder<T>) holder);
        }
        return result;
    }
}
