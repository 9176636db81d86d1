// Stand-in for Mekanism's mekanism.common.util.UnitDisplayUtils: only the energy units and the configured one.
package mekanism.common.util;

public final class UnitDisplayUtils {
    private UnitDisplayUtils() {}

    public enum EnergyUnit {
        JOULES(1.0D),
        /** Forge Energy: Mekanism's default rate is 2.5 joules per FE. */
        FORGE_ENERGY(2.5D);

        private static volatile EnergyUnit configured = JOULES;

        private final double conversion;

        EnergyUnit(double conversion) {
            this.conversion = conversion;
        }

        /** Joules per one of this unit. */
        public double getConversion() { return conversion; }

        /** The unit chosen in the client config for showing energy. */
        public static EnergyUnit getConfigured() { return configured; }

        public static void setConfigured(EnergyUnit unit) { configured = unit; }
    }
}
