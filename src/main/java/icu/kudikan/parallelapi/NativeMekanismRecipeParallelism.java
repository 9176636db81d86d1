/*
 * Tracks, per thread, which machine's tile tick is running, so that recipe operation counts
 * requested during that tick can be multiplied by the machine's parallelism. beginTileTick and
 * endTileTick must be called as a pair around each tick: they push and pop a context on a
 * thread-local stack, so nested ticks see the innermost machine. scaleTheoreticalOperations reads
 * the top context, and the multiplier is fetched from RecipeTakeover at most once per context and
 * cached until that context is popped.
 */
package icu.kudikan.parallelapi;

import icu.kudikan.parallelapi.config.ParallelApiConfig;
import icu.kudikan.parallelapi.mekanism.NativeRecipeBatch;
import icu.kudikan.parallelapi.mekanism.NativeStorageAccess;
import icu.kudikan.parallelapi.takeover.RecipeTakeover;

import java.math.BigInteger;
import java.util.ArrayDeque;

import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

/**
 * Scales the operations of native Mekanism machine recipes by the machine's parallelism
 * multiplier during its tile tick.
 */
public final class NativeMekanismRecipeParallelism {
    private static final ThreadLocal<TickContextStack> TICK_CONTEXTS =
            ThreadLocal.withInitial(TickContextStack::new);

    private NativeMekanismRecipeParallelism() {}

    public static void beginTileTick(Object candidate) {
        BlockEntity machine = candidate instanceof BlockEntity blockEntity
                && candidate instanceof NativeMekanismRecipeMachine
                && !(candidate instanceof SharedParallelismConsumer)
                && RecipeTakeover.enabled(blockEntity, RecipeTakeover.MEKANISM)
                ? blockEntity : null;
        // A context is pushed even for a null machine, so the matching endTileTick always pops
        // this tick's entry rather than an outer one.
        TICK_CONTEXTS.get().push(machine);
        if (machine == null || !ParallelApiConfig.nativeMekanismRecipeParallelismEnabled()) return;
        // Storage is only touched when virtual resources are on or NativeStorageAccess.ownsExact
        // reports true for the machine.
        if (!RecipeTakeover.virtualResources(machine) && !NativeStorageAccess.ownsExact(machine)) return;
        // With virtual resources, the tick's multiplier is passed, which also fills the context's
        // cache; otherwise a factor of one is passed.
        boolean addedExactEnergy = NativeStorageAccess.enable(machine,
                RecipeTakeover.virtualResources(machine)
                        ? ParallelNumbers.toBigInteger(TICK_CONTEXTS.get().peek().multiplier())
                        : BigInteger.ONE);
        // When enable reports true, capabilities at the machine's position are invalidated so they
        // are looked up again.
        if (addedExactEnergy && machine.getLevel() != null) {
            machine.getLevel().invalidateCapabilities(machine.getBlockPos());
        }
    }

    public static void endTileTick() {
        TICK_CONTEXTS.get().pop();
    }

    /** Reads the machine behind a Mekanism GUI without making GUI classes a load-time dependency. */
    public static BlockEntity machineFromGui(Object gui) {
        return OptionalMekanismGuiAccess.machineFromGui(gui);
    }

    /**
     * Returns the input unchanged for non-positive counts, when the feature is off, or outside an
     * eligible tick. For example, a base of 2 with multiplier 64 gives an exact 128, which
     * limitExactBatch and then NativeRecipeBatch.theoretical turn into the returned int, given the
     * per-lane maximum.
     */
    public static int scaleTheoreticalOperations(int baseOperations) {
        if (baseOperations <= 0 || !ParallelApiConfig.nativeMekanismRecipeParallelismEnabled()) {
            return baseOperations;
        }
        int maximumOperations = ParallelApiConfig.maxNativeMekanismOperationsPerLane();
        TickContext context = TICK_CONTEXTS.get().peek();
        if (context == null) return baseOperations;
        if (context.machine == null) return baseOperations;
        AbsoluteInteger multiplier = context.multiplier();
        AbsoluteInteger exactOperations = ParallelNumbers.multiply(
                ParallelNumbers.valueOf(baseOperations), multiplier);
        return NativeRecipeBatch.theoretical(
                ParallelApiConfig.limitExactBatch(ParallelNumbers.toBigInteger(exactOperations)),
                maximumOperations);
    }

    /**
     * Per-tick state; reset clears the cached multiplier, so a reused context never carries the
     * previous machine's value.
     */
    private static final class TickContext {
        private BlockEntity machine;
        private AbsoluteInteger multiplier;

        private void reset(BlockEntity machine) {
            this.machine = machine;
            this.multiplier = null;
        }

        private AbsoluteInteger multiplier() {
            if (multiplier == null) multiplier = RecipeTakeover.multiplierFor(machine);
            return multiplier;
        }
    }

    /**
     * active is a last-in-first-out stack of running ticks, and popped contexts move to reusable,
     * where push hands them out again. Popping an empty stack does nothing.
     */
    private static final class TickContextStack {
        private final ArrayDeque<TickContext> active = new ArrayDeque<>();
        private final ArrayDeque<TickContext> reusable = new ArrayDeque<>();

        private void push(BlockEntity machine) {
            TickContext context = reusable.pollFirst();
            if (context == null) context = new TickContext();
            context.reset(machine);
            active.push(context);
        }

        private TickContext peek() {
            return active.peek();
        }

        private void pop() {
            TickContext context = active.pollFirst();
            if (context == null) return;
            context.reset(null);
            reusable.push(context);
        }
    }
}
