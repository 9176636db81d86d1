/*
 * Checks how many recipe operations one batch of a taken-over Mekanism machine runs. The count is
 * the takeover multiplier times each registered provider, bounded by input, energy, output room
 * and the server caps. Amounts must stay exact past the int and long ranges. The tests also cover
 * saving a planned batch, chance outputs and chemicals charged per operation. Each machine goes to
 * a new x column and is ticked once so it is taken over. It is then filled through its exact store
 * when that is on, or through the plain slot or container when it is not. Most tests tick 100
 * times and read input and output.
 */
package icu.kudikan.parallelapi.mekanism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.MekanismWorld;
import host.NeoForgeHost;

import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.ParallelismProvider;
import icu.kudikan.parallelapi.ParallelismRegistry;
import icu.kudikan.parallelapi.SharedParallelismConsumer;
import icu.kudikan.parallelapi.energy.BigNumberValues;

import java.math.BigInteger;
import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tile.machine.TileEntityChemicalInjectionChamber;
import mekanism.common.tile.machine.TileEntityEnrichmentChamber;
import mekanism.common.tile.machine.TileEntityPrecisionSawmill;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class NativeRecipeBatchTest {
    private static final String TAKEOVER = "parallelapi-takeover.toml", SERVER = "parallelapi-server.toml";
    /**
     * A new host for each test instance; restore() still clears both files because the loaded
     * config outlives the test.
     */
    private final NeoForgeHost host = NeoForgeHost.start();
    private final MekanismWorld world = new MekanismWorld();
    /**
     * The next free column; every placement increments it, so no two machines share a position.
     */
    private int x;

    @AfterEach
    void restore() {
        host.reload(TAKEOVER, "");
        host.reload(SERVER, "");
    }

    @Test
    void oneRecipeRunsEightOperationsWithExactInputEnergyAndOutput() {
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"2\"");
        // Answers 4 for every machine; with multiplier 2 a batch is 2 × 4 = 8 operations.
        ParallelismProvider four = machine -> ParallelNumbers.valueOf(4);
        ParallelismRegistry.registerProvider(four);
        try {
            TileEntityEnrichmentChamber chamber = filled(chamber(), 64, Long.MAX_VALUE);
            BigInteger full = energy(chamber);
            world.tick(100);
            // 64 − 8 = 56 ore and 8 × 2 = 16 dust. The energy drop reads as 8 operations × 50 J ×
            // 100 ticks.
            assertEquals(List.of(56L, 16L), contents(chamber));
            assertEquals(BigInteger.valueOf(8 * 50 * 100), full.subtract(energy(chamber)));
        } finally {
            // Unregistered in finally so the provider cannot leak into later tests.
            ParallelismRegistry.unregisterProvider(four);
        }
    }

    @Test
    void shortInputEnergyOrOutputRoomAndTheCapsBoundTheBatch() {
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"");
        // Input bounds the batch: with 5 ore and multiplier 8 only 5 operations run, giving 10
        // dust.
        assertEquals(List.of(0L, 10L), run(5, Long.MAX_VALUE, 0));
        // 508 dust already in the output leaves room for 2 operations (4 dust), so only 2 ore are
        // used.
        assertEquals(List.of(62L, 512L), run(64, Long.MAX_VALUE, 508));
        // 150 J is enough for 3 operations on the first tick. Refilling energy afterwards does not
        // enlarge the batch already planned.
        TileEntityEnrichmentChamber chamber = filled(chamber(), 64, 150);
        world.tick(1);
        filled(chamber, 0, Long.MAX_VALUE);
        world.tick(99);
        assertEquals(List.of(61L, 6L), contents(chamber), "three operations planned on the first tick are kept to the end");

        // A batch cap of 3 gives the same 3 operations with ample energy.
        host.reload(SERVER, "[exactRecipeBatches]\nmaxOperationsPerBatch = \"3\"");
        assertEquals(List.of(61L, 6L), run(64, Long.MAX_VALUE, 0));
        // This replaces the server file, so the batch cap is gone; the per-lane-per-tick cap of 2
        // now bounds it.
        host.reload(SERVER, "[nativeMekanismRecipes]\nmaxOperationsPerLanePerTick = 2");
        assertEquals(List.of(62L, 4L), run(64, Long.MAX_VALUE, 0));

        host.reload(SERVER, "");
        // A multiplier of 3·10^9 is past the int range. 3,000,000,001 ore leaves 1, and the output
        // holds 6·10^9 dust.
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"3000000000\"");
        chamber = filled(chamber(), 3_000_000_001L, Long.MAX_VALUE);
        world.tick(100);
        assertEquals(List.of(1L, 6_000_000_000L), contents(chamber), "amounts past the int range are exact");
    }

    @Test
    void disabledExcludedOrSharedMachinesRunOneOperation() {
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"");
        // With native recipes off, one operation runs: 63 ore, 2 dust. 20,000 J covers a single
        // 5,000 J operation.
        host.reload(SERVER, "[nativeMekanismRecipes]\nenabled = false");
        assertEquals(List.of(63L, 2L), run(64, 20_000, 0));
        host.reload(SERVER, "");
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"\nexcludedMachines = [\"mekanism:enrichment_chamber\"]");
        assertEquals(List.of(63L, 2L), run(64, 20_000, 0));
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"");
        // A chamber that implements SharedParallelismConsumer also runs only one operation, even
        // with multiplier 8.
        TileEntityEnrichmentChamber shared = new Shared(new BlockPos(x++, 0, 0));
        world.level.setBlockEntity(shared);
        // Ticked before filling, as chamber() does, so the takeover happens first.
        world.tick(1);
        filled(shared, 64, 20_000);
        world.tick(100);
        assertEquals(List.of(63L, 2L), contents(shared));
    }

    @Test
    void thePlannedBatchSurvivesSaveAndLoad() {
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"");
        TileEntityEnrichmentChamber chamber = filled(chamber(), 64, 150);
        // Energy of 150 J limits the planned batch to 3 operations.
        world.tick(2);
        CompoundTag saved = chamber.saveWithoutMetadata(world.level.registryAccess());
        // The batch is saved in a compound list, tag type 10, with the amount as a decimal string
        // so it is not bounded by a long.
        assertEquals("3", saved.getList("parallelapi:batches", 10).getCompound(0).getString("amount"));
        TileEntityEnrichmentChamber loaded = chamber();
        // A fresh chamber at another column. Refilling its energy leaves the loaded batch at 3,
        // giving the same 61 and 6.
        loaded.loadWithComponents(saved, world.level.registryAccess());
        filled(loaded, 0, Long.MAX_VALUE);
        world.tick(99);
        assertEquals(List.of(61L, 6L), contents(loaded));
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // unjoined, a certain batch rolls 2^31 times
    void aChanceSawmillRecipeIsCappedAt64RollsAndACertainOneScalesExactly() {
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"3000000000\"");
        List<IInventorySlot> chance = sawmill(MekanismWorld.LOG, 100), certain = sawmill(MekanismWorld.PLANKS, 3_000_000_000L);
        world.tick(100);
        // The chance recipe uses only 64 logs (100 − 64 = 36), with 384 = 64 × 6 planks in the
        // primary output. The secondary holds at most 64.
        assertEquals(List.of(36L, 384L), List.of(amount(chance.get(0)), amount(chance.get(1))));
        assertTrue(amount(chance.get(2)) <= 64);
        // The certain recipe consumes all 3·10^9 planks and fills both outputs with exactly
        // 3·10^9.
        assertEquals(List.of(0L, 3_000_000_000L, 3_000_000_000L), certain.stream().map(NativeRecipeBatchTest::amount).toList());
    }

    @Test
    void aConstantChemicalRecipeChargesItsChemicalExactlyPastTheLongRange() {
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"");
        TileEntityChemicalInjectionChamber chamber = world.placeMachine(MekanismWorld.INJECTION_TYPE, new BlockPos(x++, 0, 0));
        world.tick(1);
        // Set after the takeover tick. Eight operations need 8 × 2^61 = 2^64, which is past the
        // long range.
        chamber.chemicalPerTick = 1L << 61;
        IChemicalTank tank = chamber.getChemicalTanks(null).getFirst();
        insert(tank, ChemicalStack.of(MekanismWorld.HYDROGEN_CHLORIDE, 1), BigInteger.TWO.pow(64).add(BigInteger.valueOf(5)));
        insert(chamber.getInventorySlots(null).getFirst(), new ItemStack(MekanismWorld.ORE), BigInteger.valueOf(64));
        energize(chamber.getEnergyContainer(), Long.MAX_VALUE);
        // Of the tank's 2^64+5 the first tick charges 2^64 and the second charges nothing, leaving
        // 5.
        world.tick(2);
        assertEquals(5L, amount(tank), "8 operations × 2^61 charged on the first tick, none on the second");
    }

    private List<IInventorySlot> sawmill(Item input, long count) {
        TileEntityPrecisionSawmill sawmill = world.placeMachine(MekanismWorld.SAWMILL_TYPE, new BlockPos(x++, 0, 0));
        world.tick(1);
        insert(sawmill.slots().getFirst(), new ItemStack(input), BigInteger.valueOf(count));
        energize(sawmill.getEnergyContainer(), Long.MAX_VALUE);
        // The returned slots are read as input (0), primary output (1) and secondary output (2).
        return sawmill.slots();
    }

    private List<Long> run(long ore, long joules, long outputs) {
        TileEntityEnrichmentChamber chamber = filled(chamber(), ore, joules);
        // An outputs value of 0 leaves the output empty when exact storage is off, because insert
        // skips non-positive amounts there.
        insert(chamber.getOutputSlot(), new ItemStack(MekanismWorld.DUST), BigInteger.valueOf(outputs));
        world.tick(100);
        return contents(chamber);
    }

    /** Places a chamber and lets its first tick take it over. */
    private TileEntityEnrichmentChamber chamber() {
        TileEntityEnrichmentChamber chamber = world.chamber(new BlockPos(x++, 0, 0));
        world.tick(1);
        return chamber;
    }

    private static TileEntityEnrichmentChamber filled(TileEntityEnrichmentChamber chamber, long ore, long joules) {
        insert(chamber.getInputSlot(), new ItemStack(MekanismWorld.ORE), BigInteger.valueOf(ore));
        energize(chamber.getEnergyContainer(), joules);
        return chamber;
    }

    private static void energize(IEnergyContainer container, long joules) {
        // Goes through the exact store only when it is on; otherwise the container takes a long
        // joule count.
        if (container instanceof NativeEnergyStorage exact && exact.parallelapi$energyEnabled()) {
            exact.parallelapi$insertEnergy(BigNumberValues.of(BigInteger.valueOf(joules)), false, AutomationType.INTERNAL);
        } else {
            container.insert(joules, Action.EXECUTE, AutomationType.INTERNAL);
        }
    }

    /** Fills through the exact store, or (when exact storage is off) through the slot. */
    @SuppressWarnings("unchecked")
    private static <T> void insert(Object store, T resource, BigInteger amount) {
        // Asserts that the full amount was accepted, so a short fill fails at once rather than
        // skewing the counts.
        if (store instanceof NativeResourceStorage<?> exact && exact.parallelapi$isEnabled()) {
            assertEquals(amount, ((NativeResourceStorage<T>) exact).parallelapi$insert(resource, amount, false, AutomationType.INTERNAL));
        } else if (amount.signum() > 0) {
            ((IInventorySlot) store).insertItem(((ItemStack) resource).copyWithCount(amount.intValueExact()), Action.EXECUTE, AutomationType.INTERNAL);
        }
    }

    private static long amount(Object store) {
        // longValueExact throws if an amount exceeds the long range.
        return ((NativeResourceStorage<?>) store).parallelapi$amount().longValueExact();
    }

    private static List<Long> contents(TileEntityEnrichmentChamber chamber) {
        return List.of(amount(chamber.getInputSlot()), amount(chamber.getOutputSlot()));
    }

    private static BigInteger energy(TileEntityEnrichmentChamber chamber) {
        // Rounds the exact energy down to whole joules before it is compared.
        return NativeEnergyUnits.floor(((NativeEnergyStorage) chamber.getEnergyContainer()).parallelapi$energy());
    }

    private static final class Shared extends TileEntityEnrichmentChamber implements SharedParallelismConsumer {
        Shared(BlockPos pos) {
            super(MekanismWorld.CHAMBER_TYPE, pos, MekanismWorld.CHAMBER.defaultBlockState());
        }
    }
}
