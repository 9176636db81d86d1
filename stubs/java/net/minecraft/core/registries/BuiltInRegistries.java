// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the global registries used here.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds only five registries, while vanilla's class holds many more, such as entity types and
 * sound events.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    public static final Registry<Block> BLOCK = new MappedRegistry<>("block", AIR);
    public static final Registry<Item> ITEM = new MappedRegistry<>("item", AIR);
    public static final Registry<Fluid> FLUID = new MappedRegistry<>("fluid", ResourceLocation.withDefaultNamespace("empty"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>("block_entity_type");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>("data_component_type");
}
