/*
 * Tests the static provider registry and the big-number compatibility levels. The first test
 * checks that provider results multiply (4 × 3 = 12), that a throwing provider counts as no boost
 * and is written to System.err once across two evaluations, and that unregistering restores the
 * product. Because the registry is shared and static, every provider is removed again so the
 * default of 1 holds afterwards. The second test checks how toLongCompatibilityLevel orders values
 * around Long.MAX_VALUE against a capacity of 10^30.
 */
package icu.kudikan.parallelapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.energy.AbsoluteInteger;

class ParallelismRegistryTest {
    /**
     * An anonymous subclass with a null type and null state; it only serves as the block entity
     * handed to each provider.
     */
    private final BlockEntity machine = new BlockEntity(null, BlockPos.ZERO, null) {
    };

    @Test
    void providersMultiplyAndAFailingOneIsNoBoostReportedOnce() {
        assertEquals(BigInteger.ONE, multiplier());
        ParallelismProvider four = blockEntity -> ParallelNumbers.valueOf(4);
        ParallelismProvider three = blockEntity -> ParallelNumbers.valueOf(3);
        ParallelismProvider broken = blockEntity -> {
            throw new IllegalStateException("provider failure");
        };
        ParallelismRegistry.registerProvider(four);
        ParallelismRegistry.registerProvider(broken);
        ParallelismRegistry.registerProvider(three);
        // System.err is swapped to capture the failure log. The finally restores it and removes
        // the broken provider even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(BigInteger.valueOf(12), multiplier());
            assertEquals(BigInteger.valueOf(12), multiplier());
        } finally {
            System.setErr(err);
            ParallelismRegistry.unregisterProvider(broken);
        }
        // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of occurrences of the message.
        assertEquals(1, log.toString().split("provider failure", -1).length - 1);

        ParallelismRegistry.unregisterProvider(four);
        assertEquals(BigInteger.valueOf(3), multiplier());
        ParallelismRegistry.unregisterProvider(three);
        assertEquals(BigInteger.ONE, multiplier());
    }

    @Test
    void compatibilityLevelsKeepTheirOrderPastTheLongRange() {
        AbsoluteInteger capacity = ParallelNumbers.fromBigInteger(BigInteger.TEN.pow(30));
        BigInteger longMax = BigInteger.valueOf(Long.MAX_VALUE);
        // Values below Long.MAX_VALUE keep their value. A value past it but below the capacity is
        // pinned to MAX_VALUE - 1, and only a full store reaches MAX_VALUE, so "not full" and
        // "full" stay distinct.
        assertEquals(Long.MAX_VALUE - 2, ParallelNumbers.toLongCompatibilityLevel(ParallelNumbers.fromBigInteger(longMax.subtract(BigInteger.TWO)), capacity));
        assertEquals(Long.MAX_VALUE - 1, ParallelNumbers.toLongCompatibilityLevel(ParallelNumbers.fromBigInteger(longMax.add(BigInteger.ONE)), capacity));
        assertEquals(Long.MAX_VALUE, ParallelNumbers.toLongCompatibilityLevel(capacity, capacity));
    }

    private BigInteger multiplier() {
        return ParallelNumbers.toBigInteger(ParallelismRegistry.multiplierFor(machine));
    }
}
