// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: entries declared early and put
// into their registry when the register is registered with the mod bus.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static DataComponents createDataComponents(String namespace) {
        return new DataComponents(namespace);
    }

    /** Declares {@code <namespace>:<name>}, whose value {@code factory} makes at registration. */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        if (registered) throw new IllegalStateException("Cannot add entries after the DeferredRegister was registered");
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        for (DeferredHolder<T, ? extends T> existing : entries.keySet()) {
            if (existing.getId().equals(holder.getId())) throw new IllegalArgumentException("Duplicate registration " + name);
        }
        entries.put(holder, factory);
        return holder;
    }

    /**
     * Puts every declared entry into its registry and binds the holders. (NeoForge does this when the mod
     * bus fires its registry event; here it happens at once, since the registries are open at construction.)
     */
    public void register(IEventBus bus) {
        if (registered) throw new IllegalStateException("DeferredRegister for " + namespace + " registered twice");
        registered = true;
        entries.forEach(this::registerEntry);
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void registerEntry(DeferredHolder<T, I> holder, Supplier<? extends T> factory) {
        I value = (I) factory.get();
        Registry.register(registry, holder.getId(), value);
        holder.bind(value);
    }

    /** The register of data component types. */
    public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
        protected DataComponents(String namespace) {
            super(BuiltInRegistries.DATA_COMPONENT_TYPE, namespace);
        }

        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(String name,
                UnaryOperator<DataComponentType.Builder<D>> builder) {
            return register(name, () -> builder.apply(DataComponentType.builder()).build());
        }
    }
}
