// Stand-in for Mekanism's mekanism.api.recipes.SawmillRecipe: one item input makes a main output and, with a given
// chance per operation, a secondary output.
package mekanism.api.recipes;

import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public class SawmillRecipe extends MekanismRecipe<RecipeInput> implements Predicate<ItemStack> {
    public static final RecipeType<SawmillRecipe> SAWING = RecipeType.simple(ResourceLocation.parse("mekanism:sawing"));

    private final ItemStackIngredient input;
    private final ItemStack mainOutput;
    private final ItemStack secondaryOutput;
    private final double secondaryChance;

    public SawmillRecipe(ItemStackIngredient input, ItemStack mainOutput, ItemStack secondaryOutput, double secondaryChance) {
        super(SAWING);
        this.input = input;
        this.mainOutput = mainOutput.copy();
        this.secondaryOutput = secondaryOutput.copy();
        this.secondaryChance = Math.max(0.0D, Math.min(1.0D, secondaryChance));
    }

    public ItemStackIngredient getInput() { return input; }

    public double getSecondaryChance() { return secondaryChance; }

    @Override
    public boolean test(ItemStack stack) { return input.test(stack); }

    /** The outputs of operations fed with the given input; each secondary roll uses the given random source. */
    public ChanceOutput getOutput(ItemStack input, RandomGenerator random) {
        return new ChanceOutput() {
            private ItemStack rolled = roll();

            private ItemStack roll() {
                if (secondaryOutput.isEmpty() || secondaryChance <= 0.0D) return ItemStack.EMPTY;
                return secondaryChance >= 1.0D || random.nextDouble() < secondaryChance ? secondaryOutput.copy() : ItemStack.EMPTY;
            }

            @Override
            public ItemStack getMainOutput() { return mainOutput.copy(); }

            @Override
            public ItemStack getMaxSecondaryOutput() { return secondaryChance > 0.0D ? secondaryOutput.copy() : ItemStack.EMPTY; }

            @Override
            public ItemStack getSecondaryOutput() { return rolled.copy(); }

            @Override
            public ItemStack nextSecondaryOutput() {
                rolled = roll();
                return rolled.copy();
            }
        };
    }

    /** The outputs of one operation; the secondary one is rolled. */
    public interface ChanceOutput {
        ItemStack getMainOutput();

        /** The secondary output as if the roll succeeded (used to check room). */
        ItemStack getMaxSecondaryOutput();

        /** The secondary output of the current roll (may be empty). */
        ItemStack getSecondaryOutput();

        /** Rolls again and returns the new secondary output. */
        ItemStack nextSecondaryOutput();
    }
}
