// Stand-in for AE2's appeng.api.networking.ticking.TickRateModulation: what a ticking machine asks of the tick
// manager after a tick.
package appeng.api.networking.ticking;

/**
 * Unlike AE2's enum, this stub has no IDLE or SAME.
 */
public enum TickRateModulation {
    /** Stop ticking until woken. */
    SLEEP,
    SLOWER,
    FASTER,
    /** Tick again next tick. */
    URGENT
}
