// Stand-in for AE2's appeng.api.networking.energy.IEnergyService: the grid's shared energy store.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergyService {
    /**
     * Takes up to {@code amount} AE (scaled by the multiplier) from the grid; returns the amount taken, in the
     * caller's (unscaled) terms. SIMULATE changes nothing.
     */
    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);

    /** Adds AE to the grid; returns what did not fit. */
    double injectPower(double amount, Actionable mode);

    double getStoredPower();
}
