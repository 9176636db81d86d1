// Stand-in for Mekanism's mekanism.api.chemical.Chemical: a named chemical kept in a small id registry,
// with a radioactivity value (Sv per mB, 0 = not radioactive).
package mekanism.api.chemical;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Chemical {
    private static final Map<String, Chemical> REGISTRY = new ConcurrentHashMap<>();
    public static final Chemical EMPTY = new Chemical("mekanism:empty", 0.0D);

    private final String id;
    private final double radioactivity;

    private Chemical(String id, double radioactivity) {
        this.id = id;
        this.radioactivity = radioactivity;
    }

    /** Registers (or returns the already registered) chemical with this id. */
    public static Chemical register(String id, double radioactivity) {
        return REGISTRY.computeIfAbsent(id, key -> new Chemical(key, radioactivity));
    }

    /** Returns the registered chemical, or EMPTY for an unknown id. */
    public static Chemical byId(String id) {
        return id == null ? EMPTY : REGISTRY.getOrDefault(id, EMPTY);
    }

    public String getId() { return id; }

    public boolean isEmptyType() { return this == EMPTY; }

    public boolean isRadioactive() { return radioactivity > 0.0D; }

    @Override
    public String toString() { return id; }
}
