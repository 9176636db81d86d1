/*
 * Classifies a block entity into a controller family, decides whether takeover applies to it, and
 * derives its multiplier and UI label from that. family checks the built-in kinds in a fixed
 * order, then registered detectors in registration order. enabled combines per-family config
 * switches with rules matched on the block id, block entity type id and family. multiplierFor and
 * uiLabel both go through enabled first. Machines implementing SharedParallelismConsumer get no
 * family and are never enabled.
 */
package icu.kudikan.parallelapi.takeover;

import icu.kudikan.parallelapi.NativeMekanismRecipeMachine;
import icu.kudikan.parallelapi.ParallelDisplay;
import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.ParallelismRegistry;
import icu.kudikan.parallelapi.SharedParallelismConsumer;
import icu.kudikan.parallelapi.ae2.AeExactAccess;
import icu.kudikan.parallelapi.ae2.AeExactMachine;
import icu.kudikan.parallelapi.client.ParallelismDisplayCache;
import icu.kudikan.parallelapi.config.ParallelApiConfig;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

public final class RecipeTakeover {

    public static final String MEKANISM = "mekanism_cached_recipe";

    public static final String AE_ORDINARY = "ae_ordinary";

    public static final String AE_INSCRIBER = "ae_inscriber";

    private record Detector(String id, Predicate<BlockEntity> probe) {
    }

    /**
     * Copy-on-write lets family iterate without locking, while registration is serialized by the
     * synchronized method.
     */
    private static final CopyOnWriteArrayList<Detector> DETECTORS = new CopyOnWriteArrayList<>();

    private RecipeTakeover() {
    }

    /**
     * Ids may contain only lowercase letters, digits, '_', '.' and '-'; a duplicate id or a null
     * probe throws, so a failed call registers nothing.
     */
    public static synchronized void registerControllerFamily(String id, Predicate<BlockEntity> probe) {
        if (!id.matches("[a-z0-9_.-]+"))
            throw new IllegalArgumentException("Invalid controller ID");

        if (DETECTORS.stream().anyMatch(d -> d.id.equals(id)))
            throw new IllegalArgumentException("Duplicate controller ID: " + id);

        DETECTORS.add(new Detector(id, Objects.requireNonNull(probe)));
    }

    public static String family(BlockEntity machine) {
        // A null result means the machine belongs to no family.
        if (machine == null || machine instanceof SharedParallelismConsumer)
            return null;

        // Built-in kinds are checked before any detector, so a registered probe can never claim a
        // Mekanism or AE machine.
        if (machine instanceof NativeMekanismRecipeMachine) {
            return MEKANISM;
        }

        // An AE-exact machine is AE_INSCRIBER unless it reports itself as an ordinary recipe
        // machine.
        if (machine instanceof AeExactMachine exact) {
            return exact.parallelapi$ordinaryRecipeMachine() ? AE_ORDINARY : AE_INSCRIBER;
        }

        if (AeExactAccess.ordinary(machine))
            return AE_ORDINARY;

        // The first matching detector wins, so registration order decides overlaps.
        for (var d : DETECTORS) {
            if (d.probe.test(machine))
                return d.id();
        }

        return null;
    }

    public static String blockId(BlockEntity machine) {
        return BuiltInRegistries.BLOCK
                .getKey(machine.getBlockState().getBlock())
                .toString();
    }

    public static String typeId(BlockEntity machine) {
        var id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(machine.getType());
        // Falls back to an empty string when the type has no registry key.
        return id == null ? "" : id.toString();
    }

    /**
     * Only the Mekanism and inscriber families have global switches; any other controller,
     * including null, goes straight to the rules.
     */
    public static boolean enabled(BlockEntity machine, String controller) {
        if (MEKANISM.equals(controller)
                && !ParallelApiConfig.nativeMekanismRecipeParallelismEnabled())
            return false;

        if (AE_INSCRIBER.equals(controller)
                && !ParallelApiConfig.ae2InscriberParallelismEnabled())
            return false;

        // The null check comes before blockId and typeId, which would otherwise dereference the
        // machine.
        return machine != null
                && !(machine instanceof SharedParallelismConsumer)
                && RecipeTakeoverConfig.rules().accepts(
                blockId(machine),
                typeId(machine),
                controller
        );
    }

    public static boolean enabled(BlockEntity machine) {
        return enabled(machine, family(machine));
    }

    public static boolean virtualResources(BlockEntity machine) {
        return enabled(machine)
                && RecipeTakeoverConfig.rules().virtualResources();
    }

    public static AbsoluteInteger multiplierFor(BlockEntity machine) {
        // A machine that is not taken over gets a multiplier of one.
        if (!enabled(machine)) return ParallelNumbers.one();

        var configured = RecipeTakeoverConfig.rules().multiplier(
                blockId(machine),
                typeId(machine)
        );

        // Combines the configured BigInteger multiplier with the one from ParallelismRegistry
        // using ParallelNumbers.multiply.
        return ParallelNumbers.multiply(
                ParallelNumbers.fromBigInteger(configured),
                ParallelismRegistry.multiplierFor(machine)
        );
    }

    public static boolean unifiedUiEnabled() {
        return RecipeTakeoverConfig.rules().showUi();
    }

    public static int uiOffsetX() {
        return RecipeTakeoverConfig.rules().uiX();
    }

    public static int uiOffsetY() {
        return RecipeTakeoverConfig.rules().uiY();
    }

    /**
     * Returns null unless the UI is on and the machine is enabled. The label is shown only for the
     * Mekanism family or under virtual resources, and only when AE-exact support is absent or the
     * machine is managed by it. The number shown comes from ParallelismDisplayCache, not from
     * multiplierFor.
     */
    public static Component uiLabel(BlockEntity machine) {
        if (!unifiedUiEnabled() || !enabled(machine))
            return null;

        if (MEKANISM.equals(family(machine))
                || RecipeTakeoverConfig.rules().virtualResources()) {
            if (!AeExactAccess.supported(machine)
                    || AeExactAccess.managed(machine)) {
                return Component.translatable(
                        "gui.parallelapi.parallel",
                        ParallelDisplay.compact(
                                ParallelismDisplayCache.multiplier(machine)
                        )
                );
            }
        }

        return null;
    }
}
