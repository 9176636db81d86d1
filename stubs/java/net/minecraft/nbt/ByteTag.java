// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an immutable byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private ByteTag(byte value) { super(value, "b"); }

    /**
     * Returns a new tag on each call; vanilla serves cached instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    @Override
    public byte getId() { return Tag.TAG_BYTE; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeByte(getAsByte()); }
}
