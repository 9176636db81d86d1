/*
 * Forge mod entry point whose constructor subscribes a listener on the mod event bus, so the
 * BigIntegerEnergyStorage capability type is registered when Forge fires RegisterCapabilitiesEvent
 * during loading.
 */
package icu.kudikan.parallelapi;

import icu.kudikan.parallelapi.energy.BigIntegerEnergyStorage;

import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(ParallelApiForge.MOD_ID)
public final class ParallelApiForge {

    public static final String MOD_ID = "parallelapi";

    public ParallelApiForge() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Must be subscribed here in the constructor, before the loader fires the event.
        modEventBus.addListener(ParallelApiForge::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(BigIntegerEnergyStorage.class);
    }
}
