// Stand-in for Mekanism's mekanism.common.inventory.container.sync.SyncableByteArray: syncs a byte array read from
// a getter on the server and handed to a setter on the client.
package mekanism.common.inventory.container.sync;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SyncableByteArray implements ISyncableData {
    private final Supplier<byte[]> getter;
    private final Consumer<byte[]> setter;
    private byte[] lastSent;

    private SyncableByteArray(Supplier<byte[]> getter, Consumer<byte[]> setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public static SyncableByteArray create(Supplier<byte[]> getter, Consumer<byte[]> setter) {
        return new SyncableByteArray(getter, setter);
    }

    @Override
    public boolean isDirty() {
        byte[] value = getter.get();
        if (lastSent != null && Arrays.equals(lastSent, value)) return false;
        lastSent = value == null ? new byte[0] : value.clone();
        return true;
    }

    @Override
    public byte[] get() {
        byte[] value = getter.get();
        return value == null ? new byte[0] : value.clone();
    }

    @Override
    public void set(Object value) { setter.accept(((byte[]) value).clone()); }
}
