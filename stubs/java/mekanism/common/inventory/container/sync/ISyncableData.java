// Stand-in for Mekanism's mekanism.common.inventory.container.sync.ISyncableData: one value a menu copies from the
// server to the client when it changes.
package mekanism.common.inventory.container.sync;

public interface ISyncableData {
    /** True when the value changed since it was last sent (server side); also remembers the new value. */
    boolean isDirty();

    /** The value to send. */
    Object get();

    /** Applies a received value (client side). */
    void set(Object value);
}
