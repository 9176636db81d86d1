// Stand-in for ExtendedAE's crystal assembler recipe: item ingredients and an optional fluid ingredient, each with an
// amount, give a result (parallelapi calls getSample and getResultItem(Provider) through reflection).
package com.glodblock.github.extendedae.recipe;

import com.glodblock.github.glodium.recipe.stack.IngredientStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public class CrystalAssemblerRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<CrystalAssemblerRecipe> TYPE = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("extendedae", "crystal_assembler"));

    private final List<IngredientStack.Item> inputs;
    private final IngredientStack.Fluid fluid;
    private final ItemStack output;

    /** {@code fluid} may be null. */
    public CrystalAssemblerRecipe(List<IngredientStack.Item> inputs, IngredientStack.Fluid fluid, ItemStack output) {
        this.inputs = List.copyOf(inputs);
        this.fluid = fluid;
        this.output = output.copy();
    }

    public List<IngredientStack<?, ?>> getSample() {
        List<IngredientStack<?, ?>> sample = new ArrayList<>(inputs);
        if (fluid != null) sample.add(fluid);
        return sample;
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
