// Stand-in for AE2's capability registration: gives AE2 / ExtendedAE machine types their NeoForge item, energy and
// (for a machine with a tank) fluid capabilities. Whoever runs the world calls register(...) from its
// RegisterCapabilitiesEvent for the machine types it placed.
package appeng.init;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEFluidKey;
import appeng.blockentity.AEBaseInvBlockEntity;
import appeng.blockentity.powersink.AEBasePoweredBlockEntity;
import appeng.helpers.externalstorage.GenericStackInv;
import appeng.api.stacks.GenericStack;
import com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class InitCapabilityProviders {
    private InitCapabilityProviders() {
    }

    public static void register(RegisterCapabilitiesEvent event, BlockEntityType<?>... types) {
        for (BlockEntityType<?> type : types) {
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type,
                    (machine, side) -> machine instanceof AEBaseInvBlockEntity inv ? inv.getExposedItemHandler(side) : null);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type,
                    (machine, side) -> machine instanceof AEBasePoweredBlockEntity powered ? powered.getEnergyStorage(side) : null);
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type,
                    (machine, side) -> machine instanceof TileCrystalAssembler assembler ? tankHandler(assembler.getTank()) : null);
        }
    }

    /** Fill-only fluid view of slot 0 of a GenericStackInv (filling goes through GenericStackInv.insert). */
    static IFluidHandler tankHandler(GenericStackInv tank) {
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            @Override
            public FluidStack getFluidInTank(int index) {
                GenericStack stack = tank.getStack(0);
                return index == 0 && stack != null && stack.what() instanceof AEFluidKey key
                        ? key.toStack((int) Math.min(Integer.MAX_VALUE, stack.amount())) : FluidStack.EMPTY;
            }

            @Override
            public int getTankCapacity(int index) {
                return index == 0 ? (int) Math.min(Integer.MAX_VALUE, tank.getCapacity()) : 0;
            }

            @Override
            public boolean isFluidValid(int index, FluidStack stack) {
                return index == 0 && tank.isAllowedIn(0, AEFluidKey.of(stack));
            }

            @Override
            public int fill(FluidStack stack, FluidAction action) {
                AEFluidKey key = AEFluidKey.of(stack);
                if (key == null) return 0;
                return (int) tank.insert(0, key, stack.getAmount(), action.simulate() ? Actionable.SIMULATE : Actionable.MODULATE);
            }

            @Override
            public FluidStack drain(FluidStack stack, FluidAction action) {
                return FluidStack.EMPTY;
            }

            @Override
            public FluidStack drain(int maxDrain, FluidAction action) {
                return FluidStack.EMPTY;
            }
        };
    }
}
