/*
 * Registers a persistent, network-synchronized CustomData data component called
 * native_exact_storage under the parallelapi namespace. register must be given the mod event bus
 * so the deferred register joins the registration phase.
 */
package icu.kudikan.parallelapi.mekanism;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Data components registered for exact Mekanism storage. */
public final class NativeStorageComponents {
    private static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents("parallelapi");

    /**
     * The persistent codec saves the data with the item, and the stream codec sends it to clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CustomData>> EXACT_STORAGE =
        COMPONENTS.registerComponentType("native_exact_storage", builder -> builder
            .persistent(CustomData.CODEC)
            .networkSynchronized(CustomData.STREAM_CODEC));

    private NativeStorageComponents() {}

    public static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
    }
}
