// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: binary write/read of a root compound (type byte, empty
// name, payload), for the tag types these stand-ins provide.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeUnnamedTag(tag, out);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            out.writeUTF("");
            tag.write(out);
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (readUnnamedTag(in, accounter) instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // An end byte gives null here, where Minecraft's readUnnamedTag returns the EndTag
        // instance.
        if (type == Tag.TAG_END) return null;
        accounter.accountBytes(2);
        in.readUTF();
        return readPayload(type, in, accounter);
    }

    static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: accounter.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: accounter.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_DOUBLE: accounter.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                accounter.accountBytes(36);
                String value = in.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(37);
                    byte elementType = in.readByte();
                    int size = in.readInt();
                    if (elementType == Tag.TAG_END && size > 0) throw new IOException("Missing type on ListTag");
                    if (size < 0) throw new IOException("Negative ListTag size " + size);
                    accounter.accountBytes(4L * size);
                    var elements = new ArrayList<Tag>(Math.min(size, 512));
                    for (int i = 0; i < size; i++) elements.add(readPayload(elementType, in, accounter));
                    return new ListTag(elements, elementType);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(48);
                    var entries = new LinkedHashMap<String, Tag>();
                    byte entryType;
                    while ((entryType = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        accounter.accountBytes(28 + 2L * key.length());
                        Tag value = readPayload(entryType, in, accounter);
                        if (entries.put(key, value) == null) accounter.accountBytes(36);
                    }
                    return new CompoundTag(entries);
                } finally {
                    accounter.popDepth();
                }
            }
            // Short, float and byte, int or long array tags end up here and fail, while Minecraft
            // reads every tag type.
            default: throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
