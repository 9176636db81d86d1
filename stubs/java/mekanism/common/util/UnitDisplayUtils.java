// Stand-in for Mekanism's mekanism.common.util.UnitDisplayUtils: only the energy units and the configured one.
package mekanism.common.util;

public final class UnitDisplayUtils {
    private UnitDisplayUtils() {}

    public enum EnergyUnit {
        JOULES("J", 1.0D),
        /** Forge Energy: Mekanism's default rate is 2.5 joules per FE. */
        FORGE_ENERGY("FE", 2.5D);

        private static volatile EnergyUnit configured = JOULES;

        private final String symbol;
        private final double conversion;

        EnergyUnit(String symbol, double conversion) {
            this.symbol = symbol;
            this.conversion = conversion;
        }

        public String getSymbol() { return symbol; }

        /** Joules per one of this unit. */
        public double getConversion() { return conversion; }

        public double convertFrom(long joules) { return joules / conversion; }

        public long convertToJoules(double amount) { return (long) Math.floor(amount * conversion); }

        /** The unit chosen in the client config for showing energy. */
        public static EnergyUnit getConfigured() { return configured; }

        public static void setConfigured(EnergyUnit unit) { configured = unit; }
    }
}
