// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private LongTag(long value) { super(value, "L"); }

    /**
     * Unlike Minecraft's LongTag, which hands out cached tags for small values, this always
     * creates a new tag.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override
    public byte getId() { return Tag.TAG_LONG; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeLong(getAsLong()); }
}
