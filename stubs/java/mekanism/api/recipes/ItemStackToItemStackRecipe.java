// Stand-in for Mekanism's mekanism.api.recipes.ItemStackToItemStackRecipe: one item input (with a count) makes one
// item output (enriching, crushing, smelting machines).
package mekanism.api.recipes;

import java.util.function.Predicate;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public class ItemStackToItemStackRecipe extends MekanismRecipe<RecipeInput> implements Predicate<ItemStack> {
    public static final RecipeType<ItemStackToItemStackRecipe> ENRICHING = RecipeType.simple(ResourceLocation.parse("mekanism:enriching"));

    private final ItemStackIngredient input;
    private final ItemStack output;

    public ItemStackToItemStackRecipe(RecipeType<?> type, ItemStackIngredient input, ItemStack output) {
        super(type);
        this.input = input;
        this.output = output.copy();
    }

    public ItemStackIngredient getInput() { return input; }

    /** The output of one operation fed with the given input. */
    public ItemStack getOutput(ItemStack input) { return output.copy(); }

    @Override
    public boolean test(ItemStack stack) { return input.test(stack); }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return output.copy(); }
}
