// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: a growable byte buffer with separate
// write and read positions (no netty here), NBT writing/reading and the registry provider it was made with.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public class RegistryFriendlyByteBuf {
    private static final long NBT_QUOTA = 2L * 1024 * 1024;
    private final RegistryAccess registryAccess;
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this(new byte[0], registryAccess);
    }

    public RegistryFriendlyByteBuf(byte[] bytes, RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    private void put(byte[] bytes) {
        if (writerIndex + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + bytes.length));
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
    }

    private interface Writer { void write(DataOutputStream out) throws IOException; }

    private interface Reader<T> { T read(DataInputStream in) throws IOException; }

    private void write(Writer writer) {
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            writer.write(out);
            out.flush();
            put(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private <T> T read(Reader<T> reader) {
        var stream = new ByteArrayInputStream(data, readerIndex, writerIndex - readerIndex);
        try {
            T value = reader.read(new DataInputStream(stream));
            readerIndex = writerIndex - stream.available();
            return value;
        } catch (IOException e) {
            // Reading past the written bytes gives IllegalStateException here; a netty buffer
            // throws IndexOutOfBoundsException instead.
            throw new IllegalStateException("Buffer underflow or bad data", e);
        }
    }

    /** Writes a tag, or a single end byte for null. */
    public RegistryFriendlyByteBuf writeNbt(Tag tag) {
        write(out -> {
            if (tag == null) out.writeByte(Tag.TAG_END);
            else NbtIo.writeUnnamedTag(tag, out);
        });
        return this;
    }

    /** Reads what {@link #writeNbt} wrote: a compound, or null. */
    public CompoundTag readNbt() {
        Tag tag = read(in -> NbtIo.readUnnamedTag(in, NbtAccounter.create(NBT_QUOTA)));
        if (tag == null || tag instanceof CompoundTag) return (CompoundTag) tag;
        throw new IllegalStateException("Expected a compound tag, got " + tag);
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) { write(out -> out.writeBoolean(value)); return this; }

    public boolean readBoolean() { return read(DataInputStream::readBoolean); }

    public RegistryFriendlyByteBuf writeInt(int value) { write(out -> out.writeInt(value)); return this; }

    public int readInt() { return read(DataInputStream::readInt); }

    /**
     * Writes a two-byte length and modified UTF-8 through DataOutput; Minecraft writes a VarInt
     * length with standard UTF-8 and caps the string at 32767 characters.
     */
    public RegistryFriendlyByteBuf writeUtf(String value) { write(out -> out.writeUTF(value)); return this; }

    public String readUtf() { return read(in -> in.readUTF()); }
}
