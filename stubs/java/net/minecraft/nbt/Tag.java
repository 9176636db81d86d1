// Stand-in for Minecraft's net.minecraft.nbt.Tag: only the members that parallelapi and the other stand-ins use.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_DOUBLE = 6;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    /** Writes the payload only (no type byte, no name). */
    void write(DataOutput out) throws IOException;

    default String getAsString() {
        return toString();
    }
}
