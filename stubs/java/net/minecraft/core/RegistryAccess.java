// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the provider that a Level hands out.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() { };
}
