/*
 * Checks the big-number energy endpoints that a taken-over Mekanism chamber exposes: the Flux
 * Networks BigNumber capability and parallelapi's BigInteger capability. Amounts past the long
 * range fill the chamber's energy containers exactly, in order. A test chamber with two containers
 * and fixed sides shows that the endpoints follow the holder's side rules. A machine excluded from
 * takeover exposes neither endpoint. joules reads a container's exact content by casting it to
 * NativeEnergyStorage.
 */
package icu.kudikan.parallelapi.mekanism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.util.EnumSet;

import host.MekanismWorld;
import host.NeoForgeHost;

import icu.kudikan.parallelapi.energy.BigIntegerEnergyStorage;
import icu.kudikan.parallelapi.energy.ParallelEnergyCapabilities;
import icu.kudikan.parallelapi.takeover.RecipeTakeoverConfig;

import mekanism.api.IContentsListener;
import mekanism.api.energy.IEnergyContainer;
import mekanism.common.capabilities.energy.BasicEnergyContainer;
import mekanism.common.capabilities.holder.energy.EnergyContainerHolder;
import mekanism.common.tile.machine.TileEntityEnrichmentChamber;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

class NativeEnergyCapabilitiesTest {
    private static final String TAKEOVER = RecipeTakeoverConfig.FILE_NAME;
    /**
     * 10^19 is above Long.MAX_VALUE, about 9.22 × 10^18, so it cannot pass through a long.
     */
    private static final BigInteger E19 = BigInteger.TEN.pow(19);

    private final NeoForgeHost host = NeoForgeHost.start();
    private final MekanismWorld world = new MekanismWorld();

    /** A chamber with a second 20 000 J buffer; energy enters from the north only and leaves upward only. */
    static final class TwoBufferChamber extends TileEntityEnrichmentChamber {
        TwoBufferChamber(BlockPos pos) {
            super(MekanismWorld.CHAMBER_TYPE, pos, MekanismWorld.CHAMBER.defaultBlockState());
        }

        @Override
        protected void createEnergyContainers(EnergyContainerHolder holder, IContentsListener listener) {
            // The chamber's own container is created first, so it is index 0 and the added one is
            // index 1.
            super.createEnergyContainers(holder, listener);
            // MAX_ENERGY is the chamber's own constant, so the second buffer has the same base
            // capacity as the first.
            holder.addContainer(BasicEnergyContainer.create(MAX_ENERGY, listener));
            // Inputs come only from the north and outputs go only up. The other sides are left
            // without energy access.
            holder.configureSides(EnumSet.of(Direction.NORTH), EnumSet.of(Direction.UP));
        }
    }

    @AfterEach
    void restore() {
        host.reload(TAKEOVER, "");
    }

    @Test
    void bigEnergyEndpointsFillATakenOverMachineExactlyInJoules() {
        // With a multiplier of 10^15, each 20 000 J buffer holds 2 × 10^19 J. The two together
        // hold 4 × 10^19 J, which is 1.6 × 10^19 FE.
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"1000000000000000\"\n");
        TwoBufferChamber machine = new TwoBufferChamber(BlockPos.ZERO);
        world.level.setBlockEntity(machine);
        // As in the other tests, the machine is ticked once after placing, before its endpoints
        // are read.
        world.tick(1);
        IEnergyContainer first = machine.getEnergyContainers(null).get(0), second = machine.getEnergyContainers(null).get(1);

        IBigNumberEnergyStorage flux = world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, BlockPos.ZERO, Direction.NORTH);
        // 10^19 FE (past the long range) at 2.5 J/FE: 2*10^19 J fill the chamber's buffer, 5*10^18 J go to the second.
        BigNumber offer = BigNumber.valueOf(E19);
        assertEquals(E19, flux.receiveEnergy(offer, true).getExactEnergy().orElseThrow());
        // The simulated receive reports full acceptance but leaves both buffers empty.
        assertEquals(BigInteger.ZERO, joules(first).add(joules(second)));
        assertEquals(E19, flux.receiveEnergy(offer, false).getExactEnergy().orElseThrow());
        assertEquals(BigInteger.TWO.multiply(E19), joules(first));
        // The 2.5 × 10^19 J delivered fill the first buffer with 2 × 10^19 J. The remaining 5 ×
        // 10^18 J go to the second.
        assertEquals(E19.divide(BigInteger.TWO), joules(second));

        // The BigInteger view takes what still fits (1.5*10^19 J = 6*10^18 FE) and reports the same totals in FE.
        BigIntegerEnergyStorage exact = world.level.getCapability(ParallelEnergyCapabilities.BIG_INTEGER_BLOCK_CAPABILITY, BlockPos.ZERO, Direction.NORTH);
        BigInteger room = BigInteger.valueOf(6_000_000_000_000_000_000L);
        assertEquals(room, exact.receiveEnergyBI(E19, false));
        assertEquals(E19.add(room), exact.getEnergyStoredBI());
        // After 10^19 + 6 × 10^18 = 1.6 × 10^19 FE, stored equals capacity.
        assertEquals(exact.getEnergyStoredBI(), exact.getMaxEnergyStoredBI());

        // The output-only side reaches the buffers but the holder forbids receiving there; a closed side has no endpoint.
        BigIntegerEnergyStorage up = world.level.getCapability(ParallelEnergyCapabilities.BIG_INTEGER_BLOCK_CAPABILITY, BlockPos.ZERO, Direction.UP);
        // The up side reads the same buffers, but the holder's side configuration forbids
        // receiving there.
        assertFalse(up.canReceive());
        assertEquals(BigInteger.ZERO, up.receiveEnergyBI(BigInteger.ONE, false));
        // South is in neither side set, so no BigNumber endpoint is returned.
        assertNull(world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, BlockPos.ZERO, Direction.SOUTH));
    }

    @Test
    void aMachineThatIsNotTakenOverHasNoBigEnergyEndpoint() {
        // Excluding the chamber's id keeps it on Mekanism's own storage.
        host.reload(TAKEOVER, "[takeover]\nexcludedMachines = [\"mekanism:enrichment_chamber\"]\n");
        world.chamber(BlockPos.ZERO);
        world.tick(1);
        assertNull(world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, BlockPos.ZERO, Direction.NORTH));
        assertNull(world.level.getCapability(ParallelEnergyCapabilities.BIG_INTEGER_BLOCK_CAPABILITY, BlockPos.ZERO, Direction.NORTH));
    }

    private static BigInteger joules(IEnergyContainer container) {
        // The first container's exact content is read through the NativeEnergyStorage view and
        // reported in joules.
        return ((NativeEnergyStorage) container).parallelapi$energy().getExactEnergy().orElseThrow();
    }
}
