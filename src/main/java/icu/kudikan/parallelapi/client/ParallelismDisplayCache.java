/*
 * Throttles multiplier lookups for rendering. For each block entity it keeps the multiplier from
 * RecipeTakeover with the level, the game time and the rules object in force, and reuses it for
 * under five game ticks. Keys are weak, so entries go away with their block entities. All map
 * access holds the map's lock, and callers always get a copy.
 */
package icu.kudikan.parallelapi.client;

import icu.kudikan.parallelapi.ParallelNumbers;
import icu.kudikan.parallelapi.takeover.RecipeTakeover;
import icu.kudikan.parallelapi.takeover.RecipeTakeoverConfig;
import icu.kudikan.parallelapi.takeover.TakeoverRules;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

/** Client-render-only cache for compatibility-provider display queries. */
public final class ParallelismDisplayCache {
    private static final long REFRESH_TICKS = 5L;
    private static final Map<BlockEntity, Entry> CACHE = new WeakHashMap<>();

    private ParallelismDisplayCache() {
    }

    /** Returns a caller-owned copy, never mutable shared state. */
    public static AbsoluteInteger multiplier(BlockEntity machine) {
        if (machine == null) {
            // A machine without a level also gets one, and nothing is cached for it.
            return ParallelNumbers.one();
        }
        Level level = machine.getLevel();
        if (level == null) {
            return ParallelNumbers.one();
        }

        long gameTime = level.getGameTime();
        synchronized (CACHE) {
            Entry cached = CACHE.get(machine);
            // Reused only for the same level instance, the same rules object (compared by
            // identity) and a time in [cached, cached + 5). An entry made at tick 100 serves ticks
            // 100 to 104 and is recomputed at 105. A time before 100 is also recomputed.
            if (cached != null
                    && cached.level().get() == level
                    && cached.policy() == RecipeTakeoverConfig.rules()
                    && gameTime >= cached.gameTime()
                    && gameTime - cached.gameTime() < REFRESH_TICKS) {
                return cached.multiplier().copy();
            }

            // Computed while the lock is held, so concurrent callers do not both recompute it.
            AbsoluteInteger multiplier = RecipeTakeover.multiplierFor(machine);
            CACHE.put(machine, new Entry(
                    new WeakReference<>(level),
                    gameTime,
                    multiplier.copy(),
                    RecipeTakeoverConfig.rules()));
            return multiplier.copy();
        }
    }

    private record Entry(WeakReference<Level> level, long gameTime, AbsoluteInteger multiplier,
                         TakeoverRules policy) {
    }
}
