/*
 * Checks how the takeover config selects machines and picks their multipliers. A machine rule
 * beats a mod rule, which beats the default, and providers multiply the result. An exclusion wins
 * over an inclusion. A registered controller family makes an add-on block entity selectable. An
 * invalid edit keeps the last valid rules, and with no valid rules nothing is taken over. A
 * selected machine that no family drives is reported only once. Two add-on blocks and block entity
 * types are registered statically under the addon namespace for these cases.
 */
package icu.kudikan.parallelapi.takeover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Set;

import host.MekanismWorld;
import host.NeoForgeHost;

import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.ParallelismProvider;
import icu.kudikan.parallelapi.ParallelismRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.config.ConfigTracker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RecipeTakeoverConfigTest {
    private static final String FILE = RecipeTakeoverConfig.FILE_NAME;
    /**
     * Registered once when the class loads; the addon namespace is what enabledMods = ["addon"]
     * matches.
     */
    private static final Block PRESS = Registry.register(BuiltInRegistries.BLOCK, "addon:press", new Block(BlockBehaviour.Properties.of()));
    private static final Block MILL = Registry.register(BuiltInRegistries.BLOCK, "addon:mill", new Block(BlockBehaviour.Properties.of()));
    private static final BlockEntityType<AddonPress> PRESS_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "addon:press",
            new BlockEntityType<>(AddonPress::new, Set.of(PRESS)));
    private static final BlockEntityType<AddonMill> MILL_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "addon:mill",
            new BlockEntityType<>(AddonMill::new, Set.of(MILL)));

    private final NeoForgeHost host = NeoForgeHost.start();
    private final MekanismWorld world = new MekanismWorld();

    @AfterEach
    void restoreDefaults() {
        host.reload(FILE, "");
    }

    @Test
    void rulesSelectMachinesAndPickTheMostSpecificMultiplier() {
        // The chamber is placed before any reload; the multiplier is read again on each call.
        BlockEntity chamber = world.chamber(BlockPos.ZERO);
        host.reload(FILE, "[takeover]\ndefaultMultiplier = \"2\"\nmodMultipliers = [\"mekanism=3\"]\n"
                + "machineMultipliers = [\"mekanism:enrichment_chamber=5\"]\n");
        // The machine rule (5) wins over the mod rule (3) and the default (2).
        assertEquals(BigInteger.valueOf(5), multiplier(chamber));
        host.reload(FILE, "[takeover]\ndefaultMultiplier = \"2\"\nmodMultipliers = [\"mekanism=3\"]\n");
        assertEquals(BigInteger.valueOf(3), multiplier(chamber));

        ParallelismProvider four = machine -> ParallelNumbers.valueOf(4);
        ParallelismRegistry.registerProvider(four);
        try {
            host.reload(FILE, "[takeover]\ndefaultMultiplier = \"2\"\n");
            // The default 2 times the provider's 4 gives 8.
            assertEquals(BigInteger.valueOf(8), multiplier(chamber));
        } finally {
            ParallelismRegistry.unregisterProvider(four);
        }

        // An empty enabledMods list still lets the mekanism:* wildcard select the chamber.
        host.reload(FILE, "[takeover]\nenabledMods = []\nenabledMachines = [\"mekanism:*\"]\ndefaultMultiplier = \"2\"\n");
        assertTrue(RecipeTakeover.enabled(chamber));
        host.reload(FILE, "[takeover]\nenabledMachines = [\"mekanism:enrichment_chamber\"]\n"
                + "excludedMachines = [\"mekanism:enrichment_chamber\"]\ndefaultMultiplier = \"2\"\n");
        // Listed in both enabled and excluded machines, the chamber is not taken over, and its
        // multiplier falls to 1.
        assertFalse(RecipeTakeover.enabled(chamber));
        assertEquals(BigInteger.ONE, multiplier(chamber));
    }

    @Test
    void anAddOnFamilyMakesItsMachineSelectable() {
        BlockEntity press = place(new AddonPress(new BlockPos(1, 0, 0), PRESS.defaultBlockState()));
        // The mod and the family are both named, but no family is registered yet, so the press is
        // not selected.
        host.reload(FILE, "[takeover]\nenabledMods = [\"addon\"]\ncontrollerFamilies = [\"addon_press\"]\ndefaultMultiplier = \"6\"\n");
        assertFalse(RecipeTakeover.enabled(press));
        // Registering the family enables the press without another reload.
        RecipeTakeover.registerControllerFamily("addon_press", machine -> machine instanceof AddonPress);
        assertTrue(RecipeTakeover.enabled(press));
        assertEquals(BigInteger.valueOf(6), multiplier(press));
    }

    @Test
    void anInvalidEditKeepsTheLastValidPolicyAndNothingIsTakenOverWithoutOne() {
        BlockEntity chamber = world.chamber(BlockPos.ZERO);
        host.reload(FILE, "[takeover]\ndefaultMultiplier = \"8\"\n");
        TakeoverRules valid = RecipeTakeoverConfig.rules();
        // A negative multiplier is rejected, and the rules object stays the same instance.
        host.reload(FILE, "[takeover]\ndefaultMultiplier = \"-3\"\n");
        assertSame(valid, RecipeTakeoverConfig.rules());
        assertEquals(BigInteger.valueOf(8), multiplier(chamber));

        // Unloading drops the last valid policy, so the invalid edit that follows has nothing to
        // fall back on.
        ConfigTracker.unloadConfig(host.config(FILE), host.container.getEventBus());
        host.reload(FILE, "[takeover]\nenabledMods = [\"Not A Mod\"]\n");
        assertFalse(RecipeTakeoverConfig.rules().enabled());
        assertFalse(RecipeTakeover.enabled(chamber));
        assertEquals(BigInteger.ONE, multiplier(chamber));
    }

    @Test
    void aSelectedMachineThatNoFamilyDrivesIsReportedOnce() {
        host.reload(FILE, "[takeover]\nenabledMods = [\"addon\"]\n");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured to count the reports; it is restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            place(new AddonMill(new BlockPos(2, 0, 0), MILL.defaultBlockState()));
            place(new AddonMill(new BlockPos(3, 0, 0), MILL.defaultBlockState()));
        } finally {
            System.setErr(err);
        }
        // Splitting with limit -1 keeps trailing pieces, so the pieces minus one is the number of
        // times addon:mill appears. Two mills give one report.
        assertEquals(1, log.toString().split("addon:mill", -1).length - 1, log.toString());
    }

    private BlockEntity place(BlockEntity machine) {
        world.level.setBlockEntity(machine);
        return machine;
    }

    private static BigInteger multiplier(BlockEntity machine) {
        return ParallelNumbers.toBigInteger(RecipeTakeover.multiplierFor(machine));
    }

    static final class AddonPress extends BlockEntity {
        AddonPress(BlockPos pos, BlockState state) {
            super(PRESS_TYPE, pos, state);
        }
    }

    static final class AddonMill extends BlockEntity {
        AddonMill(BlockPos pos, BlockState state) {
            super(MILL_TYPE, pos, state);
        }
    }
}
