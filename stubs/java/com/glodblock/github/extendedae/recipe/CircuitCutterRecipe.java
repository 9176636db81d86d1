// Stand-in for ExtendedAE's circuit cutter recipe: one item ingredient with an amount gives a result (parallelapi
// calls getSample and getResultItem(Provider) through reflection).
package com.glodblock.github.extendedae.recipe;

import com.glodblock.github.glodium.recipe.stack.IngredientStack;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Copies the result on construction and in getResultItem, which ignores its registries; getSample
 * returns the single ingredient.
 */
public class CircuitCutterRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<CircuitCutterRecipe> TYPE = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("extendedae", "circuit_cutter"));

    private final IngredientStack.Item input;
    private final ItemStack output;

    public CircuitCutterRecipe(IngredientStack.Item input, ItemStack output) {
        this.input = input;
        this.output = output.copy();
    }

    public List<IngredientStack<?, ?>> getSample() {
        return List.of(input);
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
