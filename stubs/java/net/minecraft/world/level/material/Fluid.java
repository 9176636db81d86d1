// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid type; its id comes from
// BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    public String getDescriptionId() { return BuiltInRegistries.FLUID.getKey(this).toLanguageKey("fluid"); }
}
