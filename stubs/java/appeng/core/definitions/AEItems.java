// Stand-in for AE2's appeng.core.definitions.AEItems: the AE2 items that are used here (parallelapi reads the public
// static field SPEED_CARD through reflection).
package appeng.core.definitions;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AEItems {
    private AEItems() {
    }

    /**
     * A plain Item here; AE2's field is an ItemDefinition.
     */
    public static final Item SPEED_CARD = register("speed_card", new Item(new Item.Properties()));
    /** Carries a GenericStack (e.g. a fluid) so it can be shown in an item slot. */
    public static final Item WRAPPED_GENERIC_STACK = register("wrapped_generic_stack", new Item(new Item.Properties().stacksTo(1)));

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("ae2", name), item);
    }
}
