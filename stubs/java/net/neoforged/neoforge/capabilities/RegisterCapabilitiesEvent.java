// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: posted once on the mod
// bus so mods can attach capability providers to block entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Block entities only; NeoForge also offers registerBlock, registerEntity and registerItem.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public RegisterCapabilitiesEvent() {
    }

    /** Adds a provider for block entities of {@code type}; several providers are asked in registration order. */
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        capability.addProvider(type, provider);
    }

    /** Whether some provider of {@code capability} is registered for {@code type}. */
    public boolean isBlockEntityRegistered(BlockCapability<?, ?> capability, BlockEntityType<?> type) {
        return capability.hasProvider(type);
    }
}
