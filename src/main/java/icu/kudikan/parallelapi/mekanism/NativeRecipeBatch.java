/*
 * Keeps one frame per recipe run in a per-thread stack, so recipe limits can be counted as
 * BigInteger batch sizes while Mekanism still sees int counts. begin pushes a frame and end pops
 * it; every other call reads only the top frame. The expected order is begin, theoretical (sets
 * the first bound), any number of bound calls (which only narrow it), then settle, which records
 * Mekanism's projected count. After settle, operations scales reported counts up to the settled
 * bound. A recipe implementing NativeRecipeBatchState also caps the frame with its saved plan and
 * receives the new plan on settle.
 */
package icu.kudikan.parallelapi.mekanism;

import java.math.BigInteger;

import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.cache.CachedRecipe;

/** Preserves Mekanism's per-tick limit while interpreting its counters as operations. */
public final class NativeRecipeBatch {
    private static final ThreadLocal<java.util.ArrayDeque<Frame>> FRAMES = ThreadLocal.withInitial(java.util.ArrayDeque::new);

    private NativeRecipeBatch() {}

    public static void begin(Object recipe) {
        // Only a CachedRecipe whose recipe is a SawmillRecipe has a chance here; any other recipe
        // leaves it null.
        Double secondaryChance = recipe instanceof CachedRecipe<?> cached
            && cached.getRecipe() instanceof SawmillRecipe sawmill ? sawmill.getSecondaryChance() : null;
        // A run counts as arithmetic unless it has a random sawmill chance (strictly between 0 and
        // 1) or is not a CachedRecipe at all. Non-arithmetic runs are capped at 64 operations
        // later.
        boolean arithmetic = recipe instanceof CachedRecipe && (secondaryChance == null
            || secondaryChance.doubleValue() == 0.0D || secondaryChance.doubleValue() == 1.0D);
        FRAMES.get().push(new Frame(arithmetic, secondaryChance,
            recipe instanceof NativeRecipeBatchState state ? state : null));
    }

    public static void end() {
        java.util.ArrayDeque<Frame> frames = FRAMES.get();
        if (!frames.isEmpty()) frames.pop();
        // Removing the ThreadLocal once the stack is empty drops the thread's deque; an unmatched
        // end on an empty stack does nothing.
        if (frames.isEmpty()) FRAMES.remove();
    }

    public static int theoretical(BigInteger available, int configured) {
        Frame f = FRAMES.get().peek();
        if (f != null) {
            // For an arithmetic run, a configured limit of Integer.MAX_VALUE leaves the bound at
            // the full available count. Otherwise the bound is the smaller of the available count
            // and the configured limit, with the limit cut to 64 for non-arithmetic runs. Example:
            // available 1000, configured 200, non-arithmetic gives 64.
            f.bound = f.arithmetic && configured == Integer.MAX_VALUE
                ? available : available.min(BigInteger.valueOf(f.arithmetic ? configured : Math.min(64, configured)));
            // The frozen plan from the recipe state can only lower the bound.
            if (f.frozen != null) f.bound = f.bound.min(f.frozen);
            return NativeStorageState.intView(f.bound);
        }
        return NativeStorageState.intView(available.min(BigInteger.valueOf(configured)));
    }

    public static void bound(CachedRecipe.OperationTracker tracker, BigInteger operations) {
        Frame f = FRAMES.get().peek();
        // Bounds only shrink, and negative counts are read as zero. Without an active bound, the
        // tracker gets the given count directly.
        if (f != null && f.bound != null) f.bound = f.bound.min(operations.max(BigInteger.ZERO));
        tracker.updateOperations(NativeStorageState.intView(f != null && f.bound != null ? f.bound : operations.max(BigInteger.ZERO)));
    }

    public static void settle(int projected) {
        Frame f = FRAMES.get().peek();
        if (f == null || f.bound == null) return;
        // The bound drops to Mekanism's projection only when the projection is below the bound's
        // int view; otherwise the larger BigInteger bound stays.
        if (projected < NativeStorageState.intView(f.bound)) f.bound = BigInteger.valueOf(Math.max(0, projected));
        f.projected = projected; f.settled = true;
        // A projection of zero or less leaves the saved plan unchanged.
        if (f.state != null && projected > 0) f.state.parallelapi$planBatch(f.bound);
    }

    public static BigInteger operations(long projectedOperations) {
        Frame f = FRAMES.get().peek();
        // Reported counts are scaled only when they are a whole multiple of the settled
        // projection: bound B, projection P and report k·P give B·k. Any other case returns the
        // report itself, floored at zero.
        if (f == null || !f.settled || f.projected <= 0 || projectedOperations < 0 || projectedOperations % f.projected != 0) {
            return BigInteger.valueOf(Math.max(0, projectedOperations));
        }
        return f.bound.multiply(BigInteger.valueOf(projectedOperations / f.projected));
    }

    public static BigInteger currentBound() {
        Frame f = FRAMES.get().peek();
        return f == null ? null : f.bound;
    }

    public static Double sawmillSecondaryChance() {
        Frame f = FRAMES.get().peek();
        return f == null ? null : f.secondaryChance;
    }

    /** Re-applies the tracker's current operation count as the batch bound. */
    public static void legacyBound(CachedRecipe.OperationTracker tracker) {
        // A negative current count leaves the bound and the tracker untouched.
        int available = ((NativeTrackerAccess) (Object) tracker).parallelapi$currentOperations();
        if (available >= 0) bound(tracker, BigInteger.valueOf(available));
    }

    private static final class Frame {
        final boolean arithmetic;
        final Double secondaryChance;
        final NativeRecipeBatchState state;
        /**
         * Plan read once at begin; later planBatch calls do not change this frame.
         */
        final BigInteger frozen;
        /**
         * Null until theoretical runs, and bound and settle do nothing to the frame while it is
         * null.
         */
        BigInteger bound;
        int projected;
        boolean settled;

        Frame(boolean arithmetic, Double secondaryChance, NativeRecipeBatchState state) {
            this.arithmetic = arithmetic; this.secondaryChance = secondaryChance; this.state = state;
            this.frozen = state == null ? null : state.parallelapi$plannedBatch();
        }
    }
}
