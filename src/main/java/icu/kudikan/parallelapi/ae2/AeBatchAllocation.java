/*
 * Decides whether a batch of a recipe fits into a set of slots by treating it as a max-flow
 * problem, and finds the largest batch that does. allocate builds a flow graph from each
 * ingredient's demand to the slots that accept it, then pushes flow along breadth-first augmenting
 * paths in a dense residual matrix. maxBatch calls allocate repeatedly in a binary search and
 * keeps only the batch size.
 */
package icu.kudikan.parallelapi.ae2;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class AeBatchAllocation {
    private AeBatchAllocation() {
    }

    // Max-flow from ingredients to slots; returns the per-slot amounts taken for each ingredient, or null if the batch does not fit.
    public static BigInteger[][] allocate(BigInteger[] available, BigInteger[] required, boolean[][] accepts,
                                          BigInteger batch) {
        int slotCount = available.length, ingredientCount = required.length;
        // Node layout: ingredients take indices 0 to ingredientCount-1 and slots follow them, then
        // come source and sink. With 2 ingredients and 3 slots, the slots are 2 to 4, the source
        // is 5 and the sink is 6.
        int source = slotCount + ingredientCount, sink = source + 1, nodes = sink + 1;
        BigInteger[][] residual = new BigInteger[nodes][nodes];
        for (BigInteger[] row : residual) Arrays.fill(row, BigInteger.ZERO);
        BigInteger total = BigInteger.ZERO;
        for (int ingredient = 0; ingredient < ingredientCount; ingredient++) {
            BigInteger demand = required[ingredient].multiply(batch);
            residual[source][ingredient] = demand;
            total = total.add(demand);
            for (int slot = 0; slot < slotCount; slot++) {
                // Each accepting edge gets the whole demand as its capacity, so one ingredient may
                // be split across any of its slots. The slot-to-sink edge is the real limit.
                if (accepts[ingredient][slot]) residual[ingredient][ingredientCount + slot] = demand;
            }
        }
        for (int slot = 0; slot < slotCount; slot++) residual[ingredientCount + slot][sink] = available[slot];
        BigInteger flow = BigInteger.ZERO;
        int[] previous = new int[nodes];
        while (flow.compareTo(total) < 0) {
            Arrays.fill(previous, -1);
            previous[source] = source;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(source);
            while (!queue.isEmpty() && previous[sink] < 0) {
                int node = queue.remove();
                for (int next = 0; next < nodes; next++) {
                    if (previous[next] < 0 && residual[node][next].signum() > 0) {
                        previous[next] = node;
                        queue.add(next);
                    }
                }
            }
            // If no augmenting path exists while flow is still below total, the demand cannot be
            // met.
            if (previous[sink] < 0) return null;
            BigInteger amount = total.subtract(flow);
            for (int node = sink; node != source; node = previous[node]) amount = amount.min(residual[previous[node]][node]);
            for (int node = sink; node != source; node = previous[node]) {
                int from = previous[node];
                residual[from][node] = residual[from][node].subtract(amount);
                residual[node][from] = residual[node][from].add(amount);
            }
            flow = flow.add(amount);
        }
        BigInteger[][] result = new BigInteger[ingredientCount][slotCount];
        for (int ingredient = 0; ingredient < ingredientCount; ingredient++) {
            // The reverse edge from slot to ingredient started at zero, so its residual now equals
            // the amount routed from that ingredient to that slot. When total is zero the loop
            // never ran and every entry is zero.
            for (int slot = 0; slot < slotCount; slot++) result[ingredient][slot] = residual[ingredientCount + slot][ingredient];
        }
        return result;
    }

    // Binary search for the largest batch in [0, upper] that can still be allocated.
    public static BigInteger maxBatch(BigInteger[] available, BigInteger[] required, boolean[][] accepts, BigInteger upper) {
        BigInteger low = BigInteger.ZERO, high = upper.max(BigInteger.ZERO);
        while (low.compareTo(high) < 0) {
            // Rounding the midpoint up makes each raise of low a real increase, so the loop ends.
            // With low 0 and high 1, middle is 1. A negative upper becomes 0 and returns 0 without
            // calling allocate.
            BigInteger middle = low.add(high).add(BigInteger.ONE).shiftRight(1);
            if (allocate(available, required, accepts, middle) != null) low = middle;
            else high = middle.subtract(BigInteger.ONE);
        }
        return low;
    }
}
