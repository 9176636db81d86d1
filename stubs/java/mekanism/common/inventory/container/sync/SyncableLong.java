// Stand-in for Mekanism's mekanism.common.inventory.container.sync.SyncableLong: syncs a long value.
package mekanism.common.inventory.container.sync;

import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

public class SyncableLong implements ISyncableData {
    private final LongSupplier getter;
    private final LongConsumer setter;
    private Long lastSent;

    private SyncableLong(LongSupplier getter, LongConsumer setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public static SyncableLong create(LongSupplier getter, LongConsumer setter) { return new SyncableLong(getter, setter); }

    @Override
    public boolean isDirty() {
        long value = getter.getAsLong();
        if (lastSent != null && lastSent == value) return false;
        lastSent = value;
        return true;
    }

    @Override
    public Long get() { return getter.getAsLong(); }

    @Override
    public void set(Object value) { setter.accept((Long) value); }
}
