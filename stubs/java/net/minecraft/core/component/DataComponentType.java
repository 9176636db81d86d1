// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed key for item and
// block-entity data, saved with its codec when persistent.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    /** Null when the component is not saved. */
    Codec<T> codec();

    /** Null when the component is not sent to clients. */
    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    static <T> Builder<T> builder() { return new Builder<>(); }

    final class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * Unlike Minecraft, which derives a stream codec from the codec when none is set and
         * throws when both are missing, this stub leaves either one null.
         */
        public DataComponentType<T> build() {
            Codec<T> codec = this.codec;
            StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec = this.streamCodec;
            return new DataComponentType<>() {
                @Override
                public Codec<T> codec() { return codec; }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
            };
        }
    }
}
