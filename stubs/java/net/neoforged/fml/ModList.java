// Stand-in for FML's net.neoforged.fml.ModList: which mod ids are loaded. The host sets them.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private volatile Set<String> loaded = Set.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host side: replaces the set of loaded mod ids. */
    public static void setLoadedMods(Collection<String> modIds) {
        INSTANCE.loaded = Set.copyOf(modIds);
    }
}
