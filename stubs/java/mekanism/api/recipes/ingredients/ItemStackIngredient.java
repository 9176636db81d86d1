// Stand-in for Mekanism's mekanism.api.recipes.ingredients.ItemStackIngredient: an item (with its components)
// and the count one operation uses.
package mekanism.api.recipes.ingredients;

import net.minecraft.world.item.ItemStack;

public final class ItemStackIngredient implements InputIngredient<ItemStack> {
    private final ItemStack template;
    private final int amount;

    private ItemStackIngredient(ItemStack template, int amount) {
        this.template = template.copyWithCount(1);
        this.amount = Math.max(1, amount);
    }

    public static ItemStackIngredient of(ItemStack template, int amount) { return new ItemStackIngredient(template, amount); }

    public static ItemStackIngredient of(ItemStack template) { return new ItemStackIngredient(template, template.getCount()); }

    public int getAmount() { return amount; }

    /**
     * Matches this one item with these exact components only, whereas Mekanism's ingredient can
     * also match an item tag.
     */
    @Override
    public boolean testType(ItemStack stack) { return !stack.isEmpty() && ItemStack.isSameItemSameComponents(template, stack); }

    @Override
    public boolean test(ItemStack stack) { return testType(stack) && stack.getCount() >= amount; }

    @Override
    public ItemStack getMatchingInstance(ItemStack stack) { return testType(stack) ? template.copyWithCount(amount) : ItemStack.EMPTY; }
}
