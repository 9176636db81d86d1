// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec. The real codec works over any DynamicOps;
// this stand-in only converts a value to and from an NBT tag, which is what item and block-entity saving needs here.
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Codec<Integer> INT = of(IntTag::valueOf, tag -> {
        if (tag instanceof NumericTag number) return number.getAsInt();
        // Throws here; the real Codec.INT returns an error DataResult instead.
        throw new IllegalArgumentException("Not a number: " + tag);
    });

    Tag encode(A value);

    A decode(Tag tag);

    static <A> Codec<A> of(Function<? super A, ? extends Tag> encoder, Function<? super Tag, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(A value) { return encoder.apply(value); }

            @Override
            public A decode(Tag tag) { return decoder.apply(tag); }
        };
    }
}
