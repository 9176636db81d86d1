// Stand-in for AE2's appeng.api.config.PowerMultiplier: ONE (raw AE) and CONFIG (the configured cost factor, public
// field multiplier, read by parallelapi through reflection).
package appeng.api.config;

public enum PowerMultiplier {
    ONE,
    CONFIG;

    /** How much real AE one requested AE costs; CONFIG may be changed (like a config value), ONE stays 1. */
    public double multiplier = 1.0;

    public double multiply(double value) {
        return value * multiplier;
    }

    public double divide(double value) {
        return value / multiplier;
    }
}
