/*
 * Tests the exact resource store of a taken-over AE inscriber. Each test starts with multiplier 8
 * and resets the config afterwards. The first test shows that the energy room follows the
 * multiplier live and that the item capability holds far more than a 64-item slot. The second
 * follows the exact stock through save and load, client sync, the packed paper drop, and
 * clearContent. stock reads the middle slot as a neighbour sees it, together with the stored AE.
 */
package icu.kudikan.parallelapi.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.blockentity.misc.InscriberBlockEntity;

import host.AeWorld;
import host.NeoForgeHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AeExactResourcesTest {
    private static final String TAKEOVER = "parallelapi-takeover.toml";
    private static final BlockState STATE = AeWorld.INSCRIBER_TYPE.getValidBlocks().iterator().next().defaultBlockState();
    private final NeoForgeHost host = NeoForgeHost.start();
    private final AeWorld world = new AeWorld(0);

    @BeforeEach
    void multiplier() {
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"8\"\n");
    }

    @AfterEach
    void restore() {
        host.reload(TAKEOVER, "");
    }

    @Test
    void energyBufferAndItemViewHoldMoreThanTheNativeMachine() {
        InscriberBlockEntity inscriber = new InscriberBlockEntity(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO, STATE);
        // This power is injected before placement, so it lands in the native buffer first.
        inscriber.injectAEPower(1000, Actionable.MODULATE);
        world.place(inscriber);
        // The takeover moved the native 1000 AE into the exact buffer, whose room is 1600 AE x 8.
        assertEquals(1000, inscriber.getInternalCurrentPower());
        // 1600 AE × 8 = 12 800 AE of room.
        assertEquals(12_800, inscriber.getInternalMaxPower());
        host.reload(TAKEOVER, "[takeover]\ndefaultMultiplier = \"3\"\n");
        // Reloading the config changes the room of the machine that is already placed.
        assertEquals(4_800, inscriber.getInternalMaxPower(), "the room follows the multiplier");
        // 1000 AE is stored and 3800 more fits, so 996 200 of the million is returned.
        assertEquals(1_000_000 - 3_800, inscriber.injectAEPower(1_000_000, Actionable.MODULATE));
        assertEquals(4_800, inscriber.getInternalCurrentPower());

        IItemHandler items = items(inscriber);
        assertTrue(items.insertItem(2, new ItemStack(AeWorld.SILICON, 1000), false).isEmpty());
        // The capability reports all 1000 items, while the native inventory holds only the 64
        // physical ones.
        assertEquals(1000, items.getStackInSlot(2).getCount());
        assertEquals(64, inscriber.getInternalInventory().getStackInSlot(2).getCount());
        assertEquals(Integer.MAX_VALUE, items.getSlotLimit(2));
        // Slot 3 is the output slot and hands back all five items.
        assertEquals(5, items.insertItem(3, new ItemStack(AeWorld.PRINTED, 5), false).getCount(), "the output slot takes nothing");

        // With separate sides the top face maps slot i to exact slot 4i: AE's whole inventory there
        // would reach past the four exact slots, so it keeps AE's handler.
        InscriberBlockEntity separate = new InscriberBlockEntity(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO.east(), STATE);
        CompoundTag sides = new CompoundTag();
        sides.putBoolean("separateSides", true);
        separate.loadWithComponents(sides, world.level.registryAccess());
        world.place(separate);
        IItemHandler whole = separate.getInternalInventory().toItemHandler();
        assertTrue(AeExactInventory.wrap(separate, separate.getTop(), whole).getStackInSlot(1).isEmpty());
    }

    @Test
    void exactStockAndEnergyGoThroughSaveSyncTheDropPaperAndClear() {
        InscriberBlockEntity inscriber = world.place(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO);
        inscriber.injectAEPower(5000, Actionable.MODULATE);
        items(inscriber).insertItem(2, new ItemStack(AeWorld.SILICON, 1000), false);

        CompoundTag saved = inscriber.saveWithoutMetadata(world.level.registryAccess());
        // The native power field is saved as 0, yet the loaded copy gets its 5000 AE back, so the
        // exact energy travels in another part of the tag.
        assertEquals(0, saved.getDouble("internalCurrentPower"));
        InscriberBlockEntity loaded = new InscriberBlockEntity(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO.east(), STATE);
        loaded.loadWithComponents(saved, world.level.registryAccess());
        world.place(loaded);
        assertEquals(List.of(1000, 5000), stock(loaded));

        InscriberBlockEntity client = new InscriberBlockEntity(AeWorld.INSCRIBER_TYPE, BlockPos.ZERO, STATE);
        // A client-side level. The update packet carries only the exact part, so 936 items arrive
        // rather than 1000.
        client.setLevel(new Level(true));
        assertTrue(client.handleUpdateData(inscriber.getUpdateData()));
        assertEquals(List.of(1000 - 64, 5000), stock(client), "the exact part (AE2 syncs no physical slots here)");

        List<ItemStack> drops = new ArrayList<>();
        inscriber.addAdditionalDrops(world.level, BlockPos.ZERO, drops);
        List<ItemStack> papers = drops.stream().filter(AeResourceDrops::isPacked).toList();
        assertEquals(1, papers.size());
        ItemStack paper = papers.getFirst();
        assertEquals("AE machine resources", paper.get(DataComponents.CUSTOM_NAME).getString());
        // The paper does not stack, so each paper carries exactly one machine's resources.
        assertEquals(1, paper.getMaxStackSize());

        // The empty anonymous subclass makes this machine a different class from the one the paper
        // came from.
        InscriberBlockEntity other = world.place(new InscriberBlockEntity(AeWorld.INSCRIBER_TYPE, new BlockPos(2, 0, 0),
                STATE) { });
        assertEquals(paper.getCount(), items(other).insertItem(0, paper, false).getCount(), "another class refuses it");
        assertEquals(List.of(0, 0), stock(other));
        // loaded still holds stock, so the single paper comes back unused.
        assertEquals(1, items(loaded).insertItem(0, paper, false).getCount(), "a machine that holds something refuses it");
        InscriberBlockEntity empty = world.place(AeWorld.INSCRIBER_TYPE, new BlockPos(3, 0, 0));
        // The empty machine takes the paper and receives 936 items and 5000 AE.
        assertTrue(items(empty).insertItem(0, paper, false).isEmpty());
        assertEquals(List.of(1000 - 64, 5000), stock(empty), "the physical 64 drop as items of their own");

        // clearContent empties the exact items and energy, so no paper drops afterwards.
        inscriber.clearContent();
        assertEquals(List.of(0, 0), stock(inscriber));
        drops.clear();
        inscriber.addAdditionalDrops(world.level, BlockPos.ZERO, drops);
        assertEquals(List.of(), drops);
    }

    private IItemHandler items(InscriberBlockEntity inscriber) {
        return world.level.getCapability(Capabilities.ItemHandler.BLOCK, inscriber.getBlockPos(), Direction.UP);
    }

    /** The middle slot's count as an adjacent block sees it, and the stored AE. */
    private static List<Integer> stock(InscriberBlockEntity inscriber) {
        // The cast truncates any fractional AE.
        return List.of(inscriber.getExposedItemHandler(Direction.UP).getStackInSlot(2).getCount(), (int) inscriber.getInternalCurrentPower());
    }
}
