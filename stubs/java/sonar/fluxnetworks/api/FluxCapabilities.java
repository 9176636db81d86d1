// Stand-in for Flux Networks' sonar.fluxnetworks.api.FluxCapabilities: written from parallelapi's callers; only the members it uses.
package sonar.fluxnetworks.api;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/** The two sided block capabilities that parallelapi registers providers for. */
public final class FluxCapabilities {
    public static final BlockCapability<IBigNumberEnergyStorage, Direction> BIG_NUMBER_BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("fluxnetworks", "big_number_energy"),
                    IBigNumberEnergyStorage.class);

    public static final BlockCapability<IFNEnergyStorage, Direction> BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("fluxnetworks", "fn_energy"),
                    IFNEnergyStorage.class);

    private FluxCapabilities() {
    }
}
