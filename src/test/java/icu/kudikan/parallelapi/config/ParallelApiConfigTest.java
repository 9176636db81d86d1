/*
 * Checks that ParallelApiConfig.limitExactBatch caps a requested batch at the server file's
 * maxOperationsPerBatch and leaves smaller requests unchanged. A negative setting is refused,
 * which falls back to the default, under which 1000 passes unchanged.
 */
package icu.kudikan.parallelapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import host.NeoForgeHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParallelApiConfigTest {
    private static final String FILE = "parallelapi-server.toml";
    private static final BigInteger THOUSAND = BigInteger.valueOf(1000);

    private final NeoForgeHost host = NeoForgeHost.start();

    @AfterEach
    void restoreDefaults() {
        host.reload(FILE, "");
    }

    @Test
    void maxOperationsPerBatchCapsExactBatchesAndAnInvalidValueIsRefused() {
        // Under the default setting a batch of 1000 is not capped.
        assertEquals(THOUSAND, ParallelApiConfig.limitExactBatch(THOUSAND));
        host.reload(FILE, "[exactRecipeBatches]\nmaxOperationsPerBatch = \"64\"\n");
        assertEquals(BigInteger.valueOf(64), ParallelApiConfig.limitExactBatch(THOUSAND));
        assertEquals(BigInteger.TEN, ParallelApiConfig.limitExactBatch(BigInteger.TEN));
        host.reload(FILE, "[exactRecipeBatches]\nmaxOperationsPerBatch = \"-5\"\n");
        // After "-5" is refused, the result is the same as under the default.
        assertEquals(THOUSAND, ParallelApiConfig.limitExactBatch(THOUSAND));
    }
}
