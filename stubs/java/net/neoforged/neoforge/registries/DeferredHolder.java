// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a registry entry known by id now,
// whose value exists once its DeferredRegister has been registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    protected DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** The registered value; fails before the owning DeferredRegister was registered. */
    @Override
    public T get() {
        T current = value;
        if (current == null) throw new IllegalStateException("Registry entry not present yet: " + id);
        return current;
    }

    void bind(T value) {
        this.value = value;
    }
}
