// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData: an immutable wrapper of a CompoundTag,
// used as a data component.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /**
     * Only a compound tag decodes in this stub; Minecraft's codec also accepts the compound
     * written as an SNBT string.
     */
    public static final Codec<CustomData> CODEC = Codec.of(data -> data.tag.copy(), tag -> {
        if (tag instanceof CompoundTag compound) return CustomData.of(compound);
        throw new IllegalArgumentException("Custom data must be a compound: " + tag);
    });
    public static final StreamCodec<RegistryFriendlyByteBuf, CustomData> STREAM_CODEC = StreamCodec.of(
        (buf, data) -> buf.writeNbt(data.tag),
        buf -> {
            CompoundTag tag = buf.readNbt();
            return tag == null ? EMPTY : CustomData.of(tag);
        });

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    /** Wraps a copy of the tag (an empty tag gives {@link #EMPTY}). */
    public static CustomData of(CompoundTag tag) { return tag.isEmpty() ? EMPTY : new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    public boolean contains(String key) { return tag.contains(key); }

    public boolean isEmpty() { return tag.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o == this || o instanceof CustomData d && d.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }
}
