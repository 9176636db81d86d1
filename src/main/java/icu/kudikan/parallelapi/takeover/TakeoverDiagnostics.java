/*
 * Reports configured server-side machines that the current takeover rules select but that no
 * controller protocol recognizes, at most once per machine class and reason. observe() applies the
 * current rules and calls unsupported(), which deduplicates through a shared concurrent set before
 * logging a warning.
 */
package icu.kudikan.parallelapi.takeover;

import icu.kudikan.parallelapi.SharedParallelismConsumer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.LoggerFactory;

public final class TakeoverDiagnostics {
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private TakeoverDiagnostics() {
    }

    public static void observe(BlockEntity machine) {
        // Skips machines that already implement SharedParallelismConsumer, machines not yet placed
        // in a level, and client-side copies.
        if (machine instanceof SharedParallelismConsumer || machine.getLevel() == null || machine.getLevel().isClientSide()) return;
        TakeoverRules rules = RecipeTakeoverConfig.rules();
        String blockId = RecipeTakeover.blockId(machine);
        String typeId = RecipeTakeover.typeId(machine);
        if (!rules.selected(blockId, typeId)) return;
        if (RecipeTakeover.family(machine) == null) {
            unsupported(machine, "No registered recipe controller protocol", null);
        }
    }

    public static void unsupported(BlockEntity machine, String reason, RuntimeException cause) {
        String key = machine.getClass().getName() + ':' + reason;
        // add returns false for a key seen before, and the set is never cleared, so each class and
        // reason pair warns only once per run.
        if (!REPORTED.add(key)) return;
        LoggerFactory.getLogger("parallelapi-takeover").warn(
                "Configured machine {} ({}) was NOT accelerated: {}. Add a controller adapter, not just a fake UI multiplier. {}",
                RecipeTakeover.blockId(machine), machine.getClass().getName(), reason, cause == null ? "" : cause.getMessage());
    }
}
