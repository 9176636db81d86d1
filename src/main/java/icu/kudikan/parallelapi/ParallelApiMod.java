/*
 * Mod entry point that wires configuration and components onto the mod event bus during
 * construction. The server config spec, the recipe takeover config and the native storage
 * components are registered every time.
 */
package icu.kudikan.parallelapi;

import icu.kudikan.parallelapi.config.ParallelApiConfig;
import icu.kudikan.parallelapi.mekanism.NativeEnergyCapabilities;
import icu.kudikan.parallelapi.mekanism.NativeStorageComponents;
import icu.kudikan.parallelapi.takeover.RecipeTakeoverConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(ParallelApiMod.MOD_ID)
public final class ParallelApiMod {
    public static final String MOD_ID = "parallelapi";

    public ParallelApiMod(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, ParallelApiConfig.SPEC);
        RecipeTakeoverConfig.register(modEventBus, modContainer);
        NativeStorageComponents.register(modEventBus);
        // The energy capability listener is added only when the mekanism mod is loaded, so
        // NativeEnergyCapabilities is referenced only then.
        if (ModList.get().isLoaded("mekanism")) {
            modEventBus.addListener(NativeEnergyCapabilities::register);
        }
    }
}
