// Stand-in for Mekanism's mekanism.api.recipes.ingredients.ChemicalStackIngredient: a chemical and the amount (mB)
// one operation uses.
package mekanism.api.recipes.ingredients;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

public final class ChemicalStackIngredient implements InputIngredient<ChemicalStack> {
    private final Chemical chemical;
    private final long amount;

    private ChemicalStackIngredient(Chemical chemical, long amount) {
        this.chemical = chemical;
        this.amount = Math.max(1L, amount);
    }

    public static ChemicalStackIngredient of(Chemical chemical, long amount) { return new ChemicalStackIngredient(chemical, amount); }

    public long getAmount() { return amount; }

    /**
     * Matches this one chemical only, whereas Mekanism's ingredient can also match a tag of
     * chemicals.
     */
    @Override
    public boolean testType(ChemicalStack stack) { return !stack.isEmpty() && stack.getChemical() == chemical; }

    @Override
    public boolean test(ChemicalStack stack) { return testType(stack) && stack.getAmount() >= amount; }

    @Override
    public ChemicalStack getMatchingInstance(ChemicalStack stack) { return testType(stack) ? ChemicalStack.of(chemical, amount) : ChemicalStack.EMPTY; }
}
