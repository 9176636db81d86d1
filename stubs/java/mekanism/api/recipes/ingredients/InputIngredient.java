// Stand-in for Mekanism's mekanism.api.recipes.ingredients.InputIngredient: what a recipe accepts as one input.
package mekanism.api.recipes.ingredients;

import java.util.function.Predicate;

public interface InputIngredient<TYPE> extends Predicate<TYPE> {
    /** True when the given stack is the right kind and holds enough for one operation. */
    @Override
    boolean test(TYPE type);

    /** True when the given stack is the right kind, ignoring the amount. */
    boolean testType(TYPE type);

    /** The exact amount of the given kind that one operation uses, or an empty stack if the kind does not match. */
    TYPE getMatchingInstance(TYPE type);
}
