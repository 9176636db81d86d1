/*
 * Checks that taken-over Mekanism factories hold item, fluid, chemical and energy amounts as exact
 * BigIntegers past the int and long ranges. Mekanism's own int and long views report clamped
 * values, and changes made through those views land on the exact amount. The tests cover a full
 * save and load, an old save taken into exact storage on its first tick, the dropped item carrying
 * exact contents, sorting across lanes, and upgrade data. Each test places a factory and ticks it
 * once before using the exact methods. The helpers at the end cast Mekanism slots, tanks and
 * containers to parallelapi's storage types to reach those methods. assertExact compares four
 * amounts in one assertion.
 */
package icu.kudikan.parallelapi.mekanism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import host.MekanismWorld;
import host.NeoForgeHost;
import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.registries.MekanismDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.energy.BigNumber;

class NativeExactStorageTest {
    /**
     * Started once for the class and shared by every test. The hooks set and clear the takeover
     * file around each one.
     */
    private static final NeoForgeHost HOST = NeoForgeHost.start();
    private static final String TAKEOVER = "parallelapi-takeover.toml";
    /**
     * The factories in these tests are placed at or next to this position.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /** Past a long: 2^70 + 7. The multiplier 10^20 lets every store of the factory hold it. */
    private static final BigInteger HUGE = BigInteger.TWO.pow(70).add(BigInteger.valueOf(7));

    private final MekanismWorld world = new MekanismWorld();
    private final HolderLookup.Provider lookup = world.level.registryAccess();

