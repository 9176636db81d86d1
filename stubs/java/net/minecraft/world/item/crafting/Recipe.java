// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: only its type and result (what is used here).
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();
}
