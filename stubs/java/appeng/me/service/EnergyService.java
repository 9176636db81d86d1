// Stand-in for AE2's grid energy service: one shared AE store for the whole grid (unlimited room).
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;

public class EnergyService implements IEnergyService {
    private double stored;

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        if (!(amount > 0)) return 0;
        double taken = Math.min(multiplier.multiply(amount), stored);
        if (mode == Actionable.MODULATE) stored -= taken;
        return multiplier.divide(taken);
    }

    /**
     * Any positive amount is stored without limit and nothing is ever returned as left over,
     * unlike AE2's grid, whose storage is bounded and which returns what did not fit.
     */
    @Override
    public double injectPower(double amount, Actionable mode) {
        if (amount > 0 && mode == Actionable.MODULATE) stored += amount;
        return 0;
    }

    @Override
    public double getStoredPower() {
        return stored;
    }
}
