/*
 * Checks that an AE2 inscriber, under a takeover multiplier of 8, takes on a batch of up to 8
 * operations with each press and pays the whole batch's energy at the start. The batch is smaller
 * when there are fewer inputs or less grid energy. Each case builds an AeWorld holding a given
 * amount of grid power, places an inscriber, and loads its slots with fill. It then ticks and
 * reads the middle slot, the inscriber's internal power and the output seen through an adjacent
 * block's item capability. The before and after hooks reload the config files, so each test starts
 * from the same settings.
 */
package icu.kudikan.parallelapi.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appeng.api.inventories.InternalInventory;
import appeng.blockentity.misc.InscriberBlockEntity;

import host.AeWorld;
import host.NeoForgeHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InscriberBatchTest {
    /**
     * The takeover file holds the multiplier. The server file holds the ae2Recipes switch that the
     * second test turns off.
     */
    private static final String TAKEOVER = "parallelapi-takeover.toml", SERVER = "parallelapi-server.toml";
    /** One operation at speed 2 (no speed card): 10 AE x 2 per step, (200 + 2) / 2 = 101 steps. */
    private static final double PER_OPERATION = 10 * 2 * 101;
    /**
     * The inscriber's own buffer is refilled to this level on the same tick that the batch is
     * paid, so the first test expects internal power to equal it.
     */
    private static final double NATIVE_CAPACITY = 1600;
    private final NeoForgeHost host = NeoForgeHost.start();

    @BeforeEach
    void multiplier() {
        // The multiplier is written as a quoted string, not a TOML number.
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"\n");
    }

    @AfterEach
    void restore() {
        // Empty text returns each file to its defaults, so a multiplier or switch set in one test
        // does not carry into the next.
        host.reload(TAKEOVER, "");
        host.reload(SERVER, "");
    }

    @Test
    void onePressMakesEightOutputsWithTheBatchEnergyPaidUpFront() {
        AeWorld world = new AeWorld(1e6);
        // One inscribe press in the top slot, none in the bottom, and 8 silicon in the middle
        // slot.
        InscriberBlockEntity inscriber = fill(world.place(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO), 8, 1, 0);
        world.tick(1);
        // The grid gave the batch's cost plus a native buffer's worth; the batch was paid from it at once.
        double drawn = 1e6 - world.grid.getEnergyService().getStoredPower();
        // 8 × 2020 = 16160 AE for the batch, plus 1600 for the buffer, gives 17760 AE drawn on the
        // first tick.
        assertEquals(8 * PER_OPERATION + NATIVE_CAPACITY, drawn);
        assertEquals(NATIVE_CAPACITY, inscriber.getInternalCurrentPower());
        // Slot 2 is the middle input, so a count of 0 means every input went into the batch at
        // once.
        assertEquals(0, inscriber.getInternalInventory().getStackInSlot(2).getCount(), "all 8 inputs taken at the start");

        // Together with the first tick that makes 108 ticks with no output yet. The next tick, the
        // 109th, brings all 8 out.
        world.tick(107);
        assertEquals(0, output(world, inscriber), "the press smashes after 101 ticks and puts out 8 ticks later");
        world.tick(1);
        assertEquals(8, output(world, inscriber));
        assertEquals(1, inscriber.getInternalInventory().getStackInSlot(0).getCount(), "an inscribe press is kept");
        world.tick(20);
        // Twenty further ticks leave the grid total unchanged, so the batch costs nothing after
        // its up-front payment.
        assertEquals(drawn, 1e6 - world.grid.getEnergyService().getStoredPower(), "nothing more is drawn for the batch");
        assertEquals(8, output(world, inscriber));
    }

    @Test
    void fewerInputsOrEnergyGiveASmallerBatchAndTheSwitchGivesOne() {
        assertEquals(5, batch(5, 1, 0, 1e6), "middle inputs");
        // Two presses in the top slot cap the batch at 2, even though the middle and bottom slots
        // hold 8 each.
        assertEquals(2, batch(8, 2, 8, 1e6), "a press recipe uses top and bottom too");
        // 6560 AE pays for 3 operations (6060) but not 4 (8080), so the batch is 3.
        assertEquals(3, batch(8, 1, 0, 3 * PER_OPERATION + 500), "energy on the grid");
        // 2019 AE is one short of a single operation, so no input is taken at all.
        assertEquals(0, batch(8, 1, 0, PER_OPERATION - 1));
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"1\"\n");
        assertEquals(1, batch(12, 1, 0, 1e6), "multiplier 1: one operation per press, though it costs more than the 1600 AE buffer");

        AeWorld world = new AeWorld(1e6);
        InscriberBlockEntity takenOver = world.place(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO);
        // This first tick takes the machine over while the switch is still on. The switch is
        // turned off only afterwards.
        world.tick(1);
        host.reload(SERVER, "[ae2Recipes]\ninscriberEnabled = false\n");
        fill(takenOver, 8, 1, 0);
        world.tick(1);
        // The machine taken over earlier keeps working, but with the switch off it takes one input
        // per press.
        assertEquals(7, takenOver.getInternalInventory().getStackInSlot(2).getCount(), "a machine taken over before presses one");
        InscriberBlockEntity fresh = fill(world.place(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO.east()), 8, 1, 0);
        world.tick(109);
        assertEquals(1, output(world, fresh), "a new machine is left to AE2, one operation per press");
        assertEquals(7, fresh.getInternalInventory().getStackInSlot(2).getCount());
    }

    /** How many operations one press of a fresh inscriber takes on (middle inputs used on its first tick). */
    private static int batch(int middle, int top, int bottom, double energy) {
        AeWorld world = new AeWorld(energy);
        InscriberBlockEntity inscriber = fill(world.place(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO), middle, top, bottom);
        world.tick(1);
        // Inputs consumed on the first tick equal the operations taken on, because each operation
        // uses one middle item.
        return middle - inscriber.getInternalInventory().getStackInSlot(2).getCount();
    }

    /**
     * Writes the slots directly: 0 is the top press, 1 the bottom press, 2 the middle input. It
     * returns the same inscriber so a call can wrap place.
     */
    private static InscriberBlockEntity fill(InscriberBlockEntity inscriber, int middle, int top, int bottom) {
        InternalInventory inventory = inscriber.getInternalInventory();
        inventory.setItemDirect(0, new ItemStack(AeWorld.PRESS, top));
        inventory.setItemDirect(1, new ItemStack(AeWorld.PRESS, bottom));
        inventory.setItemDirect(2, new ItemStack(AeWorld.SILICON, middle));
        return inscriber;
    }

    /** The output that an adjacent block sees. */
    private static int output(AeWorld world, InscriberBlockEntity inscriber) {
        // The view from the north side puts the output at index 3. The count of that stack is what
        // a neighbouring block could pull.
        IItemHandler items = world.level.getCapability(Capabilities.ItemHandler.BLOCK, inscriber.getBlockPos(), Direction.NORTH);
        return items.getStackInSlot(3).getCount();
    }
}
