// Stand-in for Mekanism's mekanism.api.recipes.ItemStackChemicalToItemStackRecipe: an item input plus a chemical
// used a little on every tick (purifying, injecting) make an item output.
package mekanism.api.recipes;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public class ItemStackChemicalToItemStackRecipe extends MekanismRecipe<RecipeInput> {
    public static final RecipeType<ItemStackChemicalToItemStackRecipe> INJECTING = RecipeType.simple(ResourceLocation.parse("mekanism:injecting"));

    private final ItemStackIngredient itemInput;
    private final ChemicalStackIngredient chemicalInput;
    private final ItemStack output;

    public ItemStackChemicalToItemStackRecipe(RecipeType<?> type, ItemStackIngredient itemInput, ChemicalStackIngredient chemicalInput, ItemStack output) {
        super(type);
        this.itemInput = itemInput;
        this.chemicalInput = chemicalInput;
        this.output = output.copy();
    }

    public ItemStackIngredient getItemInput() { return itemInput; }

    public ChemicalStackIngredient getChemicalInput() { return chemicalInput; }

    public ItemStack getOutput(ItemStack item, ChemicalStack chemical) { return output.copy(); }
}