    @BeforeEach
    void multiplier() { HOST.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"100000000000000000000\"\n"); }

    @AfterEach
    void restore() { HOST.reload(TAKEOVER, ""); }

    @Test
    void takenOverMachineHoldsExactAmountsThroughIntAndLongViewsAndSaveLoad() {
        // An old save: contents of a machine that was never taken over carry no parallelapi keys.
        MekanismWorld.Factory old = world.factory(POS.east());
        // This factory is never ticked. Its contents go in through Mekanism's int and long
        // methods: 40 dust in lane 0's output, 900 mB of water, 1000 J.
        old.getProcessInfo(0).outputSlot().insertItem(new ItemStack(MekanismWorld.DUST, 40), Action.EXECUTE, AutomationType.INTERNAL);
        old.getFluidTanks(null).getFirst().insert(new FluidStack(Fluids.WATER, 900), Action.EXECUTE, AutomationType.EXTERNAL);
        old.getEnergyContainer().insert(1_000L, Action.EXECUTE, AutomationType.EXTERNAL);
        CompoundTag legacy = old.saveWithFullMetadata(lookup);
        // The saved tag is checked to contain no parallelapi key, so it stands for a save from
        // before takeover.
        assertFalse(legacy.toString().contains("parallelapi:"));

        MekanismWorld.Factory machine = world.factory(POS);
        // The tick takes the new factory over before any exact insert is made.
        world.tick(1);
        IInventorySlot slot = machine.getProcessInfo(0).inputSlot();
        IExtendedFluidTank tank = machine.getFluidTanks(null).getFirst();
        IChemicalTank gas = machine.getChemicalTanks(null).getFirst();
        MachineEnergyContainer energy = machine.getEnergyContainer();
        // Each exact insert reports the amount it accepted. All of HUGE is accepted by every
        // store.
        assertEquals(HUGE, items(slot).parallelapi$insert(new ItemStack(MekanismWorld.ORE), HUGE, false, AutomationType.EXTERNAL));
        assertEquals(HUGE, fluid(tank).parallelapi$insert(new FluidStack(Fluids.WATER, 1), HUGE, false, AutomationType.EXTERNAL));
        assertEquals(HUGE, chemical(gas).parallelapi$insert(ChemicalStack.of(MekanismWorld.HYDROGEN, 1), HUGE, false, AutomationType.EXTERNAL));
        assertEquals(HUGE, energy(energy).parallelapi$insertEnergy(BigNumber.valueOf(HUGE), false, AutomationType.EXTERNAL).getExactEnergy().orElseThrow());

        // The int and long views clamp; a plain extract takes at most one stack and is taken off the exact amount.
        assertEquals(Integer.MAX_VALUE, slot.getCount());
        // The visible stack is capped at one full stack of 64, while getCount clamps to the int
        // range.
        assertEquals(64, slot.getStack().getCount());
        // A request for 1000 items returns only the 64 in one stack. Those 64 are taken off the
        // exact amount.
        assertEquals(64, slot.extractItem(1_000, Action.EXECUTE, AutomationType.INTERNAL).getCount());
        assertEquals(Integer.MAX_VALUE, tank.getFluidAmount());
        assertEquals(Integer.MAX_VALUE, tank.getCapacity());
        // The fluid extract of 1000 mB is taken off the exact amount in full.
        assertEquals(1_000, tank.extract(1_000, Action.EXECUTE, AutomationType.EXTERNAL).getAmount());
        assertEquals(Long.MAX_VALUE, gas.getStored());
        assertEquals(Long.MAX_VALUE, gas.getCapacity());
        // The tank reports Long.MAX_VALUE as both stored and capacity, yet it still accepts all 5
        // more, because the exact capacity is far larger.
        assertTrue(gas.insert(ChemicalStack.of(MekanismWorld.HYDROGEN, 5), Action.EXECUTE, AutomationType.EXTERNAL).isEmpty());
        assertEquals(Long.MAX_VALUE, energy.getEnergy());
        assertEquals(Long.MAX_VALUE, energy.getMaxEnergy());
        // Taking 300 J and then adding 20 J leaves HUGE − 280 exactly. The empty remainder on the
        // insert means all 20 J went in.
        assertEquals(300L, energy.extract(300L, Action.EXECUTE, AutomationType.INTERNAL));
        assertEquals(0L, energy.insert(20L, Action.EXECUTE, AutomationType.EXTERNAL));
        // Slot index 0 is lane 0's input: HUGE − 64 items, HUGE − 1000 mB, HUGE + 5 hydrogen and
        // HUGE − 280 J.
        assertExact(machine, 0, HUGE.subtract(BigInteger.valueOf(64)), HUGE.subtract(BigInteger.valueOf(1_000)),
                HUGE.add(BigInteger.valueOf(5)), HUGE.subtract(BigInteger.valueOf(280)));
        // The exact energy capacity is 2 × 10^24 J, which equals 10^20 × 20 000 J.
        assertEquals(new BigInteger("2000000000000000000000000"), energy(energy).parallelapi$energyCapacity().getExactEnergy().orElseThrow());

        // Saved and loaded with the block, the exact amounts come back.
        CompoundTag saved = machine.saveWithFullMetadata(lookup);
        // loadStatic builds a new block entity from the saved tag, so these amounts come from the
        // save rather than from the live factory.
        assertExact((MekanismWorld.Factory) BlockEntity.loadStatic(POS, machine.getBlockState(), saved, lookup), 0,
                HUGE.subtract(BigInteger.valueOf(64)), HUGE.subtract(BigInteger.valueOf(1_000)), HUGE.add(BigInteger.valueOf(5)),
                HUGE.subtract(BigInteger.valueOf(280)));

        // The old save loads as Mekanism loads it, and the first tick takes its contents into exact storage.
        world.level.setBlockEntity(BlockEntity.loadStatic(POS.east(), old.getBlockState(), legacy, lookup));
        // The first tick of the loaded old factory moves its Mekanism contents into exact storage.
        world.tick(1);
        MekanismWorld.Factory loaded = (MekanismWorld.Factory) world.level.getBlockEntity(POS.east());
        // Slot index 1 is lane 0's output, holding the 40 dust. The 900 mB of water and 1000 J
        // keep their values, and no hydrogen was ever added.
        assertExact(loaded, 1, BigInteger.valueOf(40), BigInteger.valueOf(900), BigInteger.ZERO, BigInteger.valueOf(1_000));
        // After takeover, the output slot's limit is the full int range instead of one stack.
        assertEquals(Integer.MAX_VALUE, loaded.getProcessInfo(0).outputSlot().getLimit(new ItemStack(MekanismWorld.DUST)));
    }

    @Test
    void brokenMachineCarriesExactContentsOnOneItemWithoutRadioactiveChemicals() {
        MekanismWorld.Factory machine = world.factory(POS);
        world.tick(1);
        items(machine.getProcessInfo(0).inputSlot()).parallelapi$insert(new ItemStack(MekanismWorld.ORE), HUGE, false, AutomationType.EXTERNAL);
        fluid(machine.getFluidTanks(null).getFirst()).parallelapi$insert(new FluidStack(Fluids.WATER, 1), HUGE, false, AutomationType.EXTERNAL);
        // Chemical tank 0 holds hydrogen and tank 1 holds waste. Both inserts pass a null
        // automation type.
        chemical(machine.getChemicalTanks(null).getFirst()).parallelapi$insert(ChemicalStack.of(MekanismWorld.HYDROGEN, 1), HUGE, false, null);
        chemical(machine.getChemicalTanks(null).get(1)).parallelapi$insert(ChemicalStack.of(MekanismWorld.WASTE, 1), HUGE, false, null);
        energy(machine.getEnergyContainer()).parallelapi$insertEnergy(BigNumber.valueOf(HUGE), false, AutomationType.EXTERNAL);

        // The true flag makes the block drop its item.
        world.level.destroyBlock(POS, true);
        List<ItemStack> drops = world.level.getDroppedItems();
        // Only one drop, the factory item, is expected even though every store holds far more than
        // a stack.
        assertEquals(1, drops.size());
        ItemStack item = drops.getFirst();
        assertTrue(item.is(MekanismWorld.FACTORY_ITEM));
        // The exact contents travel in parallelapi's own data component, read here as a tag.
        CompoundTag exact = item.get(NativeStorageComponents.EXACT_STORAGE.get()).copyTag();
        // Radiation is on and the waste tank (index 1) is radioactive: only tank 0 is carried.
        assertEquals(1, exact.getList("chemicals", Tag.TAG_COMPOUND).size());
        // The one chemical entry kept is tank 0, hydrogen.
        assertEquals(0, exact.getList("chemicals", Tag.TAG_COMPOUND).getCompound(0).getInt("index"));

        // Mekanism's own component is left off, so what is restored comes from parallelapi's alone.
        item.remove(MekanismDataComponents.ATTACHED_CONTAINERS);
        // Placing the item rebuilds the factory from the exact component alone, since Mekanism's
        // container component was removed.
        var placed = (MekanismWorld.Factory) world.place(POS.above(), item);
        assertExact(placed, 0, HUGE, HUGE, HUGE, HUGE);
        // The waste tank was not carried, so it is empty after placing.
        assertTrue(placed.getChemicalTanks(null).get(1).isEmpty());
    }

    @Test
    void factorySortSpreadsExactTotalInWholeInputsAndUpgradeKeepsExactContents() {
        MekanismWorld.Factory factory = world.factory(POS);
        world.tick(1);
        // 10^21 operations of 3 clumps and 2 clumps over: 3 lanes of 333..333 operations, the spare operation on the first
        // lane and the 2 clumps on the next.
        BigInteger e21 = BigInteger.TEN.pow(21), total = e21.multiply(BigInteger.valueOf(3)).add(BigInteger.TWO);
        // 3 × 10^21 + 2 clumps are put into lane 0's input only, before sorting is switched on.
        items(factory.getProcessInfo(0).inputSlot()).parallelapi$insert(new ItemStack(MekanismWorld.CLUMP), total, false, AutomationType.EXTERNAL);
        factory.setSorting(true);
        world.tick(1);
        // 10^21 operations over 3 lanes give 333…333 each, with 1 left over. Lane 0 takes 333…334
        // operations, which is 10^21 + 2 clumps. Lane 1 takes 333…333 operations plus the 2 spare
        // clumps, which is 10^21 + 1. Lane 2 takes 10^21 − 1.
        assertEquals(List.of(e21.add(BigInteger.TWO), e21.add(BigInteger.ONE), e21.subtract(BigInteger.ONE)),
                List.of(amount(factory, 0), amount(factory, 1), amount(factory, 2)));

        // Lane 1's output is filled with HUGE dust to check that upgrade data keeps outputs per
        // lane.
        items(factory.getProcessInfo(1).outputSlot()).parallelapi$insert(new ItemStack(MekanismWorld.DUST), HUGE, false, AutomationType.INTERNAL);
        MekanismWorld.Factory upgraded = world.factory(POS.above());
        // A new factory takes the old one's upgrade data, as an in-place upgrade would.
        upgraded.parseUpgradeData(lookup, factory.getUpgradeData(lookup));
        assertEquals(HUGE, items(upgraded.getProcessInfo(1).outputSlot()).parallelapi$amount());
        // Lane 0's output stays empty, so the dust stays on lane 1 and is not gathered into the
        // first lane.
        assertTrue(upgraded.getProcessInfo(0).outputSlot().isEmpty());
        // Input lanes past one stack come back exact.
        assertEquals(List.of(e21.add(BigInteger.TWO), e21.add(BigInteger.ONE), e21.subtract(BigInteger.ONE)),
                List.of(amount(upgraded, 0), amount(upgraded, 1), amount(upgraded, 2)));
    }

    private static BigInteger amount(MekanismWorld.Factory factory, int lane) {
        // The exact count of the input slot in the given lane.
        return items(factory.getProcessInfo(lane).inputSlot()).parallelapi$amount();
    }

    /** The exact amounts of one slot (by index: lane 0 input, lane 0 output, ...), the fluid tank, chemical tank 0 and the energy. */
    private static void assertExact(MekanismWorld.Factory machine, int slot, BigInteger item, BigInteger fluid, BigInteger gas, BigInteger joules) {
        // Slots are indexed by getInventorySlots order. The fluid and energy entries always read
        // tank 0 and the single energy container.
        assertEquals(List.of(item, fluid, gas, joules), List.of(items(machine.getInventorySlots(null).get(slot)).parallelapi$amount(),
                fluid(machine.getFluidTanks(null).getFirst()).parallelapi$amount(),
                chemical(machine.getChemicalTanks(null).getFirst()).parallelapi$amount(),
                energy(machine.getEnergyContainer()).parallelapi$energy().getExactEnergy().orElseThrow()));
    }

    /**
     * These slots, tanks and containers also implement parallelapi's storage types, so the cast
     * reaches the exact BigInteger methods. A cast of anything else would throw
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static NativeResourceStorage<ItemStack> items(Object slot) { return (NativeResourceStorage<ItemStack>) slot; }

    @SuppressWarnings("unchecked")
    private static NativeResourceStorage<FluidStack> fluid(Object tank) { return (NativeResourceStorage<FluidStack>) tank; }

    @SuppressWarnings("unchecked")
    private static NativeResourceStorage<ChemicalStack> chemical(Object tank) { return (NativeResourceStorage<ChemicalStack>) tank; }

    /**
     * This gives the exact energy methods, which work in BigNumber rather than long.
     */
    private static NativeEnergyStorage energy(Object container) { return (NativeEnergyStorage) container; }
}
