// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the empty fluid and water.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new Fluid());
    /**
     * Plain Fluid instances here; Minecraft's water is a FlowingFluid subclass.
     */
    public static final Fluid WATER = register("water", new Fluid());

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
