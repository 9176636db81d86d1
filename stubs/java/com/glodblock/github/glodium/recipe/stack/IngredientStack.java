// Stand-in for Glodium's com.glodblock.github.glodium.recipe.stack.IngredientStack: an ingredient with an amount,
// for items ($Item) or fluids ($Fluid). parallelapi calls getAmount, getIngredient (tested as a Predicate) and
// checkType through reflection.
package com.glodblock.github.glodium.recipe.stack;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.fluids.FluidStack;

public abstract class IngredientStack<T, I extends Predicate<T>> {
    protected final I ingredient;
    protected final int amount;

    protected IngredientStack(I ingredient, int amount) {
        this.ingredient = ingredient;
        this.amount = amount;
    }

    public I getIngredient() {
        return ingredient;
    }

    public int getAmount() {
        return amount;
    }

    /** Whether {@code stack} is of this ingredient's kind (an ItemStack or a FluidStack). */
    public abstract boolean checkType(Object stack);

    public static Item of(ItemLike item, int amount) {
        return new Item(stack -> stack.is(item.asItem()), amount);
    }

    public static Fluid of(net.minecraft.world.level.material.Fluid fluid, int amount) {
        return new Fluid(stack -> stack.getFluid() == fluid, amount);
    }

    public static final class Item extends IngredientStack<ItemStack, Predicate<ItemStack>> {
        public Item(Predicate<ItemStack> ingredient, int amount) {
            super(ingredient, amount);
        }

        @Override
        public boolean checkType(Object stack) {
            return stack instanceof ItemStack;
        }
    }

    public static final class Fluid extends IngredientStack<FluidStack, Predicate<FluidStack>> {
        public Fluid(Predicate<FluidStack> ingredient, int amount) {
            super(ingredient, amount);
        }

        @Override
        public boolean checkType(Object stack) {
            return stack instanceof FluidStack;
        }
    }
}
