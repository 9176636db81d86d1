/*
 * Tests ExtendedAE machines and a third-party saw under the takeover with multiplier 8, which is
 * reset after each test. Each scenario builds its own AeWorld with a given energy supply, and
 * machines are placed at increasing x from a static counter so that positions never repeat. total
 * adds a machine's physical slot 0 count to one exact slot's count. The tests cover per-lane
 * batching in the four-lane inscriber, cutter batches limited by stock, energy and the recipe
 * test, export of exact output, virtual fluid in the crystal assembler, and exact stock kept
 * across save and load.
 */
package icu.kudikan.parallelapi.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import com.glodblock.github.extendedae.common.me.InscriberThread;
import com.glodblock.github.extendedae.common.tileentities.TileCircuitCutter;
import com.glodblock.github.extendedae.common.tileentities.TileCrystalAssembler;
import com.glodblock.github.extendedae.common.tileentities.TileExInscriber;
import com.glodblock.github.extendedae.util.FCUtil;

import host.AeWorld;
import host.NeoForgeHost;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExtendedAeMachinesTest {
    private static final String TAKEOVER = "parallelapi-takeover.toml";
    private final NeoForgeHost host = NeoForgeHost.start();
    /**
     * Static, because JUnit creates a new instance for each test; an instance field would start
     * again at zero.
     */
    private static int x;

    @BeforeEach
    void multiplierEight() {
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"");
    }

    @AfterEach
    void restore() {
        host.reload(TAKEOVER, "");
    }

    @Test
    void eachExtendedInscriberLaneBatchesByItsOwnInputs() {
        AeWorld world = new AeWorld(1e7);
        TileExInscriber inscriber = world.place(AeWorld.EX_INSCRIBER_TYPE, new BlockPos(x++, 0, 0));
        // Each lane crafts min(silicon, 8), giving 8, 3, 8 and 1 outputs and leaving one silicon
        // in lane 2 (9 − 8).
        int[] silicon = {8, 3, 9, 1};
        for (int lane = 0; lane < 4; lane++) {
            inscriber.getIndexInventory(lane).setItemDirect(0, new ItemStack(AeWorld.PRESS));
            inscriber.getIndexInventory(lane).setItemDirect(2, new ItemStack(AeWorld.SILICON, silicon[lane]));
        }
        world.tick(112);
        assertEquals(List.of(8, 3, 8, 1), IntStream.range(0, 4).mapToObj(lane -> inscriber.getIndexInventory(lane).getStackInSlot(3).getCount()).toList());
        assertEquals(List.of(0, 0, 1, 0), IntStream.range(0, 4).mapToObj(lane -> inscriber.getIndexInventory(lane).getStackInSlot(2).getCount()).toList());
        // A thread built outside the managed host is rejected when it ticks.
        assertThrows(IllegalStateException.class, () -> new InscriberThread(inscriber).tick(), "a managed host must own the thread it ticks");
    }

    @Test
    void aCircuitCutterBatchUsesPhysicalAndVirtualStockAsFarAsEnergyAndTheExactRecipeTestAllow() {
        // 20 blocks -> 9 plates; 100 blocks are 64 physical + 36 virtual; 1000 AE per operation.
        assertEquals(List.of(0L, 45L), cut(AeWorld.BLOCK, 100, 1e7), "five crafts at once under the multiplier 8");
        // 3500 AE pays for three operations at 1000 AE each: 60 blocks are used, 40 remain and 27
        // plates are made.
        assertEquals(List.of(40L, 27L), cut(AeWorld.BLOCK, 100, 3500), "energy for three");
        // 100 cores -> 1 chip: more than the physical slot holds, so only the exact stock passes the recipe test.
        assertEquals(List.of(99L, 0L), cut(AeWorld.CORE, 99, 1e7));
        assertEquals(List.of(0L, 1L), cut(AeWorld.CORE, 100, 1e7));
    }

    @Test
    void autoExportPushesTheExactOutputToANeighbour() {
        AeWorld world = new AeWorld(1e7);
        TileCircuitCutter cutter = filledCutter(world, AeWorld.BLOCK, 160);
        world.tick(110);
        // 160 blocks are 8 crafts, and 8 × 9 = 72 plates.
        assertEquals(72L, total(cutter, cutter.getOutput(), 1), "64 physical + 8 virtual plates");
        AeWorld.Chest chest = world.place(AeWorld.CHEST_TYPE, cutter.getBlockPos().east());
        // The chest is filled so that it has room for only 10 plates, as the next assertion
        // measures.
        for (int slot = 0; slot < 3; slot++) chest.stacks.set(slot, new ItemStack(AeWorld.DUST, 64));
        chest.stacks.set(3, new ItemStack(AeWorld.PLATE, 54));
        EnumSet<Direction> sides = EnumSet.allOf(Direction.class);
        assertTrue(FCUtil.ejectInv(world.level, cutter.getBlockPos(), cutter.getOutput(), sides, null));
        assertEquals(62L, total(cutter, cutter.getOutput(), 1), "the neighbour took 10");
        // Once the chest is emptied, a single push moves all 62 plates.
        for (int slot = 0; slot < 4; slot++) chest.stacks.set(slot, ItemStack.EMPTY);
        assertTrue(FCUtil.ejectInv(world.level, cutter.getBlockPos(), cutter.getOutput(), sides, null));
        assertEquals(List.of(62, 0L), List.of(chest.total(), total(cutter, cutter.getOutput(), 1)), "one push takes physical and virtual");
    }

    @Test
    void fluidInsertedIntoTheCrystalAssemblerTankLandsExactlyInItsVirtualFluid() {
        AeWorld world = new AeWorld(1e7);
        TileCrystalAssembler assembler = world.place(AeWorld.ASSEMBLER_TYPE, new BlockPos(x++, 0, 0));
        AEFluidKey water = AEFluidKey.of(new FluidStack(Fluids.WATER, 1));
        // 5 × 10^9 mB is past the int range; both the simulated and the real insert report the
        // full amount.
        assertEquals(5_000_000_000L, assembler.getTank().insert(0, water, 5_000_000_000L, Actionable.SIMULATE));
        assertEquals(5_000_000_000L, assembler.getTank().insert(0, water, 5_000_000_000L, Actionable.MODULATE));
        // The tank slot takes fluid only, so an item key is refused.
        assertEquals(0L, assembler.getTank().insert(0, AEItemKey.of(new ItemStack(AeWorld.DUST)), 5, Actionable.MODULATE));
        assertEquals(BigInteger.valueOf(5_000_000_000L), exact(assembler).fluid.count(), "a simulated insert changes nothing");
        assertNull(assembler.getTank().getStack(0));
        assembler.getInput().setItemDirect(0, new ItemStack(AeWorld.DUST, 16));
        world.tick(110);
        // 16 dust makes 8 crystals and uses 8000 mB of water, 1000 mB per crystal.
        assertEquals(8, assembler.getOutput().getStackInSlot(0).getCount(), "8 crystals from 16 dust and the virtual water");
        assertEquals(BigInteger.valueOf(5_000_000_000L - 8000), exact(assembler).fluid.count());

        // An excluded machine keeps the native tank, so an insert is capped at TANK_CAPACITY.
        host.reload(TAKEOVER, "[takeover]\nexcludedMachines = [\"extendedae:crystal_assembler\"]");
        TileCrystalAssembler unmanaged = world.place(AeWorld.ASSEMBLER_TYPE, new BlockPos(x++, 0, 0));
        assertEquals(TileCrystalAssembler.TANK_CAPACITY, unmanaged.getTank().insert(0, water, 5_000_000_000L, Actionable.MODULATE));
    }

    @Test
    void aThirdPartyRecipeMachineIsBatchedAndKeepsItsExactStockAcrossSaveAndLoad() {
        AeWorld world = new AeWorld(1e7);
        AeWorld.Saw saw = world.place(AeWorld.SAW_TYPE, new BlockPos(x++, 0, 0));
        assertTrue(AeExactAccess.dynamic(saw) && AeExactAccess.managed(saw));
        world.level.getCapability(Capabilities.ItemHandler.BLOCK, saw.getBlockPos(), Direction.UP).insertItem(0, new ItemStack(AeWorld.BLOCK, 160), false);
        world.tick(45);
        // 160 blocks are 8 crafts of 20 blocks, giving 72 plates.
        assertEquals(List.of(0L, 72L), List.of(total(saw, saw.getInput(), 0), total(saw, saw.getOutput(), 1)), "8 crafts of 20 blocks at once");
        AeWorld.Saw loaded = new AeWorld.Saw(AeWorld.SAW_TYPE, new BlockPos(x++, 0, 0), saw.getBlockState());
        world.level.setBlockEntity(loaded);
        loaded.loadWithComponents(saw.saveWithoutMetadata(world.level.registryAccess()), world.level.registryAccess());
        // 72 − 64 physical = 8 plates held in exact slot 1.
        assertEquals(BigInteger.valueOf(8), exact(loaded).items[1].count(), "the virtual output is kept");
    }

    /** A managed cutter given {@code count} items through its item capability, after 110 ticks: [input, output]. */
    private List<Long> cut(Item item, int count, double energy) {
        AeWorld world = new AeWorld(energy);
        TileCircuitCutter cutter = filledCutter(world, item, count);
        world.tick(110);
        return List.of(total(cutter, cutter.getInput(), 0), total(cutter, cutter.getOutput(), 1));
    }

    private static TileCircuitCutter filledCutter(AeWorld world, Item item, int count) {
        TileCircuitCutter cutter = world.place(AeWorld.CUTTER_TYPE, new BlockPos(x++, 0, 0));
        ItemStack left = world.level.getCapability(Capabilities.ItemHandler.BLOCK, cutter.getBlockPos(), Direction.UP)
                .insertItem(0, new ItemStack(item, count), false);
        assertTrue(left.isEmpty());
        // Anything above the 64 physical items goes to exact slot 0, so 100 inserted leaves 36
        // there.
        assertEquals(count > 64 ? BigInteger.valueOf(count - 64) : BigInteger.ZERO, exact(cutter).items[0].count());
        return cutter;
    }

    private static long total(Object machine, InternalInventory physical, int exactSlot) {
        // longValueExact throws ArithmeticException if an exact count exceeds the long range.
        return physical.getStackInSlot(0).getCount() + exact(machine).items[exactSlot].count().longValueExact();
    }

    private static AeExactResources exact(Object machine) {
        return AeExactAccess.resources(machine);
    }
}
