// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid type; its id comes from
// BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    public boolean isSame(Fluid other) { return this == other; }

    public String getDescriptionId() { return BuiltInRegistries.FLUID.getKey(this).toLanguageKey("fluid"); }

    @Override
    public String toString() { return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}"; }
}
