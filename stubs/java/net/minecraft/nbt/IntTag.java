// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an immutable int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private IntTag(int value) { super(value, ""); }

    /**
     * Always new; vanilla caches small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override
    public byte getId() { return Tag.TAG_INT; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(getAsInt()); }
}
