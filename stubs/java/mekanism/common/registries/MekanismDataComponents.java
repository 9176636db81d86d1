// Stand-in for Mekanism's machine-item data components: the contents of a machine (items, fluids, chemicals,
// energy) carried on its item, as one CustomData component "mekanism:attached_containers".
package mekanism.common.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class MekanismDataComponents {
    /**
     * One component here; Mekanism registers one per container kind.
     */
    public static final DataComponentType<CustomData> ATTACHED_CONTAINERS = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("mekanism", "attached_containers"),
            DataComponentType.<CustomData>builder().persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC).build());

    private MekanismDataComponents() {}
}
