// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an immutable double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double value) { super(value, "d"); }

    /**
     * Always allocates; vanilla reuses a shared zero instance.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override
    public byte getId() { return Tag.TAG_DOUBLE; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeDouble(getAsDouble()); }
}
