// Stand-in for FML's net.neoforged.fml.ModContainer: one loaded mod (id, mod bus) and the configs it registers.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = Collections.synchronizedList(new ArrayList<>());

    /** A container with its own mod bus, which takes only {@link IModBusEvent}s (as FML's mod buses do). */
    public ModContainer(String modId) {
        this(modId, BusBuilder.builder().markerType(IModBusEvent.class).checkTypesOnDispatch().build());
    }

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers a config stored in {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, ModConfig.defaultFileName(modId, type));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        synchronized (configs) {
            for (ModConfig config : configs) {
                if (config.getSpec() == spec) {
                    throw new IllegalArgumentException("Config spec registered twice by " + modId + ": " + fileName);
                }
                if (config.getFileName().equals(fileName)) {
                    throw new IllegalArgumentException("Config file " + fileName + " registered twice by " + modId);
                }
            }
            configs.add(new ModConfig(type, spec, modId, fileName));
        }
    }

    /** The configs registered so far, in registration order. */
    public List<ModConfig> getConfigs() {
        synchronized (configs) {
            return List.copyOf(configs);
        }
    }
}
