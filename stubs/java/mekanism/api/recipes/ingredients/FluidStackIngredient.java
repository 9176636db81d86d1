// Stand-in for Mekanism's mekanism.api.recipes.ingredients.FluidStackIngredient: a fluid and the amount (mB)
// one operation uses.
package mekanism.api.recipes.ingredients;

import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidStackIngredient implements InputIngredient<FluidStack> {
    private final FluidStack template;
    private final int amount;

    private FluidStackIngredient(FluidStack template, int amount) {
        this.template = template.copyWithAmount(1);
        this.amount = Math.max(1, amount);
    }

    public static FluidStackIngredient of(FluidStack template) { return new FluidStackIngredient(template, template.getAmount()); }

    public int getAmount() { return amount; }

    /**
     * Matches this one fluid with these exact components only, whereas Mekanism's ingredient can
     * also match a fluid tag.
     */
    @Override
    public boolean testType(FluidStack stack) { return !stack.isEmpty() && FluidStack.isSameFluidSameComponents(template, stack); }

    @Override
    public boolean test(FluidStack stack) { return testType(stack) && stack.getAmount() >= amount; }

    @Override
    public FluidStack getMatchingInstance(FluidStack stack) { return testType(stack) ? template.copyWithAmount(amount) : FluidStack.EMPTY; }
}
