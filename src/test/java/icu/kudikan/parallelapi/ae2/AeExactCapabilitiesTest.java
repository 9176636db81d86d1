/*
 * Tests the energy and fluid capabilities that taken-over AE machines expose. Before each test the
 * takeover config is reloaded with a multiplier, and afterwards it is reset to empty, because the
 * host and its config are shared. The energy test checks that the four energy capabilities appear
 * only on power sides, take energy in but never give it out, convert FE to AE at two to one, and
 * report saturated int and long values both below and at full capacity. The fluid test checks that
 * the crystal assembler accepts water far beyond its tank into virtual fluid and drains nothing.
 */
package icu.kudikan.parallelapi.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.blockentity.misc.InscriberBlockEntity;
import com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler;

import host.AeWorld;
import host.NeoForgeHost;

import icu.kudikan.parallelapi.energy.BigIntegerEnergyStorage;
import icu.kudikan.parallelapi.energy.ParallelEnergyCapabilities;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

class AeExactCapabilitiesTest {
    private static final String TAKEOVER = "parallelapi-takeover.toml";
    /**
     * The four energy views, checked side by side.
     */
    private static final List<BlockCapability<?, Direction>> ENERGY = List.of(FluxCapabilities.BIG_NUMBER_BLOCK, FluxCapabilities.BLOCK,
            ParallelEnergyCapabilities.BIG_INTEGER_BLOCK_CAPABILITY, Capabilities.EnergyStorage.BLOCK);
    private final NeoForgeHost host = NeoForgeHost.start();
    private final AeWorld world = new AeWorld(0);

    @BeforeEach
    void multiplier() {
        // 1600 AE x 10^12 = 3.2 x 10^15 FE of room (1 FE = 0.5 AE), past the int range.
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"1000000000000\"\n");
    }

    @AfterEach
    void restore() {
        host.reload(TAKEOVER, "");
    }

    @Test
    void energyEndpointsAreReceiveOnlyAndOnlyOnPowerSides() {
        // The instance initialiser restricts power to the north face before the machine is placed.
        InscriberBlockEntity north = world.place(new InscriberBlockEntity(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO,
                AeWorld.INSCRIBER_TYPE.getValidBlocks().iterator().next().defaultBlockState()) {
            {
                setPowerSides(EnumSet.of(Direction.NORTH));
            }
        });
        for (BlockCapability<?, Direction> capability : ENERGY) {
            assertNotNull(world.level.getCapability(capability, BlockPos.ZERO, Direction.NORTH), capability.name().toString());
            assertNull(world.level.getCapability(capability, BlockPos.ZERO, Direction.SOUTH), capability.name().toString());
            // A null side asks about the whole block; with only north powered, no capability is
            // returned.
            assertNull(world.level.getCapability(capability, BlockPos.ZERO, null), "null side, not all six: " + capability.name());
        }

        IEnergyStorage fe = world.level.getCapability(Capabilities.EnergyStorage.BLOCK, BlockPos.ZERO, Direction.NORTH);
        assertFalse(fe.canExtract());
        // 1000 FE in becomes 500 AE at the two-to-one rate.
        assertEquals(1000, fe.receiveEnergy(1000, false));
        assertEquals(0, fe.extractEnergy(1000, false));
        assertEquals(500, north.getInternalCurrentPower());
        BigIntegerEnergyStorage exact = world.level.getCapability(ParallelEnergyCapabilities.BIG_INTEGER_BLOCK_CAPABILITY, BlockPos.ZERO, Direction.NORTH);
        assertEquals(BigInteger.ZERO, exact.extractEnergyBI(BigInteger.ONE, false));
        exact.receiveEnergyBI(BigInteger.TWO.pow(32), false);
        // The store now holds 2^32 + 1000 FE, which is past the int range but below the 3.2 ×
        // 10^15 FE room, so the int view reads MAX_VALUE - 1 and keeps MAX_VALUE to mean full.
        assertEquals(Integer.MAX_VALUE - 1, fe.getEnergyStored(), "past int but not full");
        // The offer of 10^17 FE exceeds the room, so only what fits is taken: 3.2 × 10^15 minus
        // the 2^32 and 1000 FE already stored.
        assertEquals(BigInteger.valueOf(3_200_000_000_000_000L).subtract(BigInteger.TWO.pow(32)).subtract(BigInteger.valueOf(1000)),
                exact.receiveEnergyBI(BigInteger.TEN.pow(17), false));
        assertEquals(Integer.MAX_VALUE, fe.getEnergyStored(), "full");
        assertEquals(Integer.MAX_VALUE, fe.getMaxEnergyStored());

        // A default placement powers all six sides, so the null side now yields capabilities.
        world.place(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO.east());
        assertNotNull(world.level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK, BlockPos.ZERO.east(), null), "all six power sides");
        assertNotNull(world.level.getCapability(Capabilities.EnergyStorage.BLOCK, BlockPos.ZERO.east(), null));

        // An FE capacity past the long range: the long and int views still read FE.
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"4000000000000000\"\n");
        world.place(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO.above());
        IFNEnergyStorage flux = world.level.getCapability(FluxCapabilities.BLOCK, BlockPos.ZERO.above(), null);
        assertEquals(Long.MAX_VALUE, flux.getMaxEnergyStoredL());
        assertEquals(2468L, flux.receiveEnergyL(2468L, false));
        assertEquals(2468L, flux.getEnergyStoredL(), "1234 AE");
        IEnergyStorage plain = world.level.getCapability(Capabilities.EnergyStorage.BLOCK, BlockPos.ZERO.above(), null);
        assertEquals(777, plain.receiveEnergy(777, false));
        // 2468 + 777 = 3245 FE. The half AE is kept exactly rather than rounded away.
        assertEquals(3245, plain.getEnergyStored(), "1622.5 AE");
        BigIntegerEnergyStorage big = world.level.getCapability(ParallelEnergyCapabilities.BIG_INTEGER_BLOCK_CAPABILITY, BlockPos.ZERO.above(), null);
        big.receiveEnergyBI(BigInteger.TWO.pow(63), false);
        // Adding 2^63 FE puts the stored amount past the long range but below the capacity, so the
        // long view reads MAX_VALUE - 1.
        assertEquals(Long.MAX_VALUE - 1, flux.getEnergyStoredL(), "past the long range, above every exact level, not full");
    }

    @Test
    void fluidEndpointFillsVirtualFluidAndDrainsNothing() {
        TileCrystalAssembler assembler = world.place(AeWorld.ASSEMBLER_TYPE, BlockPos.ZERO);
        IFluidHandler fluid = world.level.getCapability(Capabilities.FluidHandler.BLOCK, BlockPos.ZERO, Direction.UP);
        assertInstanceOf(AeExactFluid.class, fluid);
        // The whole 100 000 mB goes to the exact virtual fluid; the native tank slot stays null,
        // as checked below.
        assertEquals(100_000, fluid.fill(new FluidStack(Fluids.WATER, 100_000), FluidAction.EXECUTE), "past the 16 000 mB tank");
        assertTrue(fluid.drain(1000, FluidAction.EXECUTE).isEmpty());
        assertTrue(fluid.drain(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE).isEmpty());
        assertNull(assembler.getTank().getStack(0));
        assertEquals(BigInteger.valueOf(100_000), AeExactAccess.resources(assembler).fluid.count());
    }
}
