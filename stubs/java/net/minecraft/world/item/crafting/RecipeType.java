// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: a kind of recipe (its identity is all
// that is compared here; the id names it in the registry).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        // The id is ignored here; Minecraft's toString returns it.
        return new RecipeType<>() { };
    }
}
