// Stand-in for AE2's appeng.api.config.PowerUnit: energy units with their worth in AE (public conversionRatio,
// read by parallelapi through reflection). 1 FE is worth 0.5 AE here.
package appeng.api.config;

public enum PowerUnit {
    AE(1.0),
    FE(0.5);

    /** AE per one unit. */
    public final double conversionRatio;

    PowerUnit(double conversionRatio) {
        this.conversionRatio = conversionRatio;
    }

    /** Converts {@code value} of this unit into {@code target} units. */
    public double convertTo(PowerUnit target, double value) {
        return value * conversionRatio / target.conversionRatio;
    }
}
