// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only the nested Provider, which the mod passes
// through to saving and loading. Registries here are global (BuiltInRegistries), so a provider carries nothing.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
