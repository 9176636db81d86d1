// Stand-in for Mekanism's mekanism.api.recipes.MekanismRecipe: the base of Mekanism's machine recipes. parallelapi
// only uses it as a type; the recipes are kept in the vanilla RecipeManager like any other recipe.
package mekanism.api.recipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public abstract class MekanismRecipe<INPUT extends RecipeInput> implements Recipe<INPUT> {
    private final RecipeType<?> type;

    protected MekanismRecipe(RecipeType<?> type) { this.type = type; }

    @Override
    public RecipeType<?> getType() { return type; }

    /** Mekanism recipes are not shown as a crafting result. */
    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
}
