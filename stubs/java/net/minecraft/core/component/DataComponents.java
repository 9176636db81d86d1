// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the vanilla components that parallelapi uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

/**
 * Any int is accepted here; vanilla limits this to 1 through 99.
 */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
        DataComponentType.<CustomData>builder().persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
        DataComponentType.<Integer>builder().persistent(Codec.INT)
            .networkSynchronized(StreamCodec.of(RegistryFriendlyByteBuf::writeInt, RegistryFriendlyByteBuf::readInt)));

    /**
     * No stream codec here, unlike vanilla, which syncs custom names.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
        DataComponentType.<Component>builder().persistent(Component.CODEC));

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build());
    }
}
