// Stand-in for AE2's appeng.recipes.handlers.InscriberRecipe: middle input plus optional top and bottom items give a
// result (parallelapi calls getResultItem() without arguments and getProcessType() through reflection).
package appeng.recipes.handlers;

import java.util.function.Predicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public class InscriberRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<InscriberRecipe> TYPE = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("ae2", "inscriber"));

    /**
     * Predicates here; AE2 holds Ingredients, with an empty one where this stub uses null.
     */
    private final Predicate<ItemStack> middleInput;
    private final Predicate<ItemStack> topOptional;
    private final Predicate<ItemStack> bottomOptional;
    private final ItemStack output;
    private final InscriberProcessType processType;

    /** A null top or bottom means that slot must be empty. */
    public InscriberRecipe(Predicate<ItemStack> middleInput, ItemStack output, Predicate<ItemStack> topOptional,
            Predicate<ItemStack> bottomOptional, InscriberProcessType processType) {
        this.middleInput = middleInput;
        this.output = output.copy();
        this.topOptional = topOptional;
        this.bottomOptional = bottomOptional;
        this.processType = processType;
    }

    public boolean matches(ItemStack middle, ItemStack top, ItemStack bottom) {
        return !middle.isEmpty() && middleInput.test(middle) && fits(topOptional, top) && fits(bottomOptional, bottom);
    }

    private static boolean fits(Predicate<ItemStack> ingredient, ItemStack stack) {
        return ingredient == null ? stack.isEmpty() : !stack.isEmpty() && ingredient.test(stack);
    }

    public ItemStack getResultItem() {
        return output.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return getResultItem();
    }

    public InscriberProcessType getProcessType() {
        return processType;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
